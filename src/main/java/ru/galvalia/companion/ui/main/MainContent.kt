/*
 * Fills the area under the top bar with a column padded by the given inner insets. While
 * OfflineState.message holds text, the column shows an offline banner, then the screen picked by
 * current. The notesOpen flag is shared with TopAppBarActions, which flips it from the top bar.
 * Here it decides between notes and maps in the maps section, and the notes back action resets it.
 * The chat target state is unwrapped through chatTargetOf before it reaches ChatScreen.
 */
package ru.galvalia.companion.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import ru.galvalia.companion.ChatTarget
import ru.galvalia.companion.PendingNav
import ru.galvalia.companion.data.OfflineState
import ru.galvalia.companion.ui.bestiary.BestiaryScreen
import ru.galvalia.companion.ui.character.CharacterScreen
import ru.galvalia.companion.ui.chat.ChatScreen
import ru.galvalia.companion.ui.craft.CraftScreen
import ru.galvalia.companion.ui.inventory.InventoryScreen
import ru.galvalia.companion.ui.maps.MapsScreen
import ru.galvalia.companion.ui.master.MasterScreen
import ru.galvalia.companion.ui.notes.NotesScreen
import ru.galvalia.companion.ui.notices.NoticesScreen
import ru.galvalia.companion.ui.settings.SettingsScreen
import ru.galvalia.companion.ui.skills.SkillsScreen
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.traits.TraitsScreen

/**
 * Область контента `{ inner -> Column { offline-полоса, when-Section } }`:
 * сверху сообщение об офлайн-режиме (если есть), ниже экран текущего раздела.
 */
internal class MainContent(
    private val current: Section,
    private val notesOpen: MutableState<Boolean>,
    private val chatTarget: State<ChatTarget?>,
) {
    @Composable
    fun Content(inner: PaddingValues) {
        // Top and Start arrangement stacks the banner above the section screen, so the screen sits
        // lower only while a banner is shown.
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // collectAsState subscribes during composition, so a new message or a null recomposes
            // the column, adding or dropping the banner.
            val offline = OfflineState.message.collectAsState()
            offline.value?.let { msg ->
                Text(
                    msg,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppColors.surface)
                        .padding(vertical = 6.dp),
                    color = AppColors.textMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Only one section screen is composed per pass. Switching current disposes the
            // previous screen's composition along with its remembered state.
            when (current) {
                Section.INVENTORY -> InventoryScreen()
                Section.SKILLS -> SkillsScreen()
                Section.TRAITS -> TraitsScreen()
                Section.CRAFT -> CraftScreen()
                Section.BESTIARY -> BestiaryScreen()
                Section.MAPS -> {
                    // In the maps section the shared flag wins: while it is set, NotesScreen
                    // replaces MapsScreen entirely.
                    if (isNotesOpen(notesOpen)) {
                        // Unkeyed remember keeps one close lambda for as long as this branch stays
                        // composed. The lambda sets the flag back to false, which brings
                        // MapsScreen back.
                        val onClose = remember {
                            { setNotesOpen(notesOpen, false) }
                        }
                        NotesScreen(onBack = onClose)
                    } else {
                        MapsScreen()
                    }
                }
                Section.CHARACTER -> CharacterScreen()
                Section.NOTICES -> NoticesScreen()
                // The chat close action only calls PendingNav.clear(). Its lambda is remembered so
                // ChatScreen gets the same instance on each recomposition.
                Section.CHAT -> ChatScreen(chatTargetOf(chatTarget), onClose = remember { { PendingNav.clear() } })
                Section.MASTER -> MasterScreen()
                Section.SETTINGS -> SettingsScreen()
            }
        }
    }
}
