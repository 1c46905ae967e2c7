package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.MasterPlayerDetailDto
import ru.galvalia.companion.data.api.MasterPlayerDto
import ru.galvalia.companion.data.api.NoticeDto
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.serverError

class PlayerRepository(
    private val sessionStore: SessionStore,
) {
    // --- гейм-MD: заметки ---
    suspend fun notices(): Result<List<NoticeDto>> = call { it.notices() }

    suspend fun markNoticesRead(): Result<Unit> = call { it.markNoticesRead() }

    suspend fun backToCharacters() { sessionStore.clearCharacter() }

    // --- master-часть клиентского веба ---
    suspend fun masterRequests(projectId: String): Result<List<RequestDto>> = run {

        try {
            Result.success(userApi().masterRequests(projectId))
        } catch (e: Exception) {
            // Any Exception from userApi() or the request becomes a failed Result instead of being
            // thrown, as in the master calls below.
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
            // The response is ignored. Success means only that the call returned without throwing.
            userApi().masterApproveRequest(projectId, requestId)
            Result.success(Unit)
        } catch (e: Exception) {
            // Unlike the other master calls, the exception goes through serverError before
            // wrapping, so callers get whatever serverError returns instead of the raw exception.
            Result.failure(serverError(e))
        }

    }

}
