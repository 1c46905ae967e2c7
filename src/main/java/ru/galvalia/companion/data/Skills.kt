/*
 * Delegates directly to the API's skills call; adds no arguments or processing.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun skills(api: GalvaliaApi) = api.skills()
