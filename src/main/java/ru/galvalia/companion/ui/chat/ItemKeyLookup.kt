package ru.galvalia.companion.ui.chat

/**
 * Turns a per-item key function into an index lookup over items.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
