/*
 * Displays, edits and filters notes attached to a map, an area or a resident. NotesBlock draws one
 * NoteRow per note, and each row shows an AuthorAvatar and an optional TagChip. NoteEditorDialog
 * keeps the text, tag and private flag as remembered state. It shares the tag state with
 * NoteTagChips so that tapping a hint fills the field, and passes all three states to
 * NoteEditorSaveButton, which trims them and reports them through onSave. Deleting uses the same
 * onSave with blank text, a blank tag and false. The helpers below find the user's own note in an
 * already loaded PlayerMapDto and build sorted, de-duplicated filter lists.
 */
package ru.galvalia.companion.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Блок заметок, только для чтения. Пустой список — блок не показывается.
 */
@Composable
fun NotesBlock(notes: List<NoteDto>, modifier: Modifier = Modifier) {
    // Returning before Column means an empty list emits nothing at all, not even the header.
    if (notes.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Заметки", color = AppColors.textSecondary, fontSize = 12.sp)
        // Rows keep the order of the given list, with no sorting here.
        notes.forEach { NoteRow(it) }
    }
}

/**
 * Строка одной заметки: аватар автора + имя (+ «· ваша») и текст. [place] — необязательная
 * подпись места под заголовком. Пусто — не показываем.
 */
@Composable
fun NoteRow(note: NoteDto, place: String = "") {
    // Clipping comes before background so the fill follows the rounded corners, and padding comes
    // after it so the padded area is also filled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.cardAlt)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AuthorAvatar(note)
        // Weight 1f lets the text column take all the width left after the fixed 32dp avatar and
        // the 8dp gap.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name's weight 1f pushes the «ваша» and «личная» badges to the right edge; a
                // blank name shows «Неизвестный».
                Text(
                    note.author_name.ifBlank { "Неизвестный" },
                    color = AppColors.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // «· ваша» — своя заметка, «личная» — приватная.
                if (note.mine) Text("  · ваша", color = AppColors.textMuted, fontSize = 11.sp)
                // The two checks are independent, so a private note of the user's own shows both
                // badges.
                if (note.private) Text("  🔒 личная", color = AppColors.textMuted, fontSize = 11.sp)
            }
            // This chip has no onClick, so it is not clickable in the list.
            if (note.tag.isNotBlank()) TagChip(note.tag)
            if (place.isNotBlank()) Text(place, color = AppColors.accent, fontSize = 11.sp)
            // The note text is shown as is, even when it is empty.
            Text(note.text, color = AppColors.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Бейдж-тег заметки. [selected] — активное состояние (инверсия акцент/текст), [onClick] делает
 * чип нажимаемым.
 */
@Composable
fun TagChip(tag: String, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    // Clickable sits after clip and before padding, so when onClick is given the whole padded chip
    // responds inside the rounded shape. Without onClick the chip has no click handling at all.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) AppColors.accent else AppColors.accentBgSoft)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            tag,
            color = if (selected) AppColors.accentOnText else AppColors.accent,
            fontSize = 11.sp,
        )
    }
}

/**
 * A blank portrait hash is turned into null before the call to ServerAuth.assetUrl. Whenever that
 * call returns null, a circle with the author's initial is drawn instead, at the same 32dp size.
 */
@Composable
private fun AuthorAvatar(dto: NoteDto) {
    val imageUrl = ServerAuth.assetUrl(dto.author_portrait_hash.ifBlank { null })
    if (imageUrl != null) {
        // Crop fills the circle, and TopCenter keeps the top of the image visible when it is cut.
        AsyncImage(
            model = imageUrl,
            contentDescription = dto.author_name,
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(32.dp).clip(CircleShape),
        )
    } else {
        Box(
            modifier = Modifier.size(32.dp).clip(CircleShape).background(AppColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // An author «анна» shows «А». An empty name gives "" from take(1), and a name that
            // starts with a space gives " ", so both show «?».
            Text(
                dto.author_name.take(1).uppercase().ifBlank { "?" },
                color = AppColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Кнопка-карандаш «редактировать заметку», 32dp.
 */
@Composable
fun EditNoteButton(onClick: () -> Unit) {
    // The 32dp size matches the avatar's size.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(Icons.Outlined.Edit, contentDescription = "Редактировать", tint = AppColors.accent)
    }
}

/**
 * Редактор заметки: текст, тег и переключатель «личная». Удаление — onSave с пустыми значениями.
 *
 * [initial] — прежний текст. Пустой — создание («Заметка: …»), иначе редактирование
 * («Моя заметка: …») с кнопкой удаления.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NoteEditorDialog(
    about: String,
    initial: String,
    tag: String = "",
    isPrivate: Boolean = false,
    tagHints: List<String> = emptyList(),
    onSave: (text: String, tag: String, private: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each state is keyed on its parameter, so a new initial, tag or isPrivate from the caller
    // resets that field and discards what was typed.
    val text = remember(initial) { mutableStateOf(initial) }
    val tagInput = remember(tag) { mutableStateOf(tag) }
    val private = remember(isPrivate) { mutableStateOf(isPrivate) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${if (initial.isBlank()) "Заметка" else "Моя заметка"}: $about") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There is no singleLine here, so the note text can span several lines in a box at
                // least 120dp high.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = { Text("Моя заметка — видна всем игрокам") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                )
                OutlinedTextField(
                    value = tagInput.value,
                    onValueChange = { tagInput.value = it },
                    label = { Text("Тег") },
                    placeholder = { Text("напр. важное") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Подсказки тегов: тап подставляет тег в поле; пустой список — ряда нет.
                // FlowRow переносит длинный ряд на новые строки.
                if (tagHints.isNotEmpty()) {
                    // FlowRow needs the ExperimentalLayoutApi opt-in on this function, and
                    // NoteTagChips must run inside its scope.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The same MutableState as the tag field is passed, so tapping a hint
                        // overwrites the field's text directly.
                        NoteTagChips(tagHints, tagInput)
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Личная заметка", color = AppColors.textPrimary, fontSize = 13.sp)
                        Text(
                            "Её не увидят другие игроки. Мастеру она видна.",
                            color = AppColors.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                    // Only local state changes here; nothing is saved until Сохранить or Удалить
                    // is pressed.
                    Switch(checked = private.value, onCheckedChange = { private.value = it })
                }
            }
        },
        confirmButton = {
            NoteEditorSaveButton(initial, tag, isPrivate, onSave, text, tagInput, private)
        },
        dismissButton = {
            Row {
                // Delete is offered only when editing an existing note. It does not call
                // onDismiss, so closing the dialog is left to whatever handles onSave.
                if (initial.isNotBlank()) {
                    TextButton(onClick = { onSave("", "", false) }) { Text("Удалить") }
                }
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}

@Composable
internal fun FlowRowScope.NoteTagChips(tagHints: List<String>, tag: MutableState<String>) {
    // A hint is highlighted only on an exact match with the untrimmed field, so «важное » with a
    // trailing space highlights nothing.
    tagHints.forEach { t ->
        val chosen = t == tag.value
        // Keying on the state object and the tag keeps one lambda per chip across recompositions.
        val onChosen = remember(tag, t) { { tag.value = t } }
        TagChip(t, chosen, onChosen)
    }
}

/** Кнопка сохранения правки: активна только когда что-то поменяли. */
@Composable
internal fun NoteEditorSaveButton(
    initial: String, initialTag: String, initialPrivate: Boolean,
    onSave: (text: String, tag: String, isPrivate: Boolean) -> Unit,
    text: MutableState<String>, tag: MutableState<String>, isPrivate: MutableState<Boolean>,
) {
    // Trimmed current values are compared with the initial values. For a new note (initial "")
    // where only "   " was typed, the trimmed text is "", which equals "", so the button stays
    // disabled. Changing only the tag or the switch is enough to enable it.
    val changed = text.value.trim() != initial || tag.value.trim() != initialTag ||
        isPrivate.value != initialPrivate
    // The lambda reads .value at click time, so it sends the latest input even though it is
    // remembered.
    TextButton(
        onClick = remember(onSave, text, tag, isPrivate) {
            { onSave(text.value.trim(), tag.value.trim(), isPrivate.value) }
        },
        enabled = changed,
    ) { Text("Сохранить") }
}

/**
 * Своя заметка на цели (карта, зона или житель) — из уже загруженной карты.
 */
fun myNote(map: PlayerMapDto?, targetType: String, targetId: String): NoteDto? {
    // "map" takes the map's own notes. "area" looks for the area with a matching id. Any other
    // type searches the residents of every area and uses the first id match. A null map or no
    // match gives an empty list.
    val notes = when (targetType) {
        "map"  -> map?.notes
        "area" -> map?.tappableAreas?.firstOrNull { it.id == targetId }?.notes
        else   -> map?.tappableAreas?.flatMap { it.characters }?.firstOrNull { it.id == targetId }?.notes
    }.orEmpty()
    // Only the first note flagged mine is returned, or null if there is none.
    return notes.firstOrNull { it.mine }
}

/**
 * Pairs are (id, label) and are dropped if either part is blank. distinct works on the whole pair,
 * so one id with two different names yields two entries. Sorting ignores case: ("2","бета") comes
 * after ("1","Альфа").
 */
fun noteFilterOptions(notes: List<NoteDto>, of: (NoteDto) -> Pair<String, String>): List<Pair<String, String>> =
    notes.map(of).filter { it.first.isNotBlank() && it.second.isNotBlank() }
        .distinct().sortedBy { it.second.lowercase() }

/**
 * Duplicates are removed case-sensitively, so «Важное» and «важное» both stay and sit next to each
 * other after the case-insensitive sort.
 */
fun noteTags(notes: List<NoteDto>): List<String> =
    notes.map { it.tag }.filter { it.isNotBlank() }.distinct().sortedBy { it.lowercase() }

/**
 * Pairs for the author filter are (author_id, author_name), with the same blank-dropping and
 * sorting rules as above.
 */
fun noteAuthors(notes: List<NoteDto>): List<Pair<String, String>> =
    noteFilterOptions(notes) { it.author_id to it.author_name }

/**
 * Pairs for the map filter are (map_id, map_name), so notes with a blank map_id or map_name are
 * left out.
 */
fun noteMaps(notes: List<NoteDto>): List<Pair<String, String>> =
    noteFilterOptions(notes) { it.map_id to it.map_name }

/**
 * Подпись места заметки для строки списка.
 */
fun notePlace(note: NoteDto): String = when (note.target_type) {
    "map" -> "Карта: ${note.target_name}"
    "area" -> if (note.map_name.isBlank()) "Место: ${note.target_name}" else "${note.map_name} · ${note.target_name}"
    else -> "Житель: ${note.target_name}"
}
