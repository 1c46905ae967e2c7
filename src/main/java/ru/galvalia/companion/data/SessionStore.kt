/*
 * Keeps the login session in a Preferences DataStore file named "session" and publishes it as a
 * flow of SessionData. Logging in stores the base URL, token and username and drops any selected
 * role. Choosing a character and choosing a master exclude each other, because each one removes
 * the other's keys, so at most one role is stored at a time.
 */
package ru.galvalia.companion.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate is top-level so that the "session" file is opened by only one DataStore instance.
 */
val Context.dataStore by preferencesDataStore("session")

class SessionStore(private val context: Context) {

    private object Keys {
        val BASE_URL    = stringPreferencesKey("base_url")
        val USER_TOKEN  = stringPreferencesKey("user_token")
        val USERNAME    = stringPreferencesKey("username")
        val CHAR_TOKEN  = stringPreferencesKey("char_token")
        val PLAYER      = stringPreferencesKey("player")
        val MASTER_PID  = stringPreferencesKey("master_pid")
        val MASTER_PROJECT = stringPreferencesKey("master_project")
        val MASTER_NAME = stringPreferencesKey("master_name")
    }

    // Emits null until both a user token and a base URL are stored.
    val session: Flow<SessionData?> = context.dataStore.data.map { p ->
        val userToken = p[Keys.USER_TOKEN].orEmpty()
        val baseUrl = p[Keys.BASE_URL].orEmpty()
        // Role fields that are missing become "", so after clearCharacter the session is still
        // non-null with an empty character token.
        if (userToken.isBlank() || baseUrl.isBlank()) null else SessionData(
            baseUrl,
            userToken,
            p[Keys.USERNAME].orEmpty(),
            p[Keys.CHAR_TOKEN].orEmpty(),
            p[Keys.PLAYER].orEmpty(),
            p[Keys.MASTER_PID].orEmpty(),
            p[Keys.MASTER_PROJECT].orEmpty(),
            p[Keys.MASTER_NAME].orEmpty(),
        )
    }

    suspend fun saveUser(baseUrl: String, userToken: String, username: String) {
        context.dataStore.edit { p ->
            p[Keys.BASE_URL] = baseUrl
            p[Keys.USER_TOKEN] = userToken
            p[Keys.USERNAME] = username
            // Role keys are removed so that a new login never inherits the previous user's
            // character or master.
            p.remove(Keys.CHAR_TOKEN); p.remove(Keys.PLAYER)
            p.remove(Keys.MASTER_PID); p.remove(Keys.MASTER_PROJECT); p.remove(Keys.MASTER_NAME)
        }
    }

    suspend fun saveCharacter(characterToken: String, playerName: String) {
        context.dataStore.edit { p ->
            p[Keys.CHAR_TOKEN] = characterToken
            p[Keys.PLAYER]     = playerName
            p.remove(Keys.MASTER_PID); p.remove(Keys.MASTER_PROJECT); p.remove(Keys.MASTER_NAME)
        }
    }

    suspend fun saveMaster(projectId: String, projectName: String, masterName: String) {
        context.dataStore.edit { p ->
            p[Keys.MASTER_PID]     = projectId
            p[Keys.MASTER_PROJECT] = projectName
            p[Keys.MASTER_NAME]    = masterName
            p.remove(Keys.CHAR_TOKEN); p.remove(Keys.PLAYER)
        }
    }

    // Keeps the user login and drops both the character role and the master role.
    suspend fun clearCharacter() {
        context.dataStore.edit { p ->
            p.remove(Keys.CHAR_TOKEN); p.remove(Keys.PLAYER)
            p.remove(Keys.MASTER_PID); p.remove(Keys.MASTER_PROJECT); p.remove(Keys.MASTER_NAME)
        }
    }

    // Also removes the base URL and token, so session then emits null.
    suspend fun clear() { context.dataStore.edit { it.clear() } }
}
