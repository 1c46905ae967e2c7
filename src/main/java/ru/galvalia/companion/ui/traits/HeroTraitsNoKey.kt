package ru.galvalia.companion.ui.traits

/** Тип содержимого по умолчанию: всегда null. */
object HeroTraitsNoKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so any item slot may be reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
