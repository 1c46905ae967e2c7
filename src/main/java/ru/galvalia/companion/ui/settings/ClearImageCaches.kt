/*
 * Empties Coil's disk and memory image caches, skipping any the loader lacks.
 */
package ru.galvalia.companion.ui.settings

import android.content.Context
import coil.Coil

fun clearImageCaches(context: Context) {
    Coil.imageLoader(context).diskCache?.clear()
    Coil.imageLoader(context).memoryCache?.clear()
}
