package ru.galvalia.companion.ui.maps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.theme.AppColors

@Composable
private fun MapRow(dto: PlayerMapDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column {
            // Превью карты, если для неё есть изображение.
            ServerAuth.assetUrl(dto.image_hash)?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = dto.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Blank or whitespace-only names show a placeholder title.
                Text(
                    dto.name.ifBlank { "Без названия" },
                    color = AppColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                if (dto.is_current) {
                    Text("вы здесь", color = AppColors.accent, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Экран карты со стеком id: переход на другую карту добавляет её в стек,
 *  «Назад» отматывает стек, а на последней карте закрывает экран. */
@Composable
fun MapDetailScreen(mapId: String, onBack: () -> Unit) {
    // Keyed on mapId, so a new starting map discards the old stack. Items are removed only while
    // size > 1, so the stack is never empty and stack.last() is safe.
    val stack = remember(mapId) { mutableStateListOf(mapId) }
    // Disabled on the last map so system Back passes to the outer handler rather than calling
    // onBack here.
    BackHandler(enabled = stack.size > 1) {
        stack.removeAt(stack.lastIndex)
    }
    // Pushing A then B gives [mapId, A, B]; two Backs return to mapId.
    MapDetail(
        mapId = stack.last(),
        onBack = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onBack() },
        onSwitchMap = { stack.add(it) },
    )
}
