package ru.galvalia.companion.ui.maps

/**
 * Like ItemKey, but yields the item's content type, which may be null.
 */
private class ItemContentType<T>(
    private val contentType: (T) -> Any?, private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
