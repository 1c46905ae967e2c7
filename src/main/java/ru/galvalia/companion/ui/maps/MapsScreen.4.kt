package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.ui.notes.EditNoteButton
import ru.galvalia.companion.ui.notes.NotesBlock
import ru.galvalia.companion.ui.theme.AppColors

// Saves the note, then closes the editor and bumps the reload counter.
private fun saveNote(
    scope: CoroutineScope,
    editing: MutableState<NoteTarget?>,
    reload: MutableIntState,
    target: NoteTarget,
    text: String,
    tag: String,
    isPrivate: Boolean,
) {
    scope.launch {
        Graph.repository.saveNote(target.type, target.id, text, tag, isPrivate)
        // Runs only after saveNote returns; if it throws, the rest of the block is skipped, so the
        // editor stays open and the counter is unchanged.
        editing.value = null
        // Gives a new value on every save, for example 3 becomes 4, even when the saved text is
        // the same as before.
        reload.intValue = reload.intValue + 1
    }
}

@Composable
private fun MapNotesDialog(
    map: PlayerMapDto,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = map.name.ifBlank { "Карта" },
                    modifier = Modifier.weight(1f),
                )
                EditNoteButton(onClick = onEditNote)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An empty list shows a hint instead of an empty block.
                if (map.notes.isEmpty()) {
                    Text(
                        "Об этой карте никто ещё ничего не записал. Карандаш — написать свою заметку.",
                        color = AppColors.textMuted,
                        fontSize = 13.sp,
                    )
                } else {
                    NotesBlock(map.notes)
                }
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}
