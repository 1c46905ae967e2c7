/*
 * Character expiry calls clearCharacter on the session store, while account expiry calls its
 * broader clear.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.Expired

internal suspend fun PlayerRepository.clearSession(kind: Expired) {
    when (kind) {
        Expired.CHARACTER -> sessionStore.clearCharacter()
        Expired.ACCOUNT -> sessionStore.clear()
    }
}
