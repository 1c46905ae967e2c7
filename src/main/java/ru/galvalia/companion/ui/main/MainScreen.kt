/*
 * Builds the character's main screen: a modal navigation drawer that lists every Section plus a
 * switch-character item, wrapped around a Scaffold whose top bar is MainTopBar and whose body is
 * MainContent. The selected section, the notes flag and the chat target live here and are passed
 * down each composition, and the small helpers below read and write them. A non-null chat target
 * from PendingNav switches the section to CHAT. DrawerState.toggle serves the menu button, which
 * opens or closes the drawer.
 */
package ru.galvalia.companion.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.galvalia.companion.ChatTarget
import ru.galvalia.companion.PendingNav
import ru.galvalia.companion.ui.maps.MapsViewModel
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Главный экран персонажа: боковое меню по [Section.entries] (имя игрока, «Сменить персонажа»),
 * шапка [MainTopBar] и содержимое [MainContent]. Цель из уведомления ([PendingNav]) открывает чат.
 */
@Composable
fun MainScreen(playerName: String, onSwitchAccount: () -> Unit) {
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // rememberSaveable keeps the chosen section across configuration changes, so a recreated
    // activity stays on it instead of returning to INVENTORY.
    var current by rememberSaveable { mutableStateOf(Section.INVENTORY) }
    // Plain remember, unlike current, so the notes flag goes back to false when the screen is
    // recreated.
    val notesOpen = remember { mutableStateOf(false) }
    val mapsVm: MapsViewModel = viewModel()
    val chatTarget = PendingNav.chatTarget.collectAsState()
    // Keyed on the target value, so it runs only when the target changes; when chat closes and
    // PendingNav is cleared the value becomes null and current is left on CHAT.
    LaunchedEffect(chatTarget.value) {
        if (chatTarget.value != null) current = Section.CHAT
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = AppColors.surface) {
                // Scrolling lets the drawer reach every item when the sections are taller than the
                // screen.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        playerName,
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
                        color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    HorizontalDivider(color = AppColors.border)
                    // Items follow Section.entries declaration order; each click sets the section
                    // first, then closes the drawer in a coroutine because close suspends.
                    Section.entries.forEach { section ->
                        NavigationDrawerItem(
                            label = { Text(section.title) },
                            icon = { Icon(section.icon, contentDescription = null) },
                            selected = section == current,
                            onClick = {
                                current = section
                                scope.launch { drawerState.close() }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    HorizontalDivider(color = AppColors.border)
                    // Never shown as selected, and it calls onSwitchAccount without closing the
                    // drawer first.
                    NavigationDrawerItem(
                        label = { Text("Сменить персонажа") },
                        icon = { Icon(Icons.Filled.SwapHoriz, contentDescription = null) },
                        selected = false,
                        onClick = onSwitchAccount,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        // Both helpers are rebuilt on every recomposition from the current values, so a section
        // change reaches the title, the actions and the content together.
        Scaffold(
            topBar = { MainTopBar(current, scope, drawerState, mapsVm, notesOpen).Content() },
            containerColor = AppColors.bg,
        ) { inner ->
            MainContent(current, notesOpen, chatTarget).Content(inner)
        }
    }
}

/** Заголовок шапки — название текущего раздела. */
@Composable
internal fun TopBarTitle(current: Section) {
    Text(current.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Reading .value inside a composable subscribes that caller, so toggling notes recomposes both the
 * icon tint and the maps branch.
 */
internal fun isNotesOpen(notesOpen: MutableState<Boolean>): Boolean = notesOpen.value

internal fun setNotesOpen(notesOpen: MutableState<Boolean>, open: Boolean) {
    notesOpen.value = open
}

/**
 * Returns null when nothing is pending, and ChatScreen then receives no target.
 */
internal fun chatTargetOf(chatTarget: State<ChatTarget?>): ChatTarget? = chatTarget.value

/** Открыть закрытое меню или закрыть открытое. */
suspend fun DrawerState.toggle() {
    // Checks the state at call time, so a tap while open closes and any other state opens.
    if (isClosed) open() else close()
}
