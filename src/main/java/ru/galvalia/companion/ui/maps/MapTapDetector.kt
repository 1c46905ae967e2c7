package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto

/**
 * Scales the tap from view pixels to map units. With mapW 2000 and a 500 px wide view, tap x 100
 * becomes 400.
 */
private suspend fun PointerInputScope.detectMapTaps(
    mapW: Int, mapH: Int, map: PlayerMapDto, onArea: (PlayerAreaDto) -> Unit,
) = detectTapGestures(onTap = { o ->
    areaAt(
        map,
        o.x * mapW / size.width,
        o.y * mapH / size.height,
    )?.let(onArea)
})
