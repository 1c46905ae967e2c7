/*
 * Packs the item id, quantity, optional durability and enchant into a QtyItemBody, and the inner
 * call reaches the API member rather than this extension.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.QtyItemBody

suspend fun GalvaliaApi.takeGroup(
    itemId: String,
    qty: Int,
    durability: Int?,
    enchant: String,
): OkDto =
    takeGroup(QtyItemBody(itemId, qty, durability, enchant))
