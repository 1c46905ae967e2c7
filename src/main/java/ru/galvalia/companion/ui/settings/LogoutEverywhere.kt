/*
 * Calls the repository's log-out-everywhere, clears the busy and confirm flags, and toasts a
 * failure.
 */
package ru.galvalia.companion.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.PlayerRepository

suspend fun logoutEverywhere(
    context: Context,
    busyLogout: MutableState<Boolean>,
    confirmLogoutAll: MutableState<Boolean>
) {
    val result = Graph.repository.logoutEverywhere()
    // Flags reset on success and failure alike, ending the busy state.
    busyLogout.value = false
    confirmLogoutAll.value = false
    // A null exception message falls back to a no-connection text.
    result.onFailure { e ->
        Toast.makeText(
            context,
            "Не удалось выйти: ${e.message ?: "нет связи с сервером"}",
            Toast.LENGTH_LONG
        ).show()
    }
}

suspend fun PlayerRepository.logoutAllDevices() = logoutEverywhere()
