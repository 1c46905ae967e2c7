/*
 * Packs the five arguments into a DropBody, durability possibly null, and returns whatever the
 * API's dropGroup call gives for it.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.DropBody
import ru.galvalia.companion.data.api.DropResultDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.dropGroup(
    itemId: String,
    qty: Int,
    note: String,
    durability: Int?,
    enchant: String,
): DropResultDto = dropGroup(DropBody(itemId, qty, note, durability, enchant))
