package ru.galvalia.companion.ui.traits

import ru.galvalia.companion.data.api.TraitDto

class HeroTraitsKeyLookup(
    private val key: (TraitDto) -> Any,
    private val items: List<TraitDto>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key results must be unique across items.
     */
    override fun invoke(index: Int) = key(items[index])
}
