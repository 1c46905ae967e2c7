package ru.galvalia.companion

/** Канал чата и его заголовок. */
data class ChatTarget(val channelId: String, val title: String)
