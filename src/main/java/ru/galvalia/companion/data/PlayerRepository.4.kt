package ru.galvalia.companion.data

import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.galvalia.companion.data.api.ChatMessageDto
import ru.galvalia.companion.data.api.ChatReadBody
import ru.galvalia.companion.data.api.ChatSendBody
import ru.galvalia.companion.data.api.DeviceRegisterBody
import ru.galvalia.companion.data.api.PushPrefsBody

/**
 * Calls wrap exceptions in Result instead of throwing to the caller.
 */
class PlayerRepository {

    /** Зарегистрировать токен устройства на бэке для получения пушей. */
    suspend fun registerPush(token: String): Result<Unit> = try {
        userApi().pushRegister(DeviceRegisterBody(token = token))
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Включены ли пуши о сообщениях в чате (push_preferences.chat_notifications). */
    suspend fun chatNotificationsEnabled(): Result<Boolean> = try {
        Result.success(userApi().pushPrefs().chat_notifications)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Вкл/выкл пуши о сообщениях в чате (push_preferences.chat_notifications). */
    suspend fun setChatNotifications(enabled: Boolean): Result<Boolean> = try {
        // Returns the flag from the server's response, not the value that was passed in.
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
        Result.success(userApi().chatSend(ChatSendBody(channel, text, imageHash, asMaster)))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Чат: отметить канал прочитанным (read-marker = last_id). */
    suspend fun markChatRead(channel: String, lastId: Long = 0L, asMaster: Boolean = false) {
        // Failures are swallowed, so the caller cannot tell whether the read marker was stored.
        try {
            userApi().markChatRead(ChatReadBody(channel, lastId, asMaster))
        } catch (e: Exception) {
            // Ошибка отметки прочтения игнорируется.
        }
    }

    /** Чат: загрузить картинку (bytes); ключ — sha256 содержимого, он и возвращается. */
    suspend fun chatUploadImage(bytes: ByteArray): Result<String> = try {
        // Key is the SHA-256 digest as lowercase hex: 32 bytes become 64 characters. Identical
        // bytes always give the same key.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        userApi().chatUploadAsset(sha, bytes.toRequestBody("application/octet-stream".toMediaType()))
        // The key is returned only after the upload call returns without throwing. Any failure
        // yields Result.failure instead.
        Result.success(sha)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
