package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.RequestDto

/** Тип содержимого по умолчанию для элементов списка заявок — всегда null. */
internal val RequestsNullContentType: (RequestDto) -> Any? = { null }
