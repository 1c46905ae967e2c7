/*
 * Forwards to the API's skillMemory and returns whatever it returns, unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun skillMemory(api: GalvaliaApi) = api.skillMemory()
