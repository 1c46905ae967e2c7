package ru.galvalia.companion.ui.traits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galvalia.companion.data.api.TraitDto

class HeroTraitsItemContent(private val items: List<TraitDto>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope is not used; the index must lie within items or this throws.
        TraitCard(items[index])
    }
}
