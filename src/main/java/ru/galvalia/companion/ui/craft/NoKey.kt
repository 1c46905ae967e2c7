package ru.galvalia.companion.ui.craft

/**
 * Key selector that always returns null, whatever the item.
 */
internal val NoKey: (Any?) -> Any? = { null }
