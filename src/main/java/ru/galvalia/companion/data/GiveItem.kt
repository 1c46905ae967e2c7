package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.GiveBody
import ru.galvalia.companion.data.api.OkDto

/**
 * Null durability is passed on as is. The arguments must follow GiveBody's constructor
 * order.
 */
internal suspend fun GalvaliaApi.giveItem(
    itemId: String,
    qty: Int,
    targetPlayerId: String,
    durability: Int?,
    enchant: String,
): OkDto = give(GiveBody(itemId, qty, targetPlayerId, durability, enchant))
