package ru.galvalia.companion.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.galvalia.companion.data.api.SkillDto

/**
 * The lambda is rebuilt only when items or key change; index must be within items.
 */
@Composable
private fun SkillsLearnKey(
    items: List<SkillDto>,
    key: (Any) -> Any,
): (Int) -> Any = remember(items, key) {
    { index: Int -> key(items[index]) }
}
