package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.galvalia.companion.data.api.PlayerAreaDto

/**
 * A blank target map name falls back to "далее".
 */
@Composable
private fun RowScope.AreaTargetText(a: PlayerAreaDto) =
    Text("Перейти: " + a.target_map_name.ifBlank { "далее" })
