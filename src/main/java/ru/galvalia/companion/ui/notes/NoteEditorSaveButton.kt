package ru.galvalia.companion.ui.notes

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Кнопка сохранения правки: активна только когда что-то поменяли. */
@Composable
internal fun NoteEditorSaveButton(
    initial: String, initialTag: String, initialPrivate: Boolean,
    onSave: (text: String, tag: String, isPrivate: Boolean) -> Unit,
    text: MutableState<String>, tag: MutableState<String>, isPrivate: MutableState<Boolean>,
) {
    // Typed text is trimmed before comparing, so added surrounding spaces alone don't enable
    // saving.
    val changed = text.value.trim() != initial || tag.value.trim() != initialTag ||
        isPrivate.value != initialPrivate
    // The click lambda is remembered per state holder and reads the values on click, staying
    // current.
    TextButton(
        onClick = remember(onSave, text, tag, isPrivate) {
            { onSave(text.value.trim(), tag.value.trim(), isPrivate.value) }
        },
        enabled = changed,
    ) { Text("Сохранить") }
}
