/*
 * Stores each key as a JSON file under root and reads it back. Every failure is swallowed: save
 * then does nothing and load returns null.
 */
package ru.galvalia.companion.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Простой файловый кэш JSON для оффлайн-аналогов экранов.
 */
class OfflineCache(private val root: File) {
    /**
     * Extra fields in a stored file don't break decoding, and null properties are left out when
     * encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private fun file(key: String) = File(root, "$key.json")

    /**
     * The key becomes the file name directly, so "feed" is written to feed.tmp and then renamed to
     * feed.json.
     */
    suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        withContext(Dispatchers.IO) {
            runCatching {
                root.mkdirs()
                val tmp = File(root, "$key.tmp")
                tmp.writeText(json.encodeToString(serializer, value))
                // Writing the temp file in full before renaming keeps readers from seeing
                // half-written JSON; the rename result is not checked.
                tmp.renameTo(file(key))
            }
        }
    }

    suspend fun <T> load(key: String, serializer: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        runCatching {
            val f = file(key)
            // A missing file gives null rather than an error.
            if (!f.isFile) null else json.decodeFromString(serializer, f.readText())
        }.getOrNull()
    }

    /** Когда кэш был записан (millis) или 0 */
    fun savedAt(key: String): Long = file(key).let { if (it.isFile) it.lastModified() else 0L }

    /**
     * Runs on the caller's thread, unlike save and load.
     */
    fun clear() {
        runCatching { root.listFiles()?.forEach { f: File -> f.delete() } }
    }
}
