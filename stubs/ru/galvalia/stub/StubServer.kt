/*
 * Stand-in for the game's server (not the real one). It lets the app run, be tried and be tested
 * without the game: an okhttp3 MockWebServer on loopback that answers the paths of the app's
 * GalvaliaApi, the asset paths, the two WebSocket streams (ws/me, ws/account) and the update check,
 * from the small world in stubs/world.json. What the app changes is kept in memory for as long as
 * the server runs; no game rules beyond keeping the answers consistent with the data.
 */
package ru.galvalia.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.galvalia.companion.data.api.AuthBody
import ru.galvalia.companion.data.api.AuthResultDto
import ru.galvalia.companion.data.api.CharacterDto
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.api.ChatReadBody
import ru.galvalia.companion.data.api.ChatSendBody
import ru.galvalia.companion.data.api.DeviceRegisterBody
import ru.galvalia.companion.data.api.MasterPlayerDetailDto
import ru.galvalia.companion.data.api.MasterPlayerDto
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.PushPrefsBody
import ru.galvalia.companion.data.api.PushPrefsDto
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.data.api.RequestPriceBody
import ru.galvalia.companion.data.api.StackDto

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** An answer other than 2xx: [code] with `{"detail": message}`. */
internal class Refused(val code: Int, message: String) : Exception(message)

internal fun refuse(code: Int, detail: String): Nothing = throw Refused(code, detail)

/** One request: its method, path segments and body; [on] matches a path pattern ("*" = any segment). */
internal class Call(val method: String, val seg: List<String>, val req: RecordedRequest) {
    var args: List<String> = emptyList()
        private set

    fun on(m: String, pattern: String): Boolean {
        val p = pattern.split('/')
        if (m != method || p.size != seg.size || p.indices.any { p[it] != "*" && p[it] != seg[it] }) return false
        args = p.indices.filter { p[it] == "*" }.map { seg[it] }
        return true
    }

    fun query(name: String): String? = req.requestUrl?.queryParameter(name)

    // The body is read from a copy, so [StubServer.received] still holds it for the tests.
    inline fun <reified T> body(): T = json.decodeFromString(req.body.clone().readUtf8())

    fun bytes(): ByteArray = req.body.clone().readByteArray()
}

internal inline fun <reified T> send(value: T): MockResponse = MockResponse()
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(json.encodeToString(value))

internal fun ok(): MockResponse = send(OkDto(true))

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

class StubServer(world: File = File("stubs/world.json")) {
    companion object {
        /** The data file's account. */
        const val LOGIN = "tester"
        const val PASSWORD = "secret"
    }

    internal val w: World = json.decodeFromString(World.serializer(), world.readText())
    private val server = MockWebServer()
    private val recorded = CopyOnWriteArrayList<RecordedRequest>()

    /** What the app sent, in order (WebSocket upgrades included). */
    val received: List<RecordedRequest> get() = recorded

    private class Failure(val prefix: String, val code: Int, val detail: String)
    private val failures = mutableListOf<Failure>()
    private val userTokens = HashMap<String, String>()      // token → account
    private val characterTokens = HashMap<String, String>() // token → player id
    private val meSockets = CopyOnWriteArrayList<WebSocket>()
    private val accountSockets = ConcurrentHashMap<WebSocket, String>() // socket → account
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private var nextId = (w.messages.maxOfOrNull { it.id } ?: 0L) + 1000L
    private val game = Game(this)

    /** Starts on 127.0.0.1 ([port] 0: a free one); returns the base URL "http://127.0.0.1:<port>/". */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() {
        (meSockets + accountSockets.keys).forEach { it.close(1001, null) }
        meSockets.clear()
        accountSockets.clear()
        server.shutdown()
    }

    /** How many ws/account (chat) sockets are open. */
    val chatSockets: Int get() = accountSockets.size

    /** The next request whose path (without the leading "/") starts with [pathPrefix] gets [code] and [detail]. */
    fun failNext(pathPrefix: String, code: Int, detail: String) {
        synchronized(w) { failures += Failure(pathPrefix.trimStart('/'), code, detail) }
    }

    /** Sends a game event to every ws/me socket; "catalog_synced:<domain>" goes out with its domain. */
    fun sendMeEvent(event: String) {
        val msg = buildJsonObject {
            if (event.startsWith("catalog_synced:")) {
                put("event", "catalog_synced")
                putJsonArray("domains") { add(event.substringAfter(':')) }
            } else put("event", event)
        }.toString()
        meSockets.forEach { it.send(msg) }
    }

    /** Stores a message from [author] (a character's name, or any name) and pushes it on ws/account. */
    fun sendChatMessage(channelId: String, author: String, text: String) {
        synchronized(w) {
            val ch = w.channels.firstOrNull { it.id == channelId } ?: error("no channel $channelId")
            val p = w.players.firstOrNull { it.me.character_name == author && it.project_id == ch.project_id }
            post(ch, p?.account ?: author, p?.id ?: "", author, p?.me?.portrait_hash ?: "", text, "")
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        recorded += request
        val url = request.requestUrl ?: return fail(400, "Неверный адрес")
        val path = url.encodedPath.trimStart('/')
        return synchronized(w) {
            val failure = failures.firstOrNull { path.startsWith(it.prefix) }
            if (failure != null) {
                failures.remove(failure)
                fail(failure.code, failure.detail)
            } else try {
                route(Call(request.method ?: "GET", url.pathSegments, request))
            } catch (e: Refused) {
                fail(e.code, e.message.orEmpty())
            } catch (e: IllegalArgumentException) { // bodies that don't decode
                fail(400, "Неверный запрос: ${e.message}")
            }
        }
    }

    private fun fail(code: Int, detail: String): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(buildJsonObject { put("detail", detail) }.toString())

    private fun token(c: Call): String =
        c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: c.query("token").orEmpty()

    internal fun account(c: Call): Account {
        val name = userTokens[token(c)] ?: refuse(401, "Сеанс истёк, войдите снова")
        return w.accounts.first { it.username == name }
    }

    internal fun player(c: Call): Player {
        val id = characterTokens[token(c)] ?: refuse(401, "Сеанс персонажа истёк")
        return w.players.first { it.id == id }
    }

    internal fun project(id: String): Project = w.projects.firstOrNull { it.id == id } ?: refuse(404, "Нет такого проекта")

    internal fun event(vararg names: String) = names.forEach(::sendMeEvent)

    private fun route(c: Call): MockResponse = when {
        // ── auth ──
        c.on("POST", "auth/login") -> {
            val b = c.body<AuthBody>()
            val a = w.accounts.firstOrNull { it.username == b.username.trim() && it.password == b.password }
                ?: refuse(401, "Неверный логин или пароль")
            send(AuthResultDto(newUserToken(a), a.username))
        }
        c.on("POST", "auth/register") -> {
            val b = c.body<AuthBody>()
            val name = b.username.trim()
            if (name.isEmpty()) refuse(400, "Введите логин")
            if (b.password.length < 4) refuse(400, "Пароль короче 4 знаков")
            if (w.accounts.any { it.username == name }) refuse(409, "Логин уже занят")
            val a = Account(name, b.password)
            w.accounts += a
            send(AuthResultDto(newUserToken(a), a.username))
        }
        c.on("POST", "auth/logout") -> {
            account(c)
            userTokens.remove(token(c))
            ok()
        }
        c.on("POST", "auth/logout-all") -> {
            val a = account(c)
            userTokens.values.removeAll { it == a.username }
            characterTokens.values.removeAll { id -> id in a.players }
            ok()
        }
        c.on("GET", "auth/characters") -> send(characters(account(c)))
        // ── update check ──
        c.on("GET", "app/releases") -> send(w.releases)
        c.seg.size == 3 && c.method == "GET" && c.seg[0] == "app" && c.seg[1] == "releases" -> {
            val r = w.releases.firstOrNull { it.file == c.seg.joinToString("/") } ?: refuse(404, "Нет такого файла")
            // Unlike the game's server, which serves the actual package file for a release, this
            // stub sends only a short text line naming the version under the Android package
            // archive header, so the app can check for and download an update here but cannot
            // install what it gets.
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().writeUtf8("stand-in APK ${r.versionName}\n"))
        }
        // ── assets: PUT stores bytes, GET returns them ──
        c.on("PUT", "me/asset/*") -> { player(c); uploads[c.args[0]] = c.bytes(); ok() }
        c.on("PUT", "chat/asset/*") -> { account(c); uploads[c.args[0]] = c.bytes(); ok() }
        c.on("GET", "me/asset/*") || c.on("GET", "chat/asset/*") -> asset(c.args[0])
        // ── streams ──
        c.on("GET", "ws/me") -> {
            player(c)
            MockResponse().withWebSocketUpgrade(socketListener(meSockets::add) { meSockets.remove(it) })
        }
        c.on("GET", "ws/account") -> {
            val a = account(c)
            MockResponse().withWebSocketUpgrade(socketListener({ accountSockets[it] = a.username }) { accountSockets.remove(it) })
        }
        // ── push ──
        c.on("POST", "push/register") -> {
            val a = account(c)
            val b = c.body<DeviceRegisterBody>()
            if (b.token.isBlank()) refuse(400, "Пустой токен устройства")
            if (b.token !in a.devices) a.devices += b.token
            ok()
        }
        c.on("GET", "push/prefs") -> send(PushPrefsDto(account(c).chat_notifications))
        c.on("PATCH", "push/prefs") -> {
            val a = account(c)
            a.chat_notifications = c.body<PushPrefsBody>().chat_notifications
            send(PushPrefsDto(a.chat_notifications))
        }
        // ── chat ──
        c.seg[0] == "chat" -> chat(c, account(c))
        // ── master ──
        c.seg[0] == "master" && c.seg.size >= 3 -> master(c, c.seg[1])
        // ── the character's own calls ──
        c.seg[0] == "me" -> game.me(c, player(c))
        else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
    }

    private fun newUserToken(a: Account): String =
        "u-${UUID.randomUUID()}".also { userTokens[it] = a.username }

    private fun characters(a: Account): List<CharacterDto> =
        w.players.filter { it.id in a.players }.map { p ->
            val token = characterTokens.entries.firstOrNull { it.value == p.id }?.key
                ?: "c-${UUID.randomUUID()}".also { characterTokens[it] = p.id }
            val pr = project(p.project_id)
            CharacterDto(p.id, pr.id, p.me.character_name, pr.name, token)
        } + a.master_of.map { pid ->
            val pr = project(pid)
            CharacterDto("", pr.id, pr.master_name, pr.name, "", is_master = true)
        }

    private fun socketListener(opened: (WebSocket) -> Unit, gone: (WebSocket) -> Unit) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = opened(webSocket)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            gone(webSocket)
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    /** Uploaded bytes, or a placeholder image of one colour for the data file's hashes. */
    private fun asset(hash: String): MockResponse {
        uploads[hash]?.let { return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it)) }
        val a = w.assets[hash] ?: refuse(404, "Нет такого изображения")
        val img = BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.decode(a.color); fillRect(0, 0, a.width, a.height); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    // ───────────── chat ─────────────

    private fun canSee(a: Account, ch: Channel): Boolean = ch.project_id in a.master_of ||
        if (ch.player_id.isNotBlank()) ch.player_id in a.players
        else w.players.any { it.id in a.players && it.project_id == ch.project_id }

    /** The account's character that speaks in [ch] (the channel's own player in a private channel). */
    private fun speaker(a: Account, ch: Channel): Player? =
        if (ch.player_id.isNotBlank()) w.players.firstOrNull { it.id == ch.player_id && it.id in a.players }
        else w.players.firstOrNull { it.id in a.players && it.project_id == ch.project_id }

    private fun channelDto(a: Account, ch: Channel): ChatChannelDto {
        val own = w.players.firstOrNull { it.id == ch.player_id }
        val title = when {
            ch.kind != "dm" -> ch.title
            ch.project_id in a.master_of -> own?.me?.character_name ?: ch.title
            else -> project(ch.project_id).master_name
        }
        val last = a.read[ch.id] ?: 0L
        val unread = w.messages.count { it.channel == ch.id && it.id > last && it.author_account != a.username }
        return ChatChannelDto(ch.id, ch.kind, title, ch.project_id, (own ?: speaker(a, ch))?.me?.character_name ?: "", unread)
    }

    internal fun unread(a: Account, channelId: String): Int =
        w.messages.count { it.channel == channelId && it.id > (a.read[channelId] ?: 0L) && it.author_account != a.username }

    internal fun post(ch: Channel, account: String, playerId: String, name: String, portrait: String, text: String, image: String): ChatMessageDto {
        val m = ChatMessageDto(nextId++, ch.id, account, playerId, name, portrait, text, image, now())
        w.messages += m
        val raw = JsonObject(json.encodeToJsonElement(m).jsonObject + ("event" to JsonPrimitive("chat_message"))).toString()
        accountSockets.forEach { (socket, user) ->
            val a = w.accounts.firstOrNull { it.username == user }
            if (a != null && canSee(a, ch)) socket.send(raw)
        }
        return m
    }

    private fun chat(c: Call, a: Account): MockResponse {
        fun channel(id: String?): Channel {
            if (id.isNullOrBlank()) refuse(400, "Не указан канал")
            return w.channels.firstOrNull { it.id == id && canSee(a, it) } ?: refuse(404, "Нет такого канала")
        }
        return when {
            c.on("GET", "chat/channels") -> send(w.channels.filter { canSee(a, it) }.map { channelDto(a, it) })
            c.on("GET", "chat/messages") -> {
                val ch = channel(c.query("channel"))
                val before = c.query("before_id")?.toLongOrNull()
                val limit = c.query("limit")?.toIntOrNull() ?: 50
                send(w.messages.filter { it.channel == ch.id && (before == null || it.id < before) }.sortedBy { it.id }.takeLast(limit))
            }
            c.on("POST", "chat/messages") -> {
                val b = c.body<ChatSendBody>()
                val ch = channel(b.channel)
                if (b.text.isBlank() && b.image_hash.isBlank()) refuse(400, "Пустое сообщение")
                val m = if (b.as_master) {
                    if (ch.project_id !in a.master_of) refuse(403, "Вы не мастер этого проекта")
                    post(ch, a.username, "", project(ch.project_id).master_name, "", b.text, b.image_hash)
                } else {
                    val p = speaker(a, ch) ?: refuse(403, "У вас нет персонажа в этом проекте")
                    post(ch, a.username, p.id, p.me.character_name, p.me.portrait_hash, b.text, b.image_hash)
                }
                send(m)
            }
            c.on("POST", "chat/read") -> {
                val b = c.body<ChatReadBody>()
                val ch = channel(b.channel)
                val last = if (b.last_id > 0) b.last_id else w.messages.filter { it.channel == ch.id }.maxOfOrNull { it.id } ?: 0L
                a.read[ch.id] = maxOf(a.read[ch.id] ?: 0L, last)
                ok()
            }
            else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
        }
    }

    // ───────────── master ─────────────

    private fun master(c: Call, pid: String): MockResponse {
        val a = account(c)
        if (pid !in a.master_of) refuse(403, "Вы не мастер этого проекта")
        val pr = project(pid)
        fun request(id: String): RequestDto {
            val r = pr.requests.firstOrNull { it.id == id } ?: refuse(404, "Нет такой заявки")
            if (r.status != "pending") refuse(400, "Заявка уже рассмотрена")
            return r
        }
        return when {
            c.on("GET", "master/*/requests") -> send(pr.requests.sortedByDescending { it.requested_at })
            c.on("POST", "master/*/requests/*/approve") -> { game.resolve(pr, request(c.args[1]), approved = true); ok() }
            c.on("POST", "master/*/requests/*/reject") -> { game.resolve(pr, request(c.args[1]), approved = false); ok() }
            c.on("POST", "master/*/requests/*/price") -> {
                val r = request(c.args[1])
                val price = c.body<RequestPriceBody>().price
                if (price < 0) refuse(400, "Цена не может быть меньше нуля")
                val updated = r.copy(price = price)
                pr.requests[pr.requests.indexOf(r)] = updated
                send(updated)
            }
            c.on("GET", "master/*/group") -> send(pr.group)
            c.on("GET", "master/*/players") -> send(w.players.filter { it.project_id == pid }.map { p ->
                val dm = w.channels.firstOrNull { it.kind == "dm" && it.player_id == p.id }?.id.orEmpty()
                MasterPlayerDto(p.id, p.me.character_name, p.me.portrait_hash, dm, if (dm.isBlank()) 0 else unread(a, dm))
            })
            c.on("GET", "master/*/player/*") -> {
                val p = w.players.firstOrNull { it.id == c.args[1] && it.project_id == pid } ?: refuse(404, "Нет такого игрока")
                send(MasterPlayerDetailDto(p.id, p.me.character_name, p.me.portrait_hash, p.me.characteristics,
                    p.inventory, game.learned(p)))
            }
            else -> refuse(404, "Нет такого пути: ${c.seg.joinToString("/")}")
        }
    }

    internal fun newId(prefix: String): String = "$prefix${nextId++}"

    internal fun item(pr: Project, itemId: String, quantity: Int): StackDto =
        pr.items.firstOrNull { it.item_id == itemId }?.copy(quantity = quantity) ?: refuse(400, "Нет такого предмета: $itemId")
}
