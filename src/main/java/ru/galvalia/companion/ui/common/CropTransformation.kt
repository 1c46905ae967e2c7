package ru.galvalia.companion.ui.common

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * Обрезает декодированный bitmap по сохранённой рамке кадрирования [crop]:
 * (x, y, ширина, высота) в долях от сторон картинки. Неполная или пустая рамка —
 * картинка без изменений.
 */
class CropTransformation(private val crop: List<Number>) : Transformation {
    override val cacheKey: String = "crop:" + crop.joinToString(",")

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        if (crop.size < 4 || crop[2].toDouble() <= 0.0 || crop[3].toDouble() <= 0.0) return input
        val left = (crop[0].toDouble() * input.width).toInt().coerceIn(0, input.width - 1)
        val top = (crop[1].toDouble() * input.height).toInt().coerceIn(0, input.height - 1)
        val width = (crop[2].toDouble() * input.width).toInt().coerceIn(1, input.width - left)
        val height = (crop[3].toDouble() * input.height).toInt().coerceIn(1, input.height - top)
        return Bitmap.createBitmap(input, left, top, width, height)
    }
}
