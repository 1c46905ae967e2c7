package ru.galvalia.companion.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.galvalia.companion.data.api.SkillDto

/**
 * The lambda is remembered per items and contentType; index must be within items.
 */
@Composable
private fun SkillsLearnContentType(
    items: List<SkillDto>,
    contentType: (Any) -> Any?,
): (Int) -> Any? = remember(items, contentType) {
    { index: Int -> contentType(items[index]) }
}
