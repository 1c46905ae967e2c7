/*
 * Builds the main TopAppBar from three parts: a section title, the drawer button driven by scope
 * and drawerState, and the actions slot that receives mapsVm and the notesOpen flag shared with
 * MainContent.
 */
package ru.galvalia.companion.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.galvalia.companion.ui.maps.MapsViewModel
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Верхняя шапка `TopAppBar(title, navigationIcon, actions, colors)`.
 */
internal class MainTopBar(
    private val current: Section,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val mapsVm: MapsViewModel,
    private val notesOpen: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Theme colours cover the bar background, the drawer icon and the title. Action icons set
        // their own tint, as NotesIcon does.
        val colors = TopAppBarDefaults.topAppBarColors(
            containerColor = AppColors.surface,
            navigationIconContentColor = AppColors.textSecondary,
            titleContentColor = AppColors.textPrimary,
        )
        // The wrapper objects are rebuilt on every composition, and their lasting state lives in
        // drawerState and notesOpen. The actions lambda runs in RowScope and hands it on as this.
        TopAppBar(
            title = { TopBarTitle(current) },
            navigationIcon = {
                DrawerMenuButton(scope, drawerState).Content()
            },
            actions = {
                TopAppBarActions(current, mapsVm, notesOpen).Content(this)
            },
            colors = colors,
        )
    }
}
