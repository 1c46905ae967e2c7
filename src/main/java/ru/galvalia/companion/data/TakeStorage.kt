/*
 * Packs the item id, quantity, optional durability and enchant into a QtyItemBody and passes it
 * with the storage id to the API's takeStorage.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.QtyItemBody

suspend fun GalvaliaApi.takeStorage(
    storageId: String,
    itemId: String,
    qty: Int,
    durability: Int?,
    enchant: String,
): OkDto =
    takeStorage(storageId, QtyItemBody(itemId, qty, durability, enchant))
