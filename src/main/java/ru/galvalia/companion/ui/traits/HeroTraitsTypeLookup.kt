package ru.galvalia.companion.ui.traits

import ru.galvalia.companion.data.api.TraitDto

class HeroTraitsTypeLookup(
    private val contentType: (TraitDto) -> Any?,
    private val items: List<TraitDto>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; equal results mark items whose slots can be reused for each
     * other.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
