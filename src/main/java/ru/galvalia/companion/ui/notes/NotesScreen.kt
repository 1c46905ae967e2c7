/*
 * Shows the list of notes with a collapsible filter bar, and opens a note's map in place of the
 * list when the note is tapped. NotesScreen holds the open map id and the current NoteFilter. It
 * filters the loaded notes with that filter and passes the full list to NoteFilters, so the chip
 * options come from every note. NoteFilters and FilterRow never change the filter themselves: each
 * pick builds a new NoteFilter and sends it up through onFilterChange.
 */
package ru.galvalia.companion.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.maps.MapDetailScreen
import ru.galvalia.companion.ui.theme.AppColors

@Composable
fun NotesScreen(model: NotesViewModel = viewModel(), onBack: () -> Unit) {
    KeepFresh(model.sections)
    var openMap by remember { mutableStateOf<String?>(null) }
    // System Back with a map open returns to the list, as the map's on-screen arrow does.
    BackHandler { if (openMap != null) openMap = null else onBack() }
    // The filter is remembered before the early return below, so it survives opening and closing a
    // map. The expand flag inside NoteFilters leaves composition while a map is shown, so it
    // starts collapsed again.
    var filter by remember { mutableStateOf(NoteFilter()) }

    // While a map id is set, the whole screen is the map detail and nothing below is composed. The
    // BackHandler is registered above this return so that it stays active here.
    openMap?.let { mapId ->
        MapDetailScreen(mapId) { openMap = null }
        return
    }

    when (val s = model.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { model.load() }
        is Async.Success -> if (s.data.isEmpty()) {
            EmptyBox("Заметок пока нет. Их оставляют на картах, местах и жителях — карандашом в их карточке.")
        } else {
            // Only the displayed list is filtered. The chip options below are built from all of
            // s.data, so a chip stays available even when the current filter hides its notes.
            val shown = s.data.filter { filter.matches(it) }
            Column(Modifier.fillMaxSize()) {
                NoteFilters(s.data, filter, onFilterChange = { filter = it })
                // Filters stay on screen above this message, so the user can still reset or change
                // them.
                if (shown.isEmpty()) {
                    EmptyBox("По этому отбору заметок нет.")
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(shown, key = { it.id }) { note ->
                            val open = remember(note) { { openMap = note.map_id } }
                            // Rows whose map_id is blank are not clickable, so openMap is only set
                            // to a non-blank id.
                            Column(
                                Modifier.clickable(enabled = note.map_id.isNotBlank(), onClick = open)
                            ) {
                                NoteRow(note, notePlace(note))
                                // The timestamp line is omitted when updated_at is blank. Its 48dp
                                // start padding lines it up under the row's text rather than its
                                // leading edge.
                                if (note.updated_at.isNotBlank()) {
                                    Text(
                                        note.updated_at,
                                        color = AppColors.textMuted,
                                        fontSize = 11.sp,
                                        modifier = Modifier.padding(start = 48.dp, top = 2.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Строка отбора, сворачиваемая. */
@Composable
private fun NoteFilters(
    all: List<NoteDto>,
    filter: NoteFilter,
    onFilterChange: (NoteFilter) -> Unit,
) {
    // The expand flag is local to this bar and is not part of the NoteFilter.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label and the trailing button both flip the same flag.
            Text(
                if (filter.active) "Отбор включён" else "Отбор",
                color = if (filter.active) AppColors.accent else AppColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f).clickable { open = !open },
            )
            if (filter.active) {
                // Reset replaces the filter with a fresh NoteFilter() instead of clearing fields
                // one by one.
                TextButton(onClick = { onFilterChange(NoteFilter()) }) {
                    Text("Сбросить")
                }
            }
            TextButton(onClick = { open = !open }) {
                Text(if (open) "Свернуть" else "Развернуть")
            }
        }
        if (open) {
            // Tags act as both value and label. Each row copies the filter with one field changed,
            // so picks in the other rows are kept.
            FilterRow(
                title = "Тег",
                options = noteTags(all).map { it to it },
                selected = filter.tag,
                onPick = { onFilterChange(filter.copy(tag = it)) },
            )
            FilterRow(
                title = "Автор",
                options = noteAuthors(all),
                selected = filter.authorId,
                onPick = { onFilterChange(filter.copy(authorId = it)) },
            )
            FilterRow(
                title = "Карта",
                options = noteMaps(all),
                selected = filter.mapId,
                onPick = { onFilterChange(filter.copy(mapId = it)) },
            )
        }
    }
}

/** Подпись и ряд чипов; повторный выбор отмеченного чипа передаёт в [onPick] пустую строку. */
@Composable
private fun FilterRow(
    title: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onPick: (String) -> Unit,
) {
    // A category with no options renders nothing, not even its title.
    if (options.isEmpty()) return
    Text(
        title,
        color = AppColors.textMuted,
        fontSize = 11.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            TagChip(
                tag = label,
                selected = value == selected,
                onClick = { onPick(if (value == selected) "" else value) },
            )
        }
    }
}
