/*
 * Turns the stored session into API clients and exposes each server action as a suspend function
 * that returns a Result. Each request first reads the current session snapshot. Account-level
 * actions (sign-in, the character list, master tools, chat and push settings) build a client with
 * the user token. Character-level actions go through call, which also requires a character token
 * and maps failures with serverError. Login and register write the user part of the session,
 * selectCharacter and selectMaster add to it, and logout or the ApiFactory expiry callback remove
 * it, so character calls only work after a character is chosen.
 */
package ru.galvalia.companion.data

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ApiFactory
import ru.galvalia.companion.data.api.AuthBody
import ru.galvalia.companion.data.api.CharacterDto
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.api.ChatReadBody
import ru.galvalia.companion.data.api.ChatSendBody
import ru.galvalia.companion.data.api.CraftJobDto
import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftResultDto
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.CraftTimeDto
import ru.galvalia.companion.data.api.CreatureDto
import ru.galvalia.companion.data.api.DeviceRegisterBody
import ru.galvalia.companion.data.api.DropResultDto
import ru.galvalia.companion.data.api.Expired
import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.GardenDto
import ru.galvalia.companion.data.api.GardenHarvestDto
import ru.galvalia.companion.data.api.LibraryItemDto
import ru.galvalia.companion.data.api.MasterChatDto
import ru.galvalia.companion.data.api.MasterPlayerDetailDto
import ru.galvalia.companion.data.api.MasterPlayerDto
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.api.MerchantDto
import ru.galvalia.companion.data.api.MyTraitsDto
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.api.NoticeDto
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.PendingDto
import ru.galvalia.companion.data.api.PlayerDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.api.PushPrefsBody
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.data.api.RequestPriceBody
import ru.galvalia.companion.data.api.RestoreDto
import ru.galvalia.companion.data.api.RestoreResultDto
import ru.galvalia.companion.data.api.SalvageOptionDto
import ru.galvalia.companion.data.api.SalvageResultDto
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.SkillLearnResultDto
import ru.galvalia.companion.data.api.SkillMemoryDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.data.api.TraitDto
import ru.galvalia.companion.data.api.WearResultDto
import ru.galvalia.companion.data.api.serverError

/**
 * The only state is the injected store and the expiry scope. A new client is built from the
 * session on every request, so a token change in the store applies from the next call on.
 */
class PlayerRepository(internal val sessionStore: SessionStore) {

    /**
     * SupervisorJob keeps one failing expiry handler from cancelling the scope, so later expiry
     * signals are still handled. Dispatchers.IO runs each handler on the IO pool.
     */
    private val expiryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registering here installs the callback as soon as a repository is built. The callback only
     * launches a coroutine, so ApiFactory does not wait while the session is cleared.
     */
    init {
        // Истёкший сеанс обрабатывается в отдельной корутине.
        ApiFactory.setOnExpired { kind -> expiryScope.launch { expireSession(kind) } }
    }

    /**
     * The store's flow is exposed as is, so observers see sign-in, character selection and
     * clearing as they happen.
     */
    val session: Flow<SessionData?>
        get() = sessionStore.session

    /**
     * first() reads only the value current now, not later ones. With no stored session, error()
     * throws IllegalStateException, which the callers' catch blocks turn into a failed Result.
     */
    private suspend fun current(): SessionData =
        sessionStore.session.first() ?: error("Не выполнен вход в аккаунт.")

    private suspend fun charApi(): GalvaliaApi {
        val s = current()
        // A logged-in account with a blank character token fails here before any request is sent,
        // so character-level calls need selectCharacter first.
        if (s.characterToken.isBlank()) error("Персонаж не выбран.")
        return ApiFactory.create(s.baseUrl, s.characterToken)
    }

    private suspend fun userApi(): GalvaliaApi {
        val s = current()
        // The account token is used even while a character is selected, so account actions do not
        // depend on the character state.
        return ApiFactory.create(s.baseUrl, s.userToken)
    }

    // Запрос от имени персонажа; ошибки приводятся к виду serverError().
    private suspend fun <T> call(block: suspend (GalvaliaApi) -> T): Result<T> =
        try {
            // charApi() runs inside the try, so a missing session or character becomes a failed
            // Result rather than an exception at the caller.
            Result.success(block(charApi()))
        } catch (e: Exception) {
            // All character-level methods share this mapping, unlike most account-level methods
            // below, which return the raw exception.
            Result.failure(e.serverError())
        }

    // ---------- Аккаунт ----------

    suspend fun register(baseUrlRaw: String, username: String, password: String): Result<Unit> {
        // The raw address is normalized first, so the same value is used for the request and
        // stored in the session.
        val baseUrl = ApiFactory.normalizeBaseUrl(baseUrlRaw)
        return try {
            // No session exists yet, so the client is built with an empty token. The username is
            // trimmed, but the password is sent exactly as typed.
            val dto = ApiFactory.create(baseUrl, "").register(AuthBody(username.trim(), password))
            // The stored username comes from the server's reply, not from the input. The base URL
            // is saved with the token so later calls reach the same server.
            sessionStore.saveUser(baseUrl, dto.token, dto.username)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e.serverError())
        }
    }

    suspend fun login(baseUrlRaw: String, username: String, password: String): Result<Unit> {
        // Same flow as register; only the endpoint called differs.
        val baseUrl = ApiFactory.normalizeBaseUrl(baseUrlRaw)
        return try {
            val dto = ApiFactory.create(baseUrl, "").login(AuthBody(username.trim(), password))
            sessionStore.saveUser(baseUrl, dto.token, dto.username)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e.serverError())
        }
    }

    // ---------- Персонажи ----------

    suspend fun characters(): Result<List<CharacterDto>> {
        return try {
            // Only the user token is needed, so this works before a character is selected.
            // Failures are passed through without serverError.
            Result.success(userApi().characters())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun selectCharacter(character: CharacterDto) {
        // A blank name is replaced with a fixed default, so this path never stores a blank name.
        // The token is stored as given.
        sessionStore.saveCharacter(
            character.token,
            character.character_name.ifBlank { "Персонаж" },
        )
    }

    /** Сохраняет профиль мастера по проекту выбранной записи. */
    suspend fun selectMaster(character: CharacterDto) {
        // Stores the record's project id and name rather than its token. Master actions then take
        // the project id as an argument and run with the user token.
        sessionStore.saveMaster(
            character.project_id,
            character.project_name,
            character.character_name.ifBlank { "Мастер" },
        )
    }

    /** A 401 answer (see ApiFactory) ends the character or the whole account session. */
    private suspend fun expireSession(kind: Expired) = clearSession(kind)

    // --- гейм-MD: заметки ---
    suspend fun notices(): Result<List<NoticeDto>> = call { it.notices() }

    suspend fun markNoticesRead(): Result<Unit> = call { it.markNoticesRead() }

    /**
     * Delegates to clearCharacter on the store and sends no request to the server.
     */
    suspend fun backToCharacters() { sessionStore.clearCharacter() }

    // --- master-часть клиентского веба ---
    suspend fun masterRequests(projectId: String): Result<List<RequestDto>> = run {

        try {
            // Master lists use the account token plus a project id from the caller. Errors are
            // returned unmapped.
            Result.success(userApi().masterRequests(projectId))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }
    suspend fun masterPlayers(projectId: String): Result<List<MasterPlayerDto>> = run {

        try {
            Result.success(userApi().masterPlayers(projectId))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }
    suspend fun masterPlayerDetail(projectId: String, playerId: String): Result<MasterPlayerDetailDto> = run {

        try {
            // Both ids are forwarded unchecked to the project-scoped detail endpoint.
            Result.success(userApi().masterPlayerDetail(projectId, playerId))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }
    /** Оперативка проекта — группы Stack. */
    suspend fun masterGroup(projectId: String): Result<List<StackDto>> = run {

        try {
            Result.success(userApi().masterGroup(projectId))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }
    /** Ошибка одобрения переводится в серверную ошибку через serverError. */
    suspend fun masterApprove(projectId: String, requestId: String): Result<Unit> = run {

        try {
            // The response value is ignored and only completion matters, so success always carries
            // Unit.
            userApi().masterApproveRequest(projectId, requestId)
            Result.success(Unit)
        } catch (e: Exception) {
            // Uses the top-level serverError(e) form, not the e.serverError() extension used in
            // call.
            Result.failure(serverError(e))
        }

    }

    /** Назначить цену по заявке; ошибка приводится к серверной через serverError. */
    suspend fun masterSetRequestPrice(projectId: String, requestId: String, price: Int): Result<Unit> = try {
        // The price is wrapped in RequestPriceBody as given. No range check is made here, so zero
        // or negative values reach the server.
        userApi().masterRequestPrice(projectId, requestId, RequestPriceBody(price))
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(serverError(e))
    }

    /** Отклонить заявку. */
    suspend fun masterReject(projectId: String, requestId: String): Result<Unit> = try {
        userApi().masterRejectRequest(projectId, requestId)
        Result.success(Unit)
    } catch (e: Exception) {
        // Unlike approve and set price, a rejection failure is returned as the raw exception.
        Result.failure(e)
    }

    /** Выйти на этом устройстве; локальная сессия очищается даже при ошибке запроса. */
    suspend fun logout() {
        // runCatching swallows both a missing session and a failed server call, so the local
        // cleanup below runs in every case.
        runCatching { userApi().logout() }
        // The cache is cleared before the store, so the leaving session's cached data is dropped
        // first.
        Graph.cache.clear() // сбрасываем кэш уходящей сессии
        sessionStore.clear()
    }

    /** Завершить сессии на всех устройствах. */
    suspend fun logoutEverywhere(): Result<Unit> = try {
        // Local state is cleared only after the server accepts. If the request fails, the catch
        // skips both clears and this device stays logged in.
        userApi().logoutEverywhere()
        Graph.cache.clear() // как и при обычном выходе, кэш уходящей сессии сбрасывается
        sessionStore.clear()
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Список каналов чата. */
    suspend fun chatChannels(): Result<List<ChatChannelDto>> = try {
        Result.success(userApi().chatChannels())
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Сообщения канала c курсором. */
    suspend fun chatMessages(channel: String, beforeId: Long? = null, limit: Int = 50): Result<List<ChatMessageDto>> =
        try {
            // beforeId and limit are forwarded by name. A null beforeId is passed on as null, and
            // limit defaults to 50.
            Result.success(userApi().chatMessages(channel, beforeId = beforeId, limit = limit))
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** Зарегистрировать токен устройства на бэке для получения пушей. */
    suspend fun registerPush(token: String): Result<Unit> = try {
        // The token is sent with the user client, so it is registered under the account rather
        // than the selected character.
        userApi().pushRegister(DeviceRegisterBody(token = token))
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Включены ли пуши о сообщениях в чате (push_preferences.chat_notifications). */
    suspend fun chatNotificationsEnabled(): Result<Boolean> = try {
        // Only the chat_notifications flag is taken from the preferences reply.
        Result.success(userApi().pushPrefs().chat_notifications)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Вкл/выкл пуши о сообщениях в чате (push_preferences.chat_notifications). */
    suspend fun setChatNotifications(enabled: Boolean): Result<Boolean> = try {
        // Returns the flag as the server reports it after the update, so the caller can show the
        // stored value instead of the requested one.
        Result.success(userApi().pushSetPrefs(PushPrefsBody(enabled)).chat_notifications)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Чат: отправить сообщение в канал. */
    suspend fun chatSend(
        channel: String,
        text: String = "",
        imageHash: String = "",
        asMaster: Boolean = false
    ): Result<ChatMessageDto> = try {
        // Text and image hash both default to empty, so a text-only or image-only message passes
        // the other as an empty string. asMaster is forwarded as given.
        Result.success(userApi().chatSend(ChatSendBody(channel, text, imageHash, asMaster)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Чат: отметить канал прочитанным (read-marker = last_id). */
    suspend fun markChatRead(channel: String, lastId: Long = 0L, asMaster: Boolean = false) {
        // Returns Unit and does not rethrow request failures, so a lost read marker never
        // interrupts the caller. lastId defaults to 0.
        try {
            userApi().markChatRead(ChatReadBody(channel, lastId, asMaster))
        } catch (e: Exception) {
            // Ошибка отметки прочтения игнорируется.
        }
    }

    /** Чат: загрузить картинку (bytes); ключ — sha256 содержимого, он и возвращается. */
    suspend fun chatUploadImage(bytes: ByteArray): Result<String> = try {
        // SHA-256 yields 32 bytes, and each becomes two lowercase hex digits, giving a
        // 64-character key. A byte of 10 becomes 0a, and a byte of -1 becomes ff because Formatter
        // treats a Byte as unsigned for %x.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // The key is computed locally before the upload, so identical bytes always give the same
        // key. This upload uses the user token, unlike uploadPortrait.
        userApi().chatUploadAsset(sha, bytes.toRequestBody("application/octet-stream".toMediaType()))
        Result.success(sha)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Suspend functions that read and change the player's profile and characteristics,
    // master chat, maps, notes and merchant, and that upload a portrait.
    suspend fun me(): Result<MeDto> = call { api -> api.me() }

    /**
     * Either argument may be null. Both are passed to the endpoint unchanged, and the returned
     * profile is wrapped in the Result.
     */
    suspend fun updateMe(characteristics: Map<String, Int>? = null, portraitHash: String? = null): Result<MeDto> =
        call { api -> api.updateMe(characteristics, portraitHash) }

    /** Запрос на пересмотр характеристик. */
    suspend fun requestCharacteristics(characteristics: Map<String, Int>): Result<Unit> =
        call { api -> requestCharacteristics(api, characteristics) }
            .map { }

    /**
     * Uses the character token, unlike the account-level chat methods above.
     */
    suspend fun masterChat(): Result<MasterChatDto> = call { api -> api.masterChat() }

    /**
     * Загрузить портрет: SHA-256 файла → hash; байты загружаются на сервер под этим hash.
     * Возвращает hash.
     */
    suspend fun uploadPortrait(bytes: ByteArray): Result<String> = try {
        // Same hashing as chatUploadImage, giving a 64-character lowercase hex key.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // charApi() is inside the try, so a missing character gives a failed Result. Here the
        // error is not mapped with serverError.
        charApi().uploadAsset(hash, bytes.toRequestBody("application/octet-stream".toMediaType()))
        Result.success(hash)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * fetchPlayerMaps and fetchPlayerMap receive the client as an argument rather than being
     * called on it.
     */
    suspend fun playerMaps(): Result<List<PlayerMapDto>> = call { api -> fetchPlayerMaps(api) }

    suspend fun playerMap(mapId: String): Result<PlayerMapDto> = call { api -> fetchPlayerMap(api, mapId) }

    // --- Личные заметки --------------------------------------------------------------------------

    suspend fun notes(): Result<List<NoteDto>> = call { api -> api.notes() }

    /**
     * The explicit Unit fixes T for call. tag defaults to empty and isPrivate to false.
     */
    suspend fun saveNote(targetType: String, targetId: String, text: String, tag: String = "", isPrivate: Boolean = false): Result<Unit> =
        call<Unit> { api -> saveNote(api, targetType, targetId, text, tag, isPrivate) }

    /** Скупщик персонажа. */
    suspend fun merchant(characterId: String): Result<MerchantDto> = call { api -> api.merchant(characterId) }

    /**
     * Fetches player data (inventory, groups, storages, skills, shop, traits and crafting)
     * through a shared call helper that wraps each request in a [Result].
     */
    suspend fun inventory(): Result<List<StackDto>> = call { it.inventory() }
    /**
     * Each of these is a one-line forward to the endpoint of the same name, sharing call's session
     * checks and error mapping.
     */
    suspend fun group(): Result<List<StackDto>> = call { it.group() }
    suspend fun storages(): Result<List<StorageDto>> = call { it.storages() }

    suspend fun skills(): Result<List<SkillDto>> = call { it.skills() }
    suspend fun shop(): Result<List<SkillDto>> = call { it.shop() }
    suspend fun skillMemory(): Result<SkillMemoryDto> = call { it.skillMemory() }
    /**
     * The skill id is forwarded unchecked, and the server's reply is returned as the result.
     */
    suspend fun learnSkill(skillId: String): Result<SkillLearnResultDto> =
        call { it.learnSkill(skillId) }
    suspend fun skillLibrary(): Result<List<SkillDto>> = call { it.skillLibrary() }

    suspend fun myTraits(): Result<MyTraitsDto> = call { it.myTraits() }
    suspend fun traitCatalog(): Result<List<TraitDto>> = call { it.traitCatalog() }

    suspend fun craftStations(): Result<List<CraftStationDto>> = call { it.craftStations() }
    suspend fun craftRepairs(): Result<List<CraftStationDto>> = call { it.craftRepairs() }
    suspend fun craftRecipes(): Result<List<CraftRecipeDto>> = call { it.craftRecipes() }

    /**
     * Holds no state of its own. Every method forwards its arguments unchanged to the matching api
     * call, so ids and indexes are never checked here.
     */
    // Each call runs its request through the shared call helper, which wraps the outcome in a Result.
    suspend fun craftJobs(): Result<List<CraftJobDto>> =
        call { api -> api.loadCraftJobs() }

    /**
     * The wrapper names differ from the endpoint names here (loadCraftJobs, loadCraftTime,
     * startCraft), which matters when tracing a call into the API.
     */
    suspend fun craftTime(): Result<CraftTimeDto> = call { api -> api.loadCraftTime() }

    suspend fun craftStart(recipeId: String): Result<CraftResultDto> =
        call { api -> api.startCraft(recipeId) }

    suspend fun salvageOptions(stationId: String): Result<List<SalvageOptionDto>> =
        call { api -> salvageOptions(api, stationId) }

    suspend fun salvage(stationId: String, itemId: String): Result<SalvageResultDto> =
        call { api -> salvage(api, stationId, itemId) }

    suspend fun garden(stationId: String): Result<GardenDto> = call { api -> api.fetchGarden(stationId) }
    /**
     * index is forwarded as given, with no bounds check against the garden's slots.
     */
    suspend fun gardenPlant(stationId: String, index: Int, seedId: String): Result<PendingDto> =
        call { api -> api.plantGarden(stationId, index, seedId) }
    suspend fun restore(stationId: String): Result<RestoreDto> = call { api -> restore(api, stationId) }
    suspend fun restoreWork(stationId: String): Result<RestoreResultDto> = call { api -> restoreWork(api, stationId) }

    /**
     * As with planting, the slot index is passed through unchecked.
     */
    suspend fun gardenHarvest(stationId: String, index: Int): Result<GardenHarvestDto> =
        call { api -> api.harvestGarden(stationId, index) }

    suspend fun itemLibrary(): Result<List<LibraryItemDto>> = call { api -> api.itemLibrary() }

    suspend fun bestiary(): Result<List<CreatureDto>> = call { api -> api.bestiary() }

    // Suspend calls that list players and act on items, groups, storage, giving, dropping and whispers.
    suspend fun players(): Result<List<PlayerDto>> = call { api -> api.players() }
    /**
     * durability has no default, so callers must pass a value or null explicitly. enchant defaults
     * to empty.
     */
    suspend fun wear(itemId: String, durability: Int?, enchant: String = ""): Result<WearResultDto> =
        call { api -> api.wear(itemId, durability, enchant) }
    suspend fun takeGroup(itemId: String, qty: Int, durability: Int? = null, enchant: String = ""): Result<OkDto> =
        call { api -> api.takeGroup(itemId, qty, durability, enchant) }
    /**
     * putGroup and putStorage call helpers that take the client as a parameter, while takeGroup
     * and takeStorage call the client directly.
     */
    suspend fun putGroup(itemId: String, qty: Int, durability: Int? = null, enchant: String = ""): Result<OkDto> =
        call { api -> putGroup(api, itemId, qty, durability, enchant) }
    suspend fun takeStorage(
        storageId: String, itemId: String, qty: Int,
        durability: Int? = null, enchant: String = "",
    ): Result<OkDto> = call { api ->
        api.takeStorage(storageId, itemId, qty, durability, enchant)
    }
    /**
     * source defaults to player and is forwarded with the other arguments.
     */
    suspend fun putStorage(
        storageId: String, itemId: String, qty: Int,
        durability: Int? = null, enchant: String = "", source: String = "player",
    ): Result<OkDto> = call { api ->
        putStorage(api, storageId, itemId, qty, durability, enchant, source)
    }
    /**
     * The target player id and quantity are forwarded unchecked, and the server's OkDto is
     * returned.
     */
    suspend fun give(
        itemId: String, qty: Int, targetPlayerId: String,
        durability: Int? = null, enchant: String = "",
    ): Result<OkDto> = call { api ->
        api.giveItem(itemId, qty, targetPlayerId, durability, enchant)
    }
    suspend fun drop(
        itemId: String, qty: Int, note: String = "",
        durability: Int? = null, enchant: String = "",
    ): Result<DropResultDto> = call { api ->
        api.drop(itemId, qty, note, durability, enchant)
    }
    /**
     * Takes the same arguments as drop but builds a DropBody for the group endpoint.
     */
    suspend fun dropGroup(
        itemId: String, qty: Int, note: String = "",
        durability: Int? = null, enchant: String = "",
    ): Result<DropResultDto> = call { api ->
        api.dropGroup(itemId, qty, note, durability, enchant)
    }
    /**
     * Runs with the character token, like the item actions above.
     */
    suspend fun whisper(text: String): Result<OkDto> = call { api -> api.whisper(text) }
}
