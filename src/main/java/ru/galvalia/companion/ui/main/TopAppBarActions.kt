package ru.galvalia.companion.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.galvalia.companion.ui.maps.MapsViewModel

/**
 * actions-слот TopAppBar: в разделе карт показывает кнопку,
 * переключающую открытие заметок.
 */
internal class TopAppBarActions(
    private val current: Section,
    private val mapsVm: MapsViewModel,
    private val notesOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content(rowScope: RowScope) {
        // Кнопка заметок — пока открыты заметки (для возврата) либо пока
        // нет открытой карты.
        if (current == Section.MAPS) {
            // Shares notesOpen with MainContent, where the same flag switches the maps section
            // between NotesScreen and MapsScreen.
            if (isNotesOpen(notesOpen) || mapsVm.stack.isEmpty()) {
                // Each click flips the flag, so the same button both opens notes and returns to
                // the maps.
                val onClick = remember { { setNotesOpen(notesOpen, !isNotesOpen(notesOpen)) } }
                IconButton(onClick = onClick) {
                    NotesIcon(notesOpen).Content()
                }
            }
        }
    }
}
