package ru.galvalia.companion.data.net

import kotlinx.coroutines.flow.SharedFlow

/**
 * Live stream of game events from the server, built on [EventSocket]
 * (reconnects on its own). Raw messages are projected into app events by
 * [projectEvents].
 */
object Realtime {
    /**
     * Messages go through projectEvents, so one message may yield several events or none.
     */
    private val socket = EventSocket(
        "game",
        bufferCapacity = 32,
        map = ::projectEvents,
    )

    val events: SharedFlow<String> = socket.events
    fun connect(url: String) = socket.connect(url)
    fun disconnect() = socket.disconnect()
}
