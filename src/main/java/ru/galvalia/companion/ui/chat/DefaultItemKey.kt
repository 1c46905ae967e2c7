package ru.galvalia.companion.ui.chat

/**
 * Ignores its argument and always returns null.
 */
fun defaultItemKey(item: Any?): Any? = null
