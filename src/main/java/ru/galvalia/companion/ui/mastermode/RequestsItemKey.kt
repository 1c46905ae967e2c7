package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.RequestDto

/** Ключ элемента списка заявок по его индексу. */
internal class RequestsItemKey(
    private val key: (RequestDto) -> Any,
    private val items: List<RequestDto>
) : (Int) -> Any {
    /**
     * Index must be within items. The key comes from that element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
