/*
 * Holds the app's shared data objects, built once by init from the Application. One SessionStore
 * is passed into the PlayerRepository. The offline cache lives in an "offline" folder under the
 * app cache directory.
 */
package ru.galvalia.companion

import android.app.Application
import ru.galvalia.companion.data.OfflineCache
import ru.galvalia.companion.data.PlayerRepository
import ru.galvalia.companion.data.SessionStore
import ru.galvalia.companion.data.SettingsStore
import java.io.File

object Graph {
    lateinit var repository: PlayerRepository
        private set
    lateinit var settings: SettingsStore
        private set
    lateinit var cache: OfflineCache
        private set

    /**
     * Must run before any property is read, or reading throws
     * UninitializedPropertyAccessException; calling it again replaces every instance.
     */
    fun init(app: Application) {
        val store = SessionStore(app.applicationContext)
        cache = OfflineCache(File(app.applicationContext.cacheDir, "offline"))
        repository = PlayerRepository(store)
        settings = SettingsStore(app.applicationContext)
    }
}
