package ru.galvalia.companion.data

import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.ChatChannelDto
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.api.RequestPriceBody
import ru.galvalia.companion.data.api.serverError

class PlayerRepository(
    private val authTokens: AuthTokens,
    private val sessionStore: SessionStore,
) {

    /** Назначить цену по заявке; ошибка приводится к серверной через serverError. */
    suspend fun masterSetRequestPrice(projectId: String, requestId: String, price: Int): Result<Unit> = try {
        userApi().masterRequestPrice(projectId, requestId, RequestPriceBody(price))
        Result.success(Unit)
    } catch (e: Exception) {
        // Only this method maps the exception through serverError; the other methods return the
        // raw exception.
        Result.failure(serverError(e))
    }

    /** Отклонить заявку. */
    suspend fun masterReject(projectId: String, requestId: String): Result<Unit> = try {
        userApi().masterRejectRequest(projectId, requestId)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Выйти на этом устройстве; локальная сессия очищается даже при ошибке запроса. */
    suspend fun logout() {
        // The request's failure is swallowed so the cache and local session are always cleared,
        // even offline.
        runCatching { userApi().logout() }
        Graph.cache.clear() // сбрасываем кэш уходящей сессии
        sessionStore.clear()
    }

    /** Завершить сессии на всех устройствах. */
    suspend fun logoutEverywhere(): Result<Unit> = try {
        userApi().logoutEverywhere()
        // Reached only if the server call succeeded; on failure the local session is kept and the
        // exception is returned.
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
            // Paging is passed through unchanged: beforeId null sends no cursor, and limit
            // defaults to 50.
            Result.success(userApi().chatMessages(channel, beforeId = beforeId, limit = limit))
        } catch (e: Exception) {
            Result.failure(e)
        }
}
