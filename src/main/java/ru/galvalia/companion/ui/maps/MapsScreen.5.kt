package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.MipmapTransformation

/**
 * Карта рисуется образом. Area-полигоны (в координатах образа) кладём поверх образа,
 * масштабируя Canvas под фактический размер образа на экране. Иконки-метки areas
 * рисуются через AsyncImage, а не в Canvas.
 */
@Composable
private fun MapCanvas(dto: PlayerMapDto, onArea: (PlayerAreaDto) -> Unit) {
    // Keyed by dto.id, so switching to another map resets zoom and pan instead of carrying them
    // over.
    var scale by remember(dto.id) { mutableFloatStateOf(1f) }
    var offset by remember(dto.id) { mutableStateOf(Offset.Zero) }
    val tfState = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 8f)
        // Back at 1x the pan is dropped, so an unzoomed map always sits centered.
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    // measurer создаётся в composable-контексте, а используется внутри Canvas-scope.
    // Лейблы рисуем верх-слоем (после мета-иконок каждой области), чтобы они не
    // залипали под кругами.
    val measurer = rememberTextMeasurer()
    // At least 1, so the aspect ratio and the tap and Canvas scaling never divide by zero.
    val mapW = dto.width.coerceAtLeast(1)
    val mapH = dto.height.coerceAtLeast(1)

    BoxWithConstraints(
        Modifier.fillMaxSize().clipToBounds().transformable(state = tfState),
        contentAlignment = Alignment.Center,
    ) {
        // For a 2000x1000 map in a 400x400 dp box, src = 2 and dst = 1, so the image is 400 dp
        // wide and 200 dp high.
        val src = mapW.toFloat() / mapH
        val dst = maxWidth.value / maxHeight.value
        // ширина/высота образ на экране под fit (сохранение пропорций)
        val imgW = if (src >= dst) maxWidth else (maxHeight.value * src).dp
        val imgH = if (src >= dst) (maxWidth.value * (mapH.toFloat() / mapW)).dp else maxHeight
        Box(
            Modifier.size(imgW, imgH).graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
                .pointerInput(dto.areas, dto.hidden_areas) {
                    // тап переводится в координаты образа карты
                    detectTapGestures { tap ->
                        val x = tap.x / size.width * mapW
                        val y = tap.y / size.height * mapH
                        areaAt(dto, x, y)?.let(onArea)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Сам образ карты — отдельным AsyncImage (Coil).
            ServerAuth.assetUrl(dto.image_hash)?.let { url ->
                AsyncImage(
                    model = url, contentDescription = dto.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // Иконки-метки областей отдельными AsyncImage поверх образа, только для
            // областей, у которых badgeImageCircle даёт круг.
            dto.areas.forEach { a ->
                badgeImageCircle(a)?.let { (cx, cy, r) ->
                    ServerAuth.assetUrl(a.image_hash)?.let { url ->
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current).data(url)
                                .size(512).transformations(MipmapTransformation).build(),
                            contentDescription = a.name,
                            modifier = Modifier.offset(imgW * (cx / mapW), imgH * (cy / mapH))
                                .size(r / mapW * imgW).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                            filterQuality = FilterQuality.High,
                        )
                    }
                }
            }
            // Лейблы — последний (верхний) слой, поверх иконок.
            val labelPx = labelFontPx(mapW, mapH)
            // The Canvas is inside the transformed Box, so pan and zoom reach the labels through
            // the layer.
            Canvas(Modifier.fillMaxSize()) {
                // Pixels per map unit: a 400 px wide canvas over mapW 2000 gives kx = 0.2.
                val kx = size.width / mapW
                val ky = size.height / mapH
                dto.areas.forEach { a -> drawArea(a, kx, ky, scale, measurer, labelPx) }
            }
        }
    }
}
