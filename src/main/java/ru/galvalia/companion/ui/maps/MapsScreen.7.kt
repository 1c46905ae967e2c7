package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.galvalia.companion.data.api.AreaCharacterDto
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Returns an empty string when the character is neither merchant nor teacher. When it is both, the
 * result is "Торговец · Учитель".
 */
private fun characterRole(dto: AreaCharacterDto): String {
    val tags = buildList {
        if (dto.is_merchant) add("Торговец")
        if (dto.is_teacher) add("Учитель")
    }
    return tags.joinToString(" · ")
}

@Composable
private fun AreaCharacterRow(dto: AreaCharacterDto, onClick: () -> Unit) {
    val row = Modifier.fillMaxWidth().clickable(onClick = onClick)
    Row(row, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            PortraitImage(dto, Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(dto.name.ifBlank { "Без имени" }, fontSize = 14.sp, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
            val role = characterRole(dto)
            // An empty role string means no second line at all, so the name stays alone in the
            // row.
            if (role.isNotBlank()) Text(role, fontSize = 11.sp, color = AppColors.accent)
        }
    }
    // The spacer is emitted after the Row, not inside it, so it lands as a sibling in the caller's
    // layout and adds a 2dp gap below each row.
    Spacer(Modifier.height(2.dp))
}

/** Плашка с подписью. Если задано [onClick] — плашка кликабельна, с другим
 *  фоном, жирным текстом и шевроном «›»; иначе плашка статична. */
@Composable
private fun RoleTag(label: String, onClick: (() -> Unit)?) {
    val shape = RoundedCornerShape(8.dp)
    // Clip comes before background and click so both follow the rounded corners. Padding comes
    // after clickable, so the padded area also takes taps.
    Box(
        Modifier.clip(shape)
            .background(if (onClick != null) AppColors.accentBgSoft else AppColors.cardAlt)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(
            if (onClick != null) "$label  ›" else label,
            color = AppColors.accent,
            fontSize = 12.sp,
            fontWeight = if (onClick != null) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
