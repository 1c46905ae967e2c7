package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.MasterPlayerDto

/** Тип содержимого элемента списка игроков по его индексу. */
internal class PlayersItemContentType(
    private val contentType: (MasterPlayerDto) -> Any?,
    private val items: List<MasterPlayerDto>
) : (Int) -> Any? {
    /**
     * Index must be valid for items. A null type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
