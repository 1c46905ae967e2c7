/*
 * Delegates a plain logout to the shared player repository.
 */
package ru.galvalia.companion.ui.settings

import ru.galvalia.companion.Graph

suspend fun performLogout() { Graph.repository.logout() }
