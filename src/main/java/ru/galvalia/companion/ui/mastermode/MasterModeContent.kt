/*
 * Renders the master-mode screen body by choosing one composable for the section fixed at
 * construction and drawing it inside a full-size box. The caller invokes the instance like a
 * composable function and passes padding insets.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.galvalia.companion.ui.chat.ChatScreen
import ru.galvalia.companion.ui.settings.SettingsScreen

/** Содержимое экрана мастера: показывает выбранную секцию с учётом внутренних отступов. */
internal class MasterModeContent(
    private val section: MasterSection,
    private val projectId: String,
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // Padding follows fillMaxSize, so the box fills the space while its content is inset by
        // the caller's padding.
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            when (section) {
                MasterSection.REQUESTS -> MasterRequests(projectId)
                MasterSection.PLAYERS -> MasterPlayersView(projectId)
                MasterSection.GROUP -> MasterGroupView(projectId)
                // Chats and settings take no arguments; only the first three sections receive
                // projectId.
                MasterSection.CHATS -> ChatScreen()
                MasterSection.SETTINGS -> SettingsScreen()
            }
        }
    }
}
