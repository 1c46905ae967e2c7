package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.NoteBody

/** Saves a note on the given target; the server's reply is discarded. */
internal suspend fun saveNote(
    api: GalvaliaApi,
    targetType: String,
    targetId: String,
    text: String,
    tag: String,
    isPrivate: Boolean,
) {
    // Four String arguments go by position, so swapping them still compiles; keep NoteBody's
    // order.
    api.saveNote(NoteBody(targetType, targetId, text, tag, isPrivate))
}
