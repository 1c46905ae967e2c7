package ru.galvalia.companion.ui.maps

import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto

// Геометрия и хит-тест областей карты — без Compose/UI-зависимостей.

/**
 * Кегль авто-подписи на картинке — от меньшей стороны карты,
 * в пределах 8..32.
 */
fun labelFontPx(mapW: Int, mapH: Int): Float =
    (minOf(mapW, mapH) * 0.0105f).coerceIn(8f, 32f)

/** Квадрат (x, y, сторона), описанный вокруг круга бейджа с картинкой.
 *  null, если область не бейдж с картинкой или её геометрия неполна. */
fun badgeImageCircle(area: PlayerAreaDto): Triple<Float, Float, Float>? {
    // Image-less badges and polygons return null.
    if (area.shape != "badge" || area.image_hash.isBlank()) return null
    if (area.center.size < 2 || area.radius <= 0) return null
    val cx = area.center[0].toFloat()
    val cy = area.center[1].toFloat()
    // Example: center (100, 60), radius 10 gives d 20 and the square (90, 50, 20).
    val d = (area.radius * 2).toFloat()
    return Triple(cx - d / 2f, cy - d / 2f, d)
}

/** Первая tappable-область, в которую попадает точка (в координатах
 *  карты), или null. */
fun areaAt(map: PlayerMapDto, x: Float, y: Float): PlayerAreaDto? =
    map.tappableAreas.firstOrNull { hitArea(it, x, y) }

/** Попадание точки в область: круг (центр+радиус) для бейджа,
 *  полигон иначе. */
fun hitArea(area: PlayerAreaDto, x: Float, y: Float): Boolean {
    if (area.shape == "badge") {
        if (area.center.size < 2 || area.radius <= 0) return false
        val dx = x - area.center[0].toFloat()
        val dy = y - area.center[1].toFloat()
        val r = area.radius.toFloat()
        // Comparing squared distances avoids sqrt; a point on the rim counts as a hit.
        return dx * dx + dy * dy <= r * r
    }
    // Points with fewer than two coordinates are dropped; fewer than three left cannot enclose
    // anything.
    val pts = area.polygon.filter { it.size >= 2 }
    if (pts.size < 3) return false
    // Ray-casting.
    var inside = false
    // j starts at the last vertex so the first edge closes the polygon.
    var j = pts.size - 1
    for (i in pts.indices) {
        val xi = pts[i][0].toFloat(); val yi = pts[i][1].toFloat()
        val xj = pts[j][0].toFloat(); val yj = pts[j][1].toFloat()
        // The first test means the edge straddles y, so yj never equals yi here and the division
        // is safe.
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
            inside = !inside
        }
        j = i
    }
    return inside
}
