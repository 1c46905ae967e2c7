package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.RequestDto

/** Тип содержимого элемента списка заявок по его индексу. */
internal class RequestsItemContentType(
    private val contentType: (RequestDto) -> Any?,
    private val items: List<RequestDto>
) : (Int) -> Any? {
    /**
     * Returns contentType's result for that element, including null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
