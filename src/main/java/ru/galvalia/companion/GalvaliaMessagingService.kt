package ru.galvalia.companion

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galvalia.companion.data.net.ServerAuth

/**
 * FCM: точка входа для push-сообщений.
 *
 * - onNewToken: токен обновился. Заливаем свежий токен на сервер.
 *   Делаем только когда есть активная серверная сессия.
 * - onMessageReceived: пришло push-сообщение о новом сообщении в чате.
 *   Если приложение на переднем плане — игнорируем. В фоне —
 *   показываем системное уведомление через ChatNotifier.
 */
class GalvaliaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Если сессия живая — сразу регистрируемся на сервере.
        if (ServerAuth.userToken.isNotBlank()) {
            // Registration runs on IO, off the callback thread.
            CoroutineScope(Dispatchers.IO).launch {
                Graph.repository.registerPush(token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Сообщения без канала не показываем
        val data = message.data
        val channelId = data["channel"] ?: return
        // Checked after the channel, so a foreground app drops even valid messages without any
        // notification.
        if (AppForeground.isForeground()) return

        val title = data["title"] ?: "Чат"
        val fromUser = data["author"] ?: ""
        // "text" wins over "body"; if both are missing the body is empty.
        val body = data["text"] ?: data["body"] ?: ""
        ChatNotifier.show(this, channelId, title, fromUser, body)
    }
}
