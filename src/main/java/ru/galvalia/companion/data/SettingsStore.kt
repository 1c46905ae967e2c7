/*
 * Stores two on/off settings in a Preferences DataStore, reading them as flows and writing them
 * through suspend setters that also copy each new value into AppSettings.
 */
package ru.galvalia.companion.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every SettingsStore shares one DataStore file.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "galvalia_settings")

class SettingsStore(private val context: Context) {
    private val imageCacheKey = booleanPreferencesKey("image_cache_enabled")
    private val betaChannelKey = booleanPreferencesKey("beta_channel_enabled")

    // A missing key reads as true, while betaChannelEnabled below defaults to false.
    val imageCacheEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[imageCacheKey] ?: true }
    val betaChannelEnabled: Flow<Boolean> =
        context.settingsDataStore.data.map { it[betaChannelKey] ?: false }

    suspend fun setImageCacheEnabled(enabled: Boolean) {
        // The AppSettings copy runs only after edit returns, so a failed write leaves it
        // unchanged.
        context.settingsDataStore.edit { it[imageCacheKey] = enabled }
        AppSettings.imageCacheEnabled = enabled
    }

    suspend fun setBetaChannelEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it[betaChannelKey] = enabled }
        AppSettings.betaChannelEnabled = enabled
    }
}
