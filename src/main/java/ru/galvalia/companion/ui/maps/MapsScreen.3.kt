package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.AreaCharacterDto
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.merchant.MerchantScreen
import ru.galvalia.companion.ui.notes.NoteEditorDialog
import ru.galvalia.companion.ui.notes.myNote
import ru.galvalia.companion.ui.theme.AppColors

// Maps tab. MapsList shows the map cards (name + thumbnail); tapping one pushes MapDetail
// (a sub-screen with a back button), which draws the map with tappable areas and opens
// area/character dialogs inline.

/** A duo toggle between the file catalog and the maps. */
private enum class CompendTab { Files, Maps }

@Composable
fun MapsScreen() {
    // Plain remember, unlike the saveable map id below, so after activity recreation the toggle
    // falls back to Files while an open map detail is restored.
    val (section, setSection) = remember { mutableStateOf(CompendTab.Files) }
    val (selected, setSelected) = rememberSaveable { mutableStateOf<String?>(null) }

    // Sub-screen (map detail): replaces the tab's content, its own back-button header.
    selected?.let { mapId ->
        MapDetail(mapId, onBack = { setSelected(null) }, onOpen = { setSelected(it) })
        // Early return: the toggle and MapsList leave composition while a map is open, so their
        // remembered state is dropped and rebuilt on back.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DuoTabs(
            left = "Файлы",
            right = "Карты",
            selected = section == CompendTab.Maps,
            onChange = { isMaps -> setSection(if (isMaps) CompendTab.Maps else CompendTab.Files) },
            modifier = Modifier.fillMaxWidth().padding(6.dp),
        )
        Box(modifier = Modifier.fillMaxSize()) {
            if (section == CompendTab.Files) {
                FilesScreen(showSearch = false)
            } else {
                MapsList(onSelect = { setSelected(it) }, onOpenFiles = { setSection(CompendTab.Files) })
            }
        }
    }
}

@Composable
private fun MapsList(onSelect: (String) -> Unit, onOpenFiles: () -> Unit) {
    val (state, reload) = rememberAsyncLoader { Graph.repository.playerMaps() }
    val reloadCount = remember { mutableIntStateOf(0) }

    // Keyed on the counter it bumps, so every event restarts this effect and re-subscribes to
    // Realtime.events.
    LaunchedEffect(reloadCount.intValue) {
        Realtime.events.collect { reloadCount.intValue = reloadCount.intValue + 1 }
    }

    // Re-fetch whenever a realtime event bumps the counter.
    LaunchedEffect(reloadCount.intValue) { reload() }

    when (val async = state.value) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(async.message, onRetry = reload)
        is Async.Success -> {
            val maps = async.data
            if (maps.isEmpty()) {
                EmptyBox(
                    title = "Карты пока недоступны",
                    message = "Мастер ещё не открыл для вас ни одной карты.",
                    actionLabel = "Перейти к файлам",
                    onAction = onOpenFiles,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys must be unique; LazyColumn throws on duplicate map ids.
                    items(maps, key = { it.id }) { map -> MapCard(map, onClick = { onSelect(map.id) }) }
                }
            }
        }
    }
}

@Composable
private fun MapCard(map: PlayerMapDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.panel, AppShapes.card)
            .border(1.dp, AppColors.border, AppShapes.card)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MapThumb(map)
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = map.name,
            color = AppColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Player map: header with back button and map notes, the map canvas, and the
 *  area / character / merchant / note dialogs on top of it. */
@Composable
private fun MapDetail(mapId: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Everything keyed on mapId resets when onOpen switches to another map: Loading again, dialogs
    // closed.
    var state by remember(mapId) { mutableStateOf<Async<PlayerMapDto>>(Async.Loading) }
    var reload by remember(mapId) { mutableIntStateOf(0) }
    var selectedArea by remember(mapId) { mutableStateOf<PlayerAreaDto?>(null) }
    var selectedCharacter by remember(mapId) { mutableStateOf<AreaCharacterDto?>(null) }
    var merchant by remember(mapId) { mutableStateOf<AreaCharacterDto?>(null) }
    var editing by remember(mapId) { mutableStateOf<NoteTarget?>(null) }
    var showMapNotes by remember(mapId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Bumping reload cancels an in-flight fetch and starts a new one.
    LaunchedEffect(mapId, reload) {
        val result = Graph.repository.playerMap(mapId)
        // A failed refresh keeps the map that is already shown.
        if (state is Async.Success && result.isFailure) return@LaunchedEffect
        val error = result.exceptionOrNull()
        state = if (error == null) Async.Success(result.getOrThrow()) else Async.Error(error.message ?: "Не удалось загрузить карту")
    }
    LaunchedEffect(mapId) {
        // Keyed only on mapId, so the reload bumps do not restart this collector.
        Realtime.events.collect { reload++ }
    }

    var tagHints by remember(mapId) { mutableStateOf<List<String>>(emptyList()) }
    // Tag suggestions for the note editor, loaded once when it first opens.
    LaunchedEffect(editing) {
        // Hints load only while empty: if the fetch fails or no note has a tag, it is tried again
        // on each editor open.
        if (editing == null || tagHints.isNotEmpty()) return@LaunchedEffect
        tagHints = Graph.repository.notes().getOrNull().orEmpty()
            .map { it.tag }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    // An opened merchant takes over the whole screen.
    merchant?.let { character ->
        MerchantScreen(character.id, character.name, onBack = { merchant = null })
        // The effects above were already composed, so realtime reloads keep running while the
        // merchant screen is shown.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
            val shownMap = (state as? Async.Success)?.data
            // A missing map or blank name both show "Карта"; e.g. name "  " becomes "Карта".
            val mapName = shownMap?.name?.ifBlank { null }.orEmpty().ifEmpty { "Карта" }
            Text(
                text = mapName,
                color = AppColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The notes button needs loaded notes, so it is absent while loading or after a
            // first-load error.
            if (shownMap != null) {
                IconButton(onClick = { showMapNotes = true }) {
                    Icon(
                        Icons.Filled.NoteAlt,
                        contentDescription = "Заметки о карте",
                        modifier = Modifier.size(20.dp),
                        tint = if (shownMap.notes.isEmpty()) AppColors.textMuted else AppColors.accent,
                    )
                }
            }
        }
        when (val async = state) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(async.message, onRetry = { reload++ })
            is Async.Success -> MapCanvas(async.data) { selectedArea = it }
        }
    }

    val area = selectedArea
    val character = selectedCharacter
    val loadedMap = (state as? Async.Success)?.data
    // The character dialog wins over the area dialog; selectedArea is kept, so closing the
    // character returns to its area.
    if (character != null) {
        // Show the freshest copy of the character from the reloaded map.
        val current = loadedMap?.tappableAreas?.flatMap { it.characters }?.firstOrNull { it.id == character.id } ?: character
        CharacterDialog(
            current,
            { merchant = current },
            { editing = NoteTarget("character", current.id, current.name) },
            { selectedCharacter = null },
        )
    } else if (area != null) {
        // Same freshness lookup for the area, falling back to the tapped copy.
        val current = loadedMap?.tappableAreas?.firstOrNull { it.id == area.id } ?: area
        AreaDialog(
            current,
            { selectedCharacter = it },
            { id ->
                selectedArea = null
                // Navigates to another map id; MapDetail then restarts with fresh state through
                // remember(mapId).
                onOpen(id)
            },
            { editing = NoteTarget("area", current.id, current.name) },
            { selectedArea = null },
        )
    }

    if (showMapNotes && loadedMap != null) {
        MapNotesDialog(
            loadedMap,
            { editing = NoteTarget("map", loadedMap.id, loadedMap.name) },
            { showMapNotes = false },
        )
    }

    editing?.let { target ->
        val note = myNote(loadedMap, target.type, target.id)
        // The editor is filled from the note found in the currently loaded map; with no note, the
        // fields start empty and not private.
        NoteEditorDialog(
            target.name.ifBlank { "без названия" },
            note?.text.orEmpty(),
            note?.tag.orEmpty(),
            note?.private ?: false,
            tagHints,
            { text, tag, isPrivate ->
                editing = null
                // This scope belongs to MapDetail's composition, so leaving the screen cancels a
                // pending save.
                scope.launch {
                    Graph.repository.saveNote(target.type, target.id, text, tag, isPrivate)
                    // The map is re-fetched after saveNote returns, whatever its result, so the
                    // shown note comes from the server copy.
                    reload++
                }
            },
            { editing = null },
        )
    }
}

/**
 * type is one of "map", "area" or "character", the same strings passed to myNote and saveNote.
 */
private class NoteTarget(val type: String, val id: String, val name: String)

/** All of your notes on one map: the map note, then each area and its characters. */
@Composable
private fun MapNotesDialog(map: PlayerMapDto, onEditMapNote: () -> Unit, onClose: () -> Unit) {
    AppDialog(title = "Заметки о карте", onDismiss = onClose) {
        Column {
            // Only the map row takes a click; area and character rows are display only.
            NoteRow("Карта", myMapNote(map)?.text, onClick = onEditMapNote)
            map.tappableAreas.forEach { area ->
                NoteRow(areaName(area), myNote(map, "area", area.id)?.text)
                area.characters.forEach { c ->
                    NoteRow(characterName(c), myNote(map, "character", c.id)?.text, indent = true)
                }
            }
            // Shown below the map row, which is always present.
            if (map.tappableAreas.isEmpty()) {
                Text(text = "На карте нет зон", color = AppColors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun NoteRow(title: String, text: String?, indent: Boolean = false, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = if (indent) 14.dp else 0.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent tint marks rows that have non-blank note text; null and blank both count as
        // empty.
        Icon(Icons.Filled.NoteAlt, contentDescription = null, tint = if (text.isNullOrBlank()) AppColors.textMuted else AppColors.accent, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = if (indent) AppColors.textSecondary else AppColors.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!text.isNullOrBlank()) {
                Text(text = text, color = AppColors.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
