package ru.galvalia.companion.ui.skills

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import ru.galvalia.companion.data.api.SkillDto

// Строки списка навыков: по одной SkillRow на каждый элемент.
internal fun LazyListScope.skillItems(
    items: List<SkillDto>,
    shop: Boolean,
    memoryFree: Int,
    busy: Boolean,
    onLearn: (String) -> Unit,
) {
    // Every row gets the same shop, memoryFree, busy and onLearn values; only the skill differs.
    items(items) {
        SkillRow(it, shop, memoryFree, busy, onLearn)
    }
}
