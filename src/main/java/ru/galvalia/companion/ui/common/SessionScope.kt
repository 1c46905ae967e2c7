package ru.galvalia.companion.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.SessionData
import ru.galvalia.companion.data.net.ChatRealtime
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth

/**
 * Область одной сессии: у каждого ключа [sessionKey] свой ViewModelStore (очищается при смене
 * ключа), так что view model одной сессии не переживают её. Сессия отдаётся сетевой части:
 * [ServerAuth] заполняется, [Realtime] и [ChatRealtime] переподключаются при каждой её смене.
 */
@Composable
fun SessionScope(sessionKey: String, content: @Composable () -> Unit) {
    val session by Graph.repository.session.collectAsState(initial = null)
    // Filled during composition, so the screens below already build URLs with this session.
    remember(session) { applySession(session) }
    DisposableEffect(session) {
        Realtime.connect(ServerAuth.realtimeUrl())
        ChatRealtime.connect(ServerAuth.accountRealtimeUrl())
        onDispose { }
    }
    key(sessionKey) {
        val owner = remember {
            object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }
        DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
    }
}

private fun applySession(session: SessionData?) {
    // Without a session the base URL stays as it was; only the tokens are dropped.
    session?.let { ServerAuth.baseUrl = it.baseUrl }
    ServerAuth.userToken = session?.userToken.orEmpty()
    ServerAuth.characterToken = session?.characterToken.orEmpty()
}
