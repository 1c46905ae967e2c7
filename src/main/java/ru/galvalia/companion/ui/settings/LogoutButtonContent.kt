/*
 * Renders the logout button's label, showing a progress text while busyLogout is true; reading the
 * state recomposes it on change.
 */
package ru.galvalia.companion.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.LogoutButtonContent(
    busyLogout: MutableState<Boolean>
) {
    Text(if (busyLogout.value) "Выходим…" else "Выйти везде")
}
