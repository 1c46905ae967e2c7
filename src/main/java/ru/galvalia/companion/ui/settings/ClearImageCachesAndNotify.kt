/*
 * Clears the image caches off the main thread, then shows a confirmation toast.
 */
package ru.galvalia.companion.ui.settings

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearImageCachesAndNotify(context: Context) {
    withContext(Dispatchers.IO) { clearImageCaches(context) }
    // Shown only after clearing returns, back on the caller's dispatcher.
    Toast.makeText(context, "Кеш изображений очищен", Toast.LENGTH_SHORT).show()
}

suspend fun clearImageCache(context: Context) = clearImageCachesAndNotify(context)
