/*
 * Returns the API's note list as is, unfiltered and uncached.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.NoteDto

internal suspend fun fetchNotes(api: GalvaliaApi): List<NoteDto> = api.notes()
