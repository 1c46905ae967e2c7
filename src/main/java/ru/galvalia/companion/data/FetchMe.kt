/*
 * Suspending shorthand that returns the MeDto from GalvaliaApi.me.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.MeDto

internal suspend fun GalvaliaApi.fetchMe(): MeDto = me()
