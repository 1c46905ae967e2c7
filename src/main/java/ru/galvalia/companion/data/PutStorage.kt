/*
 * Packs the item fields and source into one body, sends it for the given storage, and returns the
 * reply.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.StoragePutBody

internal suspend fun putStorage(
    api: GalvaliaApi, storageId: String, itemId: String, qty: Int, durability: Int?,
    enchant: String, source: String,
): OkDto = api.putStorage(
    storageId,
    StoragePutBody(itemId, qty, durability, enchant, source),
)
