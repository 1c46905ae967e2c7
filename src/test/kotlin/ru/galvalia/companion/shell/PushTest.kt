/*
 * Feeds data-only Firebase messages straight into GalvaliaMessagingService and reads the posted
 * notifications from Robolectric's NotificationManager shadow. A message becomes a chat
 * notification only when the activity is stopped and the data carries a channel. Messages on the
 * same channel stack into one MessagingStyle notification on the chat notification channel. The
 * last test checks that a new token reaches /push/register only after login.
 */
package ru.galvalia.companion.shell

import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.GalvaliaMessagingService

/** Issue 9 item 4: chat pushes through GalvaliaMessagingService and ChatNotifier; push token registration. */
class PushTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * A fresh service is built and created for every push. Stacking across pushes therefore relies
     * on state outside the service instance.
     */
    private fun service() = Robolectric.buildService(GalvaliaMessagingService::class.java).create().get()

    /**
     * The RemoteMessage is built from a Bundle of string pairs, which is the shape of a data
     * message's payload.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** The app goes to the background: its only activity is stopped. */
    private fun background() = compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

    private fun messages(index: Int = 0) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications[index])!!.messages

    @Test
    fun backgroundPushShowsChatNotificationAndJoinsSameChannel() {
        background()
        push("channel" to "gal-main", "title" to "Общий", "author" to "Бран", "text" to "Привет")
        assertEquals(1, notifications.size)
        assertEquals("chat", notifications[0].channelId)
        // This message uses body instead of text and still becomes the second line, under the new
        // author.
        push("channel" to "gal-main", "title" to "Общий", "author" to "Торин", "body" to "Здравствуй")
        assertEquals(1, notifications.size)
        assertEquals(listOf("Привет", "Здравствуй"), messages().map { it.text.toString() })
        assertEquals("Торин", messages()[1].person!!.name.toString())
        // Another channel gets its own notification.
        push("channel" to "gal-other", "text" to "Другой канал")
        assertEquals(2, notifications.size)
    }

    @Test
    fun notificationKeepsLastEightMessages() {
        background()
        // Ten messages on one channel leave a single notification that holds only m3 to m10, the
        // last eight.
        for (i in 1..10) push("channel" to "gal-main", "author" to "Бран", "text" to "m$i")
        assertEquals(1, notifications.size)
        assertEquals((3..10).map { "m$it" }, messages().map { it.text.toString() })
    }

    @Test
    fun foregroundPushAndPushWithoutChannelShowNothing() {
        // The first push arrives while the activity is resumed, and the second has no channel.
        // Neither may post anything.
        push("channel" to "gal-main", "author" to "Бран", "text" to "Привет")
        background()
        push("author" to "Бран", "text" to "без канала")
        assertTrue(notifications.isEmpty())
    }

    private fun registered() = server.received.count { it.path == "/push/register" }

    @Test
    fun newTokenIsRegisteredOnlyWhileLoggedIn() {
        // Logged out, nothing is sent: the first token the server gets is the one given after login.
        service().onNewToken("token-out")
        login()
        service().onNewToken("token-in")
        // Expecting exactly one registration also shows that the token given while logged out
        // produced no request.
        compose.waitUntil(10_000) { registered() == 1 }
        val body = server.received.first { it.path == "/push/register" }.body.clone().readUtf8()
        assertTrue(body, body.contains("token-in"))
    }
}
