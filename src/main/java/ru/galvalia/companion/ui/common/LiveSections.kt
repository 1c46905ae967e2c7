package ru.galvalia.companion.ui.common

/**
 * Переключает видимость сразу для всех переданных секций экрана.
 */
class LiveSections(private vararg val sections: LiveSection<*>) {
    /**
     * Calls go to the sections in the order they were passed.
     */
    fun onVisible() = sections.forEach { it.onVisible() }
    fun onHidden() = sections.forEach { it.onHidden() }
}
