package ru.galvalia.companion.ui.craft

/**
 * Content type selector that always returns null, whatever the item.
 */
internal val NullContentType: (Any?) -> Any? = { null }
