/*
 * Builds the app's root UI from composable lambdas held in mutable fields. themedRoot wraps
 * surface in the theme, and surface fills the screen with the background colour and calls
 * sessionSwitch, which picks a screen from the repository's session. Each layer reads the next
 * field when it runs, so reassigning a field changes what the outer layers show.
 */
package ru.galvalia.companion

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import ru.galvalia.companion.ui.auth.AuthScreen
import ru.galvalia.companion.ui.auth.CharacterSelectScreen
import ru.galvalia.companion.ui.common.SessionScope
import ru.galvalia.companion.ui.main.MainScreen
import ru.galvalia.companion.ui.mastermode.MasterModeScreen
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.theme.GalvaliaTheme

object AppRootParts {
    @JvmField
    var sessionSwitch: @Composable () -> Unit = @Composable {
        // Системная кнопка «назад» перехватывается и ничего не делает
        BackHandler(enabled = true) { }
        // The value is null until the session flow emits, so the auth screen shows first.
        val session by Graph.repository.session
            .collectAsState(initial = null)
        val scope = rememberCoroutineScope()
        // The key is username, masterProjectId and characterToken joined by "|" (user "a", no
        // project, token "t" gives "a||t"), so changing any of the three gives a new key. With no
        // session the key is "anon".
        SessionScope(
            sessionKey =
                session?.let {
                    "${it.username}|${it.masterProjectId}|${it.characterToken}"
                } ?: "anon",
        ) {
            when {
                session == null -> AuthScreen()
                // The master project is checked before the character token, so a non-blank project
                // opens master mode even when a character is chosen.
                session!!.masterProjectId.isNotBlank() -> MasterModeScreen(
                    projectId = session!!.masterProjectId,
                    projectName = session!!.masterProjectName,
                    masterName = session!!.masterName,
                    onBack = { scope.launch { Graph.repository.backToCharacters() } },
                )
                // A blank token means no character is chosen yet. Logging out from here goes
                // through the repository, which then emits the new session.
                session!!.characterToken.isBlank() -> CharacterSelectScreen(
                    username = session!!.username,
                    onLogout = { scope.launch { Graph.repository.logout() } },
                )
                else -> MainScreen(
                    playerName = session!!.playerName,
                    onSwitchAccount = { scope.launch { Graph.repository.backToCharacters() } },
                )
            }
        }
    }

    @JvmField
    var surface: @Composable () -> Unit = @Composable {
        Surface(modifier = Modifier.fillMaxSize(), color = AppColors.bg) {
            AppRootParts.sessionSwitch()
        }
    }

    @JvmField
    var themedRoot: @Composable () -> Unit = @Composable {
        GalvaliaTheme { AppRootParts.surface() }
    }
}
