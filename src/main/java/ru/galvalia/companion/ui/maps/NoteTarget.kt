package ru.galvalia.companion.ui.maps

/** A note target: its type, id and display name. */
private data class NoteTarget(val type: String, val id: String, val name: String)
