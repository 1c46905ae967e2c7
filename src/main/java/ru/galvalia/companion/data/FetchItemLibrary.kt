/*
 * Suspending shorthand that returns GalvaliaApi.itemLibrary's list of LibraryItemDto entries.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.LibraryItemDto

internal suspend fun GalvaliaApi.fetchItemLibrary(): List<LibraryItemDto> = itemLibrary()
