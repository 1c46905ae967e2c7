package ru.galvalia.companion.ui.stacks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.galvalia.companion.data.api.StackDto

/** Текст кнопки по durability: потратить заряд или «сломано». */
@Composable
private fun RowScope.DurabilityText(s: StackDto) = Text(
    if (s.durability > 0) "Потратить заряд (через мастера)" else "Сломано",
)
