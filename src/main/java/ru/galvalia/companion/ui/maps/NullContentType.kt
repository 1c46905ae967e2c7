package ru.galvalia.companion.ui.maps

/**
 * Stateless singleton that gives every item the same null content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
