package ru.galvalia.companion.ui.character

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Наибольшая сторона портрета после уменьшения, в пикселях. */
private const val PORTRAIT_MAX_SIDE = 512

/**
 * Портрет для загрузки: картинка уменьшается так, чтобы большая сторона была не длиннее
 * [PORTRAIT_MAX_SIDE] (меньшие не увеличиваются), и кодируется в PNG. Байты, которые не
 * декодируются как картинка, возвращаются как есть.
 */
fun downscalePng(bytes: ByteArray): ByteArray {
    val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
    val scale = minOf(1f, PORTRAIT_MAX_SIDE.toFloat() / maxOf(source.width, source.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    } else {
        source
    }
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
    return out.toByteArray()
}
