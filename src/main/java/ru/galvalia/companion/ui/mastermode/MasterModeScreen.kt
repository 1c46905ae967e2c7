/*
 * Shows the master's workspace as a modal navigation drawer wrapped around a scaffold. The
 * selected section lives in saveable state. The drawer lists every MasterSection entry, and
 * tapping one stores it and closes the drawer, which re-renders both the top bar title and the
 * body. The body comes from MasterModeContent for the current section and project. The drawer's
 * last item hands control back to the caller through onBack.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Режим мастера: боковое меню по [MasterSection] с названием проекта и именем мастера,
 * пункт возврата к персонажам ([onBack]), шапка с названием раздела.
 */
@Composable
fun MasterModeScreen(projectId: String, projectName: String, masterName: String, onBack: () -> Unit) {
    // Starts closed. Opening and closing are suspending calls, so they run in the coroutine scope
    // on the next line, which is tied to this composition.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Requests is the section shown first. rememberSaveable keeps the chosen section across
    // configuration changes and saved-state restore.
    var section by rememberSaveable { mutableStateOf(MasterSection.REQUESTS) }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = AppColors.surface) {
                // The whole drawer content scrolls, so the back item below the sections stays
                // reachable when the list is taller than the screen.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Column(Modifier.padding(16.dp)) {
                        // The header repeats the project and master names passed in; it is not
                        // clickable.
                        Text(projectName, color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(masterName, color = AppColors.textSecondary, fontSize = 13.sp)
                    }
                    HorizontalDivider(color = AppColors.border)
                    // Iterates in enum declaration order. Only the entry equal to the current
                    // section is marked selected.
                    MasterSection.entries.forEach { s ->
                        NavigationDrawerItem(
                            label = { Text(s.title) },
                            icon = { Icon(s.icon, contentDescription = null) },
                            selected = s == section,
                            onClick = {
                                section = s
                                scope.launch { drawerState.close() }
                            },
                            modifier = Modifier.padding(horizontal = 8.dp),
                        )
                    }
                    // Separates the section entries from the exit item.
                    HorizontalDivider(color = AppColors.border)
                    // Never marked selected. It calls onBack directly, without closing the drawer
                    // first.
                    NavigationDrawerItem(
                        label = { Text("К персонажам") },
                        icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                        selected = false,
                        onClick = onBack,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                }
            }
        },
    ) {
        // The body calls MasterModeContent with the current section and project, then invokes the
        // returned value with the scaffold's inner padding so the content sits below the top bar.
        Scaffold(
            containerColor = AppColors.bg,
            topBar = {
                TopAppBar(
                    title = { Text(section.title) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            // The test helpers look for this "Меню" content description to open
                            // the drawer.
                            Icon(Icons.Filled.Menu, contentDescription = "Меню")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = AppColors.surface,
                        navigationIconContentColor = AppColors.textSecondary,
                        titleContentColor = AppColors.textPrimary,
                    ),
                )
            },
        ) { inner ->
            MasterModeContent(section, projectId)(inner)
        }
    }
}
