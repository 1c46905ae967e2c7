package ru.galvalia.companion.ui.maps

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import ru.galvalia.companion.data.api.PlayerAreaDto

// Draws one player area, either as a badge circle or as a polygon, and puts its
// name in a rounded label above the shape.
private fun DrawScope.drawArea(
    area: PlayerAreaDto,
    kx: Float,
    ky: Float,
    scale: Float,
    measurer: TextMeasurer,
    fontMapPx: Float,
) {
    val color = parseColor(area.color)
    // Keep the outline visually constant while zooming, but never thinner than 0.6px.
    val strokeWidth = (2f / scale).coerceAtLeast(0.6f)
    var drawn = false
    var labelTop = 0f
    var labelCenterX = 0f

    if (area.shape == "badge") {
        val center = area.center
        if (center.size >= 2 && area.radius > 0.0) {
            val cx = center[0].toFloat() * kx
            val cy = center[1].toFloat() * ky
            // Radius is scaled by kx only, so the circle stays round even when kx and ky differ.
            val r = area.radius.toFloat() * kx
            // Badges with an image hash get only the outline, no translucent fill.
            if (area.image_hash.isBlank()) {
                drawCircle(
                    color = color.copy(alpha = 0.22f),
                    radius = r,
                    center = Offset(cx, cy),
                )
            }
            drawCircle(
                color = color,
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = strokeWidth),
            )
            drawn = true
            labelCenterX = cx
            labelTop = cy - r
        }
    } else {
        // Points with fewer than two coordinates are skipped; with under three left, nothing is
        // drawn and no label appears.
        val points = area.polygon.filter { it.size >= 2 }
        if (points.size >= 3) {
            val path = Path()
            points.forEachIndexed { index, p ->
                val x = p[0].toFloat() * kx
                val y = p[1].toFloat() * ky
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(path, color = color.copy(alpha = 0.22f))
            drawPath(path, color = color, style = Stroke(width = strokeWidth))
            val bounds = path.getBounds()
            labelCenterX = bounds.center.x
            labelTop = bounds.top
            drawn = true
        }
    }

    if (drawn && area.name.isNotBlank()) {
        val fontPx = fontMapPx * kx
        // Areas leading to another map get an arrow prefix.
        val text = if (area.target_map_id.isNotBlank()) "\u2192 " + area.name else area.name
        val layout = measurer.measure(
            text,
            TextStyle(
                color = Color.White,
                fontSize = fontPx.toSp(),
                fontWeight = FontWeight.Bold,
            ),
        )
        val pad = fontPx * 0.4f
        // With fontPx 20, pad is 8: the box is text width + 16 wide and text height + 8 tall.
        val w = layout.size.width + 2 * pad
        val h = layout.size.height + pad
        // Keep the label inside the canvas.
        val left = (labelCenterX - w / 2f).coerceIn(0f, (size.width - w).coerceAtLeast(0f))
        // coerceAtLeast(0f) keeps the upper bound non-negative, so coerceIn does not throw when
        // the label is larger than the canvas; the label is pinned to the edge instead.
        val top = (labelTop - h - pad).coerceIn(0f, (size.height - h).coerceAtLeast(0f))
        val corner = h * 0.3f
        drawRoundRect(
            color = Color(0xD20D1524),
            topLeft = Offset(left, top),
            size = Size(w, h),
            cornerRadius = CornerRadius(corner, corner),
        )
        // Half of pad goes above the text and half below, matching the height added in h.
        drawText(layout, topLeft = Offset(left + pad, top + pad / 2f))
    }
}

// Parses a colour string; blank uses the default blue, invalid input falls back to it too.
private fun parseColor(value: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(value.ifBlank { "#4aa3ff" })) }
        .getOrElse { Color(0xFF4AA3FF) }
