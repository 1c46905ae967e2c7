package ru.galvalia.companion.data.net

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import ru.galvalia.companion.data.OfflineState

/**
 * One self-healing server→phone push stream. Owns exactly one WebSocket:
 * [connect] gives it a URL, [disconnect] tears it down.
 *
 * Besides OkHttp's own 20 s ping: on failure or an unexpected close it
 * reconnects to the SAME url after [RECONNECT_DELAY_MS]. Lost links are
 * reported to [OfflineState.linkLost], a successful open to
 * [OfflineState.linkRestored].
 */
class EventSocket(
    /** Name under which this stream is reported to [OfflineState]. */
    private val name: String,
    bufferCapacity: Int,
    /** Turns a raw server message into zero or more app events. */
    private val map: (String) -> List<String>,
) {
    /**
     * tryEmit never suspends, so events beyond a full buffer are dropped. With no replay, none
     * reach collectors that subscribe later.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = bufferCapacity)

    /** Server event names projected into the app vocabulary ([map]). */
    val events: SharedFlow<String> = _events

    /**
     * A missed pong fails the socket, which goes through onFailure and so reconnects.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob: one failed reconnect coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read by OkHttp listener threads without the lock.
     */
    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var wantConnected = false

    @Volatile
    private var currentUrl = ""

    /** Open (or re-point) the stream at [url]. Blank closes. */
    @Synchronized
    fun connect(url: String) {
        if (url.isBlank()) {
            disconnect()
            return
        }
        // Also true while a failed socket waits to reconnect, because socket is not cleared on
        // failure. A repeat call therefore opens no second socket.
        if (url == currentUrl && socket != null) return
        disconnect()
        currentUrl = url
        wantConnected = true
        open()
    }

    /** Stop and stay stopped (until the next [connect]). */
    @Synchronized
    fun disconnect() {
        wantConnected = false
        currentUrl = ""
        socket?.close(1000, null)
        socket = null
        // Intentionally down: not reported as a lost link.
        OfflineState.linkRestored(name)
    }

    private fun open() {
        // Callbacks compare their socket with the current one to ignore a socket that has since
        // been replaced.
        val url = currentUrl
        if (!wantConnected || url.isBlank()) return
        socket = client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Connected: clear the lost-link state.
                    OfflineState.linkRestored(name)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    map(text).forEach(_events::tryEmit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (!isCurrent(webSocket)) return
                    if (wantConnected) OfflineState.linkLost(name)
                    reconnectSoon(webSocket)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (wantConnected && isCurrent(webSocket)) {
                        OfflineState.linkLost(name)
                        reconnectSoon(webSocket)
                    }
                }
            },
        )
    }

    /**
     * Fixed 3 s delay with no backoff. Each failed attempt schedules the next while the failed
     * socket is still the current one.
     */
    private fun reconnectSoon(failed: WebSocket) {
        scope.launch {
            delay(RECONNECT_DELAY_MS)
            // Same monitor as the @Synchronized connect and disconnect, so open cannot interleave
            // with them.
            synchronized(this@EventSocket) {
                // Not replaced or closed since?
                if (wantConnected && socket === failed) open()
            }
        }
    }

    // Under the lock: open() assigns the socket only after OkHttp may already call back.
    private fun isCurrent(webSocket: WebSocket) = synchronized(this) { socket === webSocket }

    private companion object {
        const val RECONNECT_DELAY_MS = 3_000L
    }
}
