/*
 * Notes icon shown inside the maps-section button of TopAppBarActions, highlighted while notesOpen
 * is set.
 */
package ru.galvalia.companion.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Иконка-содержимое кнопки перехода к заметкам
 * `Icon(NoteAlt, ..., tint = if (notesOpen) accent else textSecondary)`.
 */
internal class NotesIcon(
    private val notesOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The accent tint marks that notes are open and that tapping returns to maps. Otherwise
        // the icon uses the same secondary colour as the drawer icon.
        Icon(
            Icons.Filled.NoteAlt,
            contentDescription = "Заметки",
            tint = if (isNotesOpen(notesOpen)) AppColors.accent else AppColors.textSecondary,
        )
    }
}
