package ru.galvalia.companion.ui.skills

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.galvalia.companion.data.api.SkillDto

@Composable
private fun RowScope.SkillRowLabel(skill: SkillDto, memoryFree: Int) {
    Text(
        text = when {
            // A pending request wins over a full memory, so a requested skill still reads as
            // waiting.
            skill.requested -> "Ждёт мастера"
            // Zero or negative free memory both count as full.
            memoryFree <= 0 -> "Память заполнена"
            else -> "Попросить обучение"
        },
    )
}
