package ru.galvalia.companion.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.galvalia.companion.data.api.ApiFactory
import ru.galvalia.companion.data.api.AuthBody
import ru.galvalia.companion.data.api.CharacterDto
import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.serverError

class PlayerRepository(private val sessionStore: SessionStore) {

    /**
     * SupervisorJob keeps one failed expiry handler from cancelling the scope, so later
     * expirations still get handled.
     */
    private val expiryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Истёкший сеанс обрабатывается в отдельной корутине.
        ApiFactory.setOnExpired { kind -> expiryScope.launch { expireSession(kind) } }
    }

    val session: Flow<SessionData?>
        get() = sessionStore.session

    private suspend fun current(): SessionData =
        sessionStore.session.first() ?: error("Не выполнен вход в аккаунт.")

    private suspend fun charApi(): GalvaliaApi {
        val s = current()
        // A blank token means no character is selected, so this fails before any client is built.
        if (s.characterToken.isBlank()) error("Персонаж не выбран.")
        return ApiFactory.create(s.baseUrl, s.characterToken)
    }

    private suspend fun userApi(): GalvaliaApi {
        val s = current()
        return ApiFactory.create(s.baseUrl, s.userToken)
    }

    // Запрос от имени персонажа; ошибки приводятся к виду serverError().
    private suspend fun <T> call(block: suspend (GalvaliaApi) -> T): Result<T> =
        try {
            // charApi() runs inside the try, so a missing session or character also comes back as
            // a failure.
            Result.success(block(charApi()))
        } catch (e: Exception) {
            Result.failure(e.serverError())
        }

    // ---------- Аккаунт ----------

    suspend fun register(baseUrlRaw: String, username: String, password: String): Result<Unit> {
        val baseUrl = ApiFactory.normalizeBaseUrl(baseUrlRaw)
        return try {
            // No token exists before authentication, so the client is built with an empty one.
            val api = ApiFactory.create(baseUrl, "")
            val dto = api.register(AuthBody(username.trim(), password))
            // The session is saved only after the server returns a token, so a failed attempt
            // leaves the stored session unchanged.
            sessionStore.saveUser(baseUrl, dto.token, dto.username)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e.serverError())
        }
    }

    suspend fun login(baseUrlRaw: String, username: String, password: String): Result<Unit> {
        val baseUrl = ApiFactory.normalizeBaseUrl(baseUrlRaw)
        return try {
            val api = ApiFactory.create(baseUrl, "")
            val dto = api.login(AuthBody(username.trim(), password))
            sessionStore.saveUser(baseUrl, dto.token, dto.username)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e.serverError())
        }
    }

    // ---------- Персонажи ----------

    suspend fun characters(): Result<List<CharacterDto>> {
        return try {
            Result.success(userApi().characters())
        } catch (e: Exception) {
            // The exception is returned as is, not mapped through serverError(), unlike the other
            // calls.
            Result.failure(e)
        }
    }

    suspend fun selectCharacter(character: CharacterDto) {
        sessionStore.saveCharacter(
            character.token,
            character.character_name.ifBlank { "Персонаж" },
        )
    }

    /** Сохраняет профиль мастера по проекту выбранной записи. */
    suspend fun selectMaster(character: CharacterDto) {
        sessionStore.saveMaster(
            character.project_id,
            character.project_name,
            character.character_name.ifBlank { "Мастер" },
        )
    }
}
