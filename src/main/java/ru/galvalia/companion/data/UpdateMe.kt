/*
 * Wraps the nullable characteristics map and portrait hash in a MeUpdateBody and returns the MeDto
 * from the API's updateMe.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.api.MeUpdateBody

suspend fun GalvaliaApi.updateMe(
    characteristics: Map<String, Int>?,
    portraitHash: String?,
): MeDto = updateMe(MeUpdateBody(characteristics, portraitHash))
