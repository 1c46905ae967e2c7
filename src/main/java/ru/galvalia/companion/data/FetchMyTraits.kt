/*
 * Returns the API's traits result as is; errors reach callers.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.MyTraitsDto

internal suspend fun fetchMyTraits(api: GalvaliaApi): MyTraitsDto = api.myTraits()
