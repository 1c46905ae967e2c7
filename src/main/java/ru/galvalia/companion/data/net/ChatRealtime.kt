package ru.galvalia.companion.data.net

import kotlinx.coroutines.flow.SharedFlow

/**
 * Live stream of chat events from the server, built on [EventSocket]
 * (reconnects on its own). Each raw server message is passed on unchanged as
 * one event.
 */
object ChatRealtime {
    /**
     * One event per raw message; with no replay, anything sent while nobody collects is lost.
     */
    private val socket = EventSocket("chat", bufferCapacity = 64) { listOf(it) }

    val events: SharedFlow<String> = socket.events
    fun connect(url: String) = socket.connect(url)
    fun disconnect() = socket.disconnect()
}
