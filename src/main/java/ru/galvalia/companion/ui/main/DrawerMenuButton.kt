/*
 * Hamburger top-bar button whose tap launches a coroutine in the given scope that calls toggle on
 * the drawer state.
 */
package ru.galvalia.companion.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Кнопка-гамбургер в navigationIcon шапки: по нажатию запускает
 * в `scope` корутину, работающую с боковым меню `drawerState`.
 */
internal class DrawerMenuButton(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    fun Content() {
        // Keyed on both constructor values, so the click lambda survives recomposition and
        // IconButton sees a stable onClick until scope or drawerState changes.
        val onClick: () -> Unit = remember(scope, drawerState) {
            { scope.launch { drawerState.toggle() } }
        }
        IconButton(onClick = onClick) {
            Icon(Icons.Filled.Menu, contentDescription = "Меню")
        }
    }
}
