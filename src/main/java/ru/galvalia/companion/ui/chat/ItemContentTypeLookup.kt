package ru.galvalia.companion.ui.chat

/**
 * Turns a per-item content type function into an index lookup.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
