package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.QtyItemBody

/**
 * qty is not range-checked; null durability passes through unchanged.
 */
internal suspend fun putGroup(
    api: GalvaliaApi, itemId: String, qty: Int, durability: Int?, enchant: String,
): OkDto = api.putGroup(QtyItemBody(itemId, qty, durability, enchant))
