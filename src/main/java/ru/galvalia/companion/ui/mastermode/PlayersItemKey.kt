package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.MasterPlayerDto

/** Ключ элемента списка игроков по его индексу. */
internal class PlayersItemKey(
    private val key: (MasterPlayerDto) -> Any,
    private val items: List<MasterPlayerDto>
) : (Int) -> Any {
    /**
     * Index must be within items. The key comes from that element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
