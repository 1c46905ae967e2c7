package ru.galvalia.companion.ui.skills

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.galvalia.companion.data.api.SkillDto

/**
 * The lambda is remembered per items and contentType; an out-of-range index throws rather than
 * yielding null.
 */
@Composable
private fun SkillsBranchContentType(
    items: List<Pair<String?, List<SkillDto>>>,
    contentType: (Any) -> Any?,
): (Int) -> Any? = remember(items, contentType) {
    { index: Int -> contentType(items[index]) }
}
