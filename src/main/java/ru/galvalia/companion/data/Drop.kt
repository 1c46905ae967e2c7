/*
 * Packs the five drop arguments into a DropBody, durability possibly null, and returns the result
 * of the API's own drop call.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.DropBody
import ru.galvalia.companion.data.api.DropResultDto
import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.drop(
    itemId: String,
    qty: Int,
    note: String,
    durability: Int?,
    enchant: String,
): DropResultDto = drop(DropBody(itemId, qty, note, durability, enchant))
