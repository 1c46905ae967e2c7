/*
 * Returns the API's merchant result for a character id, adding no handling.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.MerchantDto

internal suspend fun fetchMerchant(api: GalvaliaApi, characterId: String): MerchantDto =
    api.merchant(characterId)
