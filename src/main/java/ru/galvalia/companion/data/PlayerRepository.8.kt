package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.DropResultDto
import ru.galvalia.companion.data.api.OkDto
import ru.galvalia.companion.data.api.PlayerDto
import ru.galvalia.companion.data.api.WearResultDto

// Suspend calls that list players and act on items, groups, storage, giving, dropping and whispers.
class PlayerRepository {
    /**
     * Every method returns the Result built by call rather than the bare DTO, so callers must
     * unwrap it before using the value.
     */
    suspend fun players(): Result<List<PlayerDto>> = call { api -> api.players() }
    /**
     * Unlike the other item calls, durability has no default here, so each caller must pass it
     * explicitly, even as null.
     */
    suspend fun wear(itemId: String, durability: Int?, enchant: String = ""): Result<WearResultDto> =
        call { api -> api.wear(WearRequest(itemId, durability, enchant)) }
    suspend fun takeGroup(itemId: String, qty: Int, durability: Int? = null, enchant: String = ""): Result<OkDto> =
        call { api -> api.takeGroup(TakeGroupRequest(itemId, qty, durability, enchant)) }
    suspend fun putGroup(itemId: String, qty: Int, durability: Int? = null, enchant: String = ""): Result<OkDto> =
        call { api -> api.putGroup(PutGroupRequest(itemId, qty, durability, enchant)) }
    suspend fun takeStorage(
        storageId: String, itemId: String, qty: Int,
        durability: Int? = null, enchant: String = "",
    ): Result<OkDto> = call { api ->
        api.takeStorage(StorageTakeRequest(storageId, itemId, qty, durability, enchant))
    }
    /**
     * Only this call sends a source; when the caller omits it, the request carries "player".
     */
    suspend fun putStorage(
        storageId: String, itemId: String, qty: Int,
        durability: Int? = null, enchant: String = "", source: String = "player",
    ): Result<OkDto> = call { api ->
        api.putStorage(StoragePutRequest(storageId, itemId, qty, durability, enchant, source))
    }
    suspend fun give(
        itemId: String, qty: Int, targetPlayerId: String,
        durability: Int? = null, enchant: String = "",
    ): Result<OkDto> = call { api ->
        api.give(GiveRequest(itemId, qty, targetPlayerId, durability, enchant))
    }
    suspend fun drop(
        itemId: String, qty: Int, note: String = "",
        durability: Int? = null, enchant: String = "",
    ): Result<DropResultDto> = call { api ->
        api.drop(DropRequest(itemId, qty, note, durability, enchant))
    }
    /**
     * Takes the same arguments as drop but builds a DropGroupRequest for the group endpoint.
     */
    suspend fun dropGroup(
        itemId: String, qty: Int, note: String = "",
        durability: Int? = null, enchant: String = "",
    ): Result<DropResultDto> = call { api ->
        api.dropGroup(DropGroupRequest(itemId, qty, note, durability, enchant))
    }
    suspend fun whisper(text: String): Result<OkDto> = call { api -> api.whisper(WhisperRequest(text)) }
}
