/*
 * Coil transformation that marks each decoded bitmap as having mipmaps, so the renderer can use
 * them when drawing it scaled down.
 */
package ru.galvalia.companion.ui.common

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * Помечает декодированный bitmap как имеющий mipmap-и.
 */
object MipmapTransformation : Transformation {
    override val cacheKey: String = "mipmap"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Sets the flag on the input bitmap itself and returns that same object without making a
        // copy.
        input.setHasMipMap(true)
        return input
    }
}
