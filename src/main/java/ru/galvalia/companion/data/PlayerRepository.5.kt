package ru.galvalia.companion.data

import java.security.MessageDigest

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.galvalia.companion.data.api.CharacteristicsRequestDto
import ru.galvalia.companion.data.api.MasterChatDto
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.api.MerchantDto
import ru.galvalia.companion.data.api.NoteDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.api.UpdateMeDto

// Suspend functions that read and change the player's profile and characteristics,
// master chat, maps, notes and merchant, and that upload a portrait. They rely on
// members declared elsewhere in the class:
//   private suspend fun charApi(): GalvaliaApi
//   private suspend fun <T> call(block: suspend (GalvaliaApi) -> T): Result<T>
class PlayerRepository {

    suspend fun me(): Result<MeDto> = call { api -> api.me() }

    suspend fun updateMe(characteristics: Map<String, Int>? = null, portraitHash: String? = null): Result<MeDto> =
        call { api -> api.updateMe(UpdateMeDto(characteristics = characteristics, portraitHash = portraitHash)) }

    /** Запрос на пересмотр характеристик. */
    suspend fun requestCharacteristics(characteristics: Map<String, Int>): Result<Unit> =
        call { api -> api.requestCharacteristics(CharacteristicsRequestDto(characteristics)) }
            .map { }

    suspend fun masterChat(): Result<MasterChatDto> = call { api -> api.masterChat() }

    /**
     * Загрузить портрет: SHA-256 файла → hash; байты загружаются на сервер под этим hash.
     * Возвращает hash.
     */
    suspend fun uploadPortrait(bytes: ByteArray): Result<String> = try {
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // hash. Negative bytes still format as two digits, for example -1 as "ff". Identical bytes
        // always produce the same hash.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        // This goes through charApi() directly instead of call, so failures are caught below. The
        // hash is returned only if the upload did not throw.
        charApi().uploadAsset(hash, bytes.toRequestBody("application/octet-stream".toMediaType()))
        Result.success(hash)
    } catch (e: Exception) {
        // Errors from hashing or uploading come back as a failed Result, the same shape as the
        // other methods, instead of being thrown.
        Result.failure(e)
    }

    suspend fun playerMaps(): Result<List<PlayerMapDto>> = call { api -> api.maps() }

    suspend fun playerMap(mapId: String): Result<PlayerMapDto> = call { api -> api.map(mapId) }

    // --- Личные заметки --------------------------------------------------------------------------

    suspend fun notes(): Result<List<NoteDto>> = call { api -> api.notes() }

    /**
     * The explicit Unit type argument makes the result Result<Unit>.
     */
    suspend fun saveNote(targetType: String, targetId: String, text: String, tag: String = "", flag: Boolean = false): Result<Unit> =
        call<Unit> { api -> api.saveNote(NoteDto(targetType, targetId, text, tag, flag)) }

    /** Скупщик персонажа. */
    suspend fun merchant(characterId: String): Result<MerchantDto> = call { api -> api.merchant(characterId) }
}
