/*
 * Exercises the chat through the app's own screens against the local server from AppTest. It
 * covers unread counts and paging back in a channel, sending text and a picture, live messages
 * over the socket with read marks, the master's private chat, and opening a conversation from a
 * push notification. The helpers log in, pick a character and open the chat section. They then
 * wait on server.received to see which requests the app sent. The waits poll because network work
 * runs on real threads.
 */
package ru.galvalia.companion.chat

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.GalvaliaMessagingService
import ru.galvalia.companion.PendingNav
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Issue 9: channels, conversations, images, live messages, the chat with the master, opening from a notification. */
class ChatTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Same check as waitFor with a fixed 10-second limit. It matches the merged tree, so a
     * clickable row's texts count together.
     */
    private fun waitMerged(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A channel row is a clickable node whose merged text contains the title. Its unread badge
     * text merges into the same node, which is how the assertions below match counts.
     */
    private fun channel(title: String) = hasText(title) and hasClickAction()

    private fun openChatList(title: String) {
        login()
        pickCharacter("Эйра")
        openSection("Чат")
        waitMerged(channel(title))
    }

    private fun openChannel(title: String) {
        openChatList(title)
        compose.onNode(channel(title)).performClick()
    }

    /** Waits until the server has received a request matching [predicate] (the main looper keeps running). */
    private fun waitForRequest(timeoutMs: Long = 10_000, predicate: (okhttp3.mockwebserver.RecordedRequest) -> Boolean) =
        compose.waitUntil(timeoutMs) {
            // Running waitForIdle inside the condition lets pending composition and main-looper
            // work proceed between polls.
            compose.waitForIdle()
            server.received.any(predicate)
        }

    /**
     * Counts POSTs to /chat/read whose body contains the channel id in quotes. clone() reads a
     * copy of the buffer, so later reads still see the body.
     */
    private fun reads(channel: String) = server.received.count {
        it.path == "/chat/read" && it.body.clone().readUtf8().contains("\"$channel\"")
    }

    @Test
    fun channelListWithUnreadOpensConversationAndPagesBack() {
        // Sixty new messages plus the one already in the channel give the 61 the row must show.
        for (i in 1..60) server.sendChatMessage("gal-trade", "Торин", "m$i")
        openChatList("Торговля")
        compose.onNode(channel("Торговля")).assert(hasText("61"))
        compose.onNode(channel("Общий чат")).assert(hasText("1"))
        compose.onNode(channel("Торговля")).performClick()
        waitForText("m60")
        // Only the newest page is loaded; scrolling back to its oldest message loads the earlier ones.
        compose.onNodeWithText("Продам кирку").assertDoesNotExist()
        // Finds the message list: a node that can scroll to an index and has a vertical scroll
        // range.
        val list = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("m11"))
        // Reaching m11 must make the app ask for the page before the oldest loaded id.
        waitForRequest { it.path!!.startsWith("/chat/messages?channel=gal-trade&before_id=") }
        // Retries because performScrollToNode fails until the older page has arrived and the
        // message exists.
        compose.waitUntil(10_000) { runCatching { list.performScrollToNode(hasText("Продам кирку")) }.isSuccess }
    }

    @Test
    fun sendTextAndImage() {
        openChannel("Общий чат")
        waitForText("Кто идёт в пещеру?")
        // A refused send is told once, and does not stay under the messages.
        server.failNext("chat/messages", 429, "Слишком часто")
        compose.onNode(hasSetTextAction()).performTextInput("Рано")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Polls until the refusal has been reported as a toast.
        compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getLatestToast() != null }
        compose.onNodeWithText(ShadowToast.getTextOfLatestToast()).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("Иду!")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Иду!")
        assertTrue(server.received.any { it.path == "/chat/messages" && it.method == "POST" })

        // A 1600×800 picture from the device: sent as a JPEG of at most 1280 px.
        val png = ByteArrayOutputStream().also {
            // A 1600×800 source scaled so its longest side is 1280 keeps the 2:1 ratio, giving the
            // 1280×640 checked below.
            Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pictures/big.png")
        // Robolectric serves these PNG bytes when the app opens the URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        compose.onNodeWithContentDescription("Прикрепить картинку").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // The attach button must start a GET_CONTENT picker. The test answers it with the URI, as
        // if the user had chosen that file.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))

        // Longer limit, since decoding, scaling and encoding come before the upload.
        waitForRequest(20_000) { it.method == "PUT" && it.path!!.startsWith("/chat/asset/") }
        val upload = server.received.first { it.method == "PUT" && it.path!!.startsWith("/chat/asset/") }
        val bytes = upload.body.clone().readByteArray()
        // FF D8 is the JPEG start-of-image marker, so the upload is JPEG even though the source is
        // PNG.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1280, sent.width)
        assertEquals(640, sent.height)
        // The upload path ends with the asset hash, and the message posted afterwards must carry
        // it.
        val hash = upload.path!!.substringAfterLast('/')
        waitForRequest { it.path == "/chat/messages" && it.method == "POST" && it.body.clone().readUtf8().contains(hash) }
        waitFor(hasContentDescription("Картинка"))
    }

    @Test
    fun liveMessageAppearsAndChannelIsMarkedRead() {
        openChannel("Общий чат")
        waitForText("Кто идёт в пещеру?")
        // The account socket must be requested, and the channel marked read once on opening,
        // before the live message is sent.
        waitForRequest { it.path!!.startsWith("/ws/account") }
        waitForRequest { reads("gal-main") >= 1 }
        compose.waitUntil(10_000) { server.chatSockets > 0 } // the socket is registered once the upgrade is answered
        server.sendChatMessage("gal-main", "Торин", "Живое сообщение")
        waitForText("Живое сообщение")
        // A second read mark shows that a message arriving in the open channel marks it read
        // again.
        waitForRequest { reads("gal-main") >= 2 }
        compose.onNodeWithContentDescription("Назад").performClick()
        // The list is read again on return: the general channel has no unread count any more.
        waitMerged(channel("Общий чат") and !hasText("1"))
    }

    @Test
    fun masterSectionShowsThePrivateChat() {
        login()
        pickCharacter("Эйра")
        openSection("Мастер")
        waitForText("Эйра, зайди ко мне после игры")
        // The master's name: the title above the conversation, and the author of the message.
        compose.onAllNodes(hasText("Хранитель")).assertCountEquals(2)
    }

    @Test
    fun masterSectionWithoutMasterChatShowsEmptyText() {
        // This account's character belongs to a project with no master to write to.
        login("friend", "friend")
        pickCharacter("Торин")
        openSection("Мастер")
        waitForText("У этого проекта пока нет мастера для личной переписки.")
    }

    @Test
    fun tappingTheNotificationOpensThatConversation() {
        login()
        pickCharacter("Эйра")
        // The activity goes back to CREATED before the push arrives and is resumed afterwards, as
        // when the user taps the notification from elsewhere.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val data = Bundle().apply {
            putString("channel", "gal-trade")
            putString("title", "Торговля")
            putString("author", "Торин")
            putString("text", "Продам кирку")
        }
        // Feeds the push data straight to the messaging service. single() fails unless exactly one
        // notification was posted.
        Robolectric.buildService(GalvaliaMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent that the notification's PendingIntent would deliver.
        val intent = shadowOf(notification.contentIntent).savedIntent
        // The tap brings the running (single-top) MainActivity forward with the notification's intent.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.onActivity {
            // onNewIntent is called through reflection, in place of the system delivering the
            // intent to the running activity.
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        }
        waitForText("Продам кирку")
        // The conversation's title must be shown along with the message.
        compose.onNodeWithText("Торговля").assertExists()
        // Leaving that conversation drops the pending target and shows the channel list.
        compose.onNodeWithContentDescription("Назад").performClick()
        waitMerged(channel("Общий чат"))
        // The pending chat target must be cleared once the conversation has been used and left.
        assertNull(PendingNav.chatTarget.value)
    }
}
