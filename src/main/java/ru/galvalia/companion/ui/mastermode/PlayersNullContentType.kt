package ru.galvalia.companion.ui.mastermode

import ru.galvalia.companion.data.api.MasterPlayerDto

/** Тип содержимого по умолчанию для элементов списка игроков — всегда null. */
internal val PlayersNullContentType: (MasterPlayerDto) -> Any? = { null }
