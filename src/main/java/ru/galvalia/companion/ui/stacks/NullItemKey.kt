package ru.galvalia.companion.ui.stacks

// contentType по умолчанию для элементов списка: всегда null.
private object NullItemKey : (Any) -> Any? {
    /**
     * Ignores the item, so every row shares one null content type.
     */
    override fun invoke(item: Any): Any? = null
}
