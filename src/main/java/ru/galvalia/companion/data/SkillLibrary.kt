/*
 * Calls the API's skillLibrary with no arguments and returns its result unchanged.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun skillLibrary(api: GalvaliaApi) = api.skillLibrary()
