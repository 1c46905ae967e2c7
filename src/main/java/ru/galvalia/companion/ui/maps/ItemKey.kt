package ru.galvalia.companion.ui.maps

/**
 * Maps an index to the key of the item there; the index must be in range.
 */
private class ItemKey<T>(
    private val key: (T) -> Any, private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
