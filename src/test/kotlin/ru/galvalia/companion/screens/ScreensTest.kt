/*
 * Checks the player's notices, bestiary and character sheet screens end to end. Each test logs in,
 * picks a character and opens a section from the drawer, then checks what the app shows and what
 * it sent to the test server. Toasts are awaited by idling the main looper. A removal is awaited
 * by polling until no node holds the text. server.w exposes the server's stored data, so the tests
 * can confirm that the app's writes landed.
 */
package ru.galvalia.companion.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest

/** Issue 8, items 3 and 4: notices, bestiary and the character sheet. */
class ScreensTest : AppTest() {

    private fun click(text: String, scroll: Boolean = false) {
        // Waits first because the node may not be composed yet. The scroll brings a row below a
        // scrolling column's visible part into view.
        waitFor(hasText(text) and hasClickAction())
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    /**
     * Polls until no node anywhere has the text, which shows that a filter removed an item.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun toast(text: String) {
        // Toasts come from coroutines on the main looper, which only a node query would otherwise idle.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.showedToast(text)
        }
    }

    /**
     * Matches the path exactly, so a request sent with a query string would not be counted.
     */
    private fun sent(method: String, path: String) =
        server.received.filter { it.method == method && it.path == path }

    private fun openAs(section: String) {
        login()
        pickCharacter("Эйра")
        openSection(section)
    }

    @Test
    fun noticesAreListedAndMarkedRead() {
        openAs("События")
        waitForText("Мастер выдал: Зелье лечения ×2")
        waitForText("Торин оставил заметку: Деревня")
        waitForText("2026-12-11 09:30")
        // Marking the notices read is sent after they are shown, so each poll idles Compose until
        // the POST arrives. Afterwards every notice stored for p1 must be read.
        compose.waitUntil(10_000) { compose.waitForIdle(); sent("POST", "/me/notices/read").isNotEmpty() }
        assertTrue(server.w.players.first { it.id == "p1" }.notices.all { it.read })
    }

    @Test
    fun bestiaryListsCreaturesSearchesAndOpensDetails() {
        // The first bestiary load fails with 500, so the error text and a retry button appear
        // before any creature.
        server.failNext("me/bestiary", 500, "Бестиарий недоступен")
        openAs("Бестиарий")
        waitForText("Бестиарий недоступен")
        click("Повторить")
        waitForText("Волк")
        waitForText("Тролль")
        waitForText("Опасность: Высокая")
        val field = hasSetTextAction()
        // A name fragment keeps only the matching creature.
        compose.onNode(field).performTextInput("тро")
        gone("Волк")
        waitForText("Тролль")
        compose.onNode(field).performTextClearance()
        // This query is in neither creature's name, yet Волк stays, so the search looks beyond the
        // name.
        compose.onNode(field).performTextInput("зверь")
        gone("Тролль")
        click("Волк")
        waitForText("Ходит стаями.")
        // An attack row joins its name, hit bonus, damage dice, damage type and a last value with
        // middle dots.
        waitForText("Укус · попадание +4 · 2к4 · колющий · 1")
        waitForText("огонь: уязвим")
        waitForText("Чутьё: +4")
        waitForText("Клык")
        // performTextInput appends to the current query. The combined filter matches nothing, and
        // the empty-result message appears.
        compose.onNode(field).performTextInput("дракон")
        waitForText("Ничего не найдено.")
    }

    @Test
    fun characteristicsAreClampedAndSentToTheMaster() {
        openAs("Персонаж")
        waitForText("Раса: Эльфийка")
        waitForText("Игрок: Анна")
        waitForText("Ловкость")
        // Sending stays disabled until a value differs from the sheet.
        compose.onNode(hasText("Отправить мастеру") and hasClickAction()).assertIsNotEnabled()
        // Rows follow the sheet's order: Сила, Ловкость, Интеллект.
        repeat(12) { compose.onAllNodes(hasText("−") and hasClickAction())[0].performScrollTo().performClick() }
        // The twelve presses above push the first row down to its floor of 1. One plus on the
        // second row gives 15, and the body later shows the third row unchanged at 12.
        compose.onAllNodes(hasText("+") and hasClickAction())[1].performScrollTo().performClick()
        waitForText("1")
        waitForText("15")
        compose.onNode(hasText("Отправить мастеру") and hasClickAction()).assertIsEnabled()
        click("Отправить мастеру", scroll = true)
        toast("Запрос отправлен мастеру")
        waitForText("Заявка у мастера: ждёт решения")
        compose.onNode(hasText("Отправить мастеру") and hasClickAction()).assertIsNotEnabled() // no second request
        // single() also proves that exactly one request was posted.
        val body = sent("POST", "/me/characteristics/request").single().body.clone().readUtf8()
        assertTrue(body, "\"Сила\":1" in body && "\"Ловкость\":15" in body && "\"Интеллект\":12" in body)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun newPortraitIsDownscaledUploadedAndSaved() {
        // A 1024×768 PNG is encoded up front. The content resolver returns it for the uri, and the
        // picker's result hands that uri back to the screen.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://pictures/eira.png")
        openAs("Персонаж")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        click("Сменить портрет", scroll = true)
        val activity = shadowOf(compose.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The result is delivered on the UI thread, where the screen's result launcher receives
        // it.
        compose.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        toast("Портрет обновлён")
        val upload = server.received.single { it.method == "PUT" && it.path!!.startsWith("/me/asset/") }
        // The upload's last path segment is the hash. The app then sends it in PATCH /me, and the
        // server stores it as the portrait.
        val hash = upload.path!!.substringAfterLast('/')
        val uploaded = upload.body.clone().readByteArray()
        val picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size)
        // This 1024×768 source arrives halved to 512×384, keeping its aspect ratio.
        assertEquals(512 to 384, picture.width to picture.height)
        assertTrue(sent("PATCH", "/me").single().body.clone().readUtf8().contains(hash))
        assertEquals(hash, server.w.players.first { it.id == "p1" }.me.portrait_hash)
    }
}
