/*
 * Checks account and session handling through the running app: registration and login, logout on
 * one and on all devices, how 401 answers on account and character calls reset the stored session,
 * and cached data shown when a reload fails. Tests drive the UI through the drawer and buttons.
 * They then read the stored session straight from Graph.repository's session flow and the files in
 * the cache's offline directory, and check which POSTs the test server received. Several tests
 * call server.failNext just before the action whose request it should hit, so the earlier loads go
 * through untouched.
 */
package ru.galvalia.companion.data

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.Graph
import java.io.File

/** Issue 4's jobs: account, logout, session expiry and the offline cache, through the app. */
class DataTest : AppTest() {

    /**
     * first() takes the flow's current value and runBlocking waits for it; null means no session
     * is stored.
     */
    private fun session(): SessionData? = runBlocking { Graph.repository.session.first() }

    private fun cacheFiles(): List<File> =
        File(compose.activity.cacheDir, "offline").listFiles()?.toList().orEmpty()

    /** Drawer item [title], scrolled into view first (the drawer is taller than the test screen). */
    private fun drawer(title: String) {
        // The drawer opens from the menu icon in the top bar.
        compose.onNode(hasContentDescription("Меню") and hasClickAction()).performClick()
        waitFor(hasText(title) and hasClickAction())
        compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().performScrollTo().performClick()
        // Waiting for idle lets the chosen section compose before the caller looks for its texts.
        compose.waitForIdle()
    }

    /**
     * onNode asserts a single match, so the text must belong to exactly one clickable node on
     * screen.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** A button of the (scrolling) settings screen. */
    private fun settingsButton(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * The login screen is recognised by its editable server field.
     */
    private fun waitForLoginScreen() = waitFor(hasText("Сервер") and hasSetTextAction())

    /**
     * The path must match exactly, leading slash included, so a request with a query string would
     * not count.
     */
    private fun posted(path: String) = server.received.any { it.method == "POST" && it.path == "/$path" }

    @Test
    fun registerThenLogInAgain() {
        waitForLoginScreen()
        compose.onNode(hasText("Сервер") and hasSetTextAction()).performTextInput(baseUrl.removeSuffix("/"))
        compose.onNode(hasText("Логин") and hasSetTextAction()).performTextInput("novice")
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("pass1")
        button("Регистрация")
        waitForText("Аккаунт: novice")
        assertEquals(baseUrl, session()?.baseUrl) // the typed address gets its trailing slash
        button("Выйти")
        waitForLoginScreen()
        login("novice", "pass1")
        assertEquals("novice", session()?.username)
    }

    @Test
    fun newLoginDropsAStoredMasterSelection() {
        // SessionStore is used directly, without the UI; the three saves run in order inside one
        // runBlocking.
        val store = SessionStore(compose.activity)
        runBlocking {
            store.saveUser(baseUrl, "u-1", "tester")
            store.saveMaster("gal", "Галвалия", "Мастер")
            store.saveUser(baseUrl, "u-2", "novice")
        }
        // Saving a different user after a master pick leaves the stored master project id as an
        // empty string.
        assertEquals("", session()!!.masterProjectId)
    }

    @Test
    fun wrongPasswordShowsServerDetailAndLeavesNoSession() {
        waitForLoginScreen()
        compose.onNode(hasText("Сервер") and hasSetTextAction()).performTextInput(baseUrl)
        compose.onNode(hasText("Логин") and hasSetTextAction()).performTextInput("tester")
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("wrong")
        button("Войти")
        waitForText("Неверный логин или пароль")
        // A refused login stores nothing, and the login form stays on screen.
        assertNull(session())
        compose.onNode(hasText("Сервер") and hasSetTextAction()).assertExists()
    }

    @Test
    fun logoutClearsSessionAndCache() {
        login()
        pickCharacter("Эйра")
        drawer("Бестиарий")
        waitForText("Волк")
        // Waiting up to 5 seconds for the cache to be written first keeps the emptiness check
        // after logout from passing only because nothing was cached yet.
        compose.waitUntil(5_000) { cacheFiles().isNotEmpty() }
        drawer("Настройки")
        settingsButton("Выйти из приложения")
        waitForLoginScreen()
        assertNull(session())
        assertTrue(cacheFiles().isEmpty())
        assertTrue(posted("auth/logout"))
    }

    @Test
    fun logoutEverywhere() {
        login()
        pickCharacter("Эйра")
        drawer("Настройки")
        // The server refuses once: the toast tells so and the session stays.
        server.failNext("auth/logout-all", 503, "Сервер недоступен")
        settingsButton("Выйти со всех устройств")
        // The settings button only opens a confirmation; this button sends the request.
        button("Выйти со всех")
        // Toasts come from coroutines on the main looper, which only a node query would otherwise idle.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.showedToast("Не удалось выйти со всех устройств (нет сети?)")
        }
        // Only the first logout-all request fails, so the session is still stored and the second
        // attempt below goes through.
        assertNotNull(session())
        settingsButton("Выйти со всех устройств")
        button("Выйти со всех")
        waitForLoginScreen()
        assertNull(session())
        assertTrue(posted("auth/logout-all"))
    }

    @Test
    fun characterCallExpiryGoesBackToCharacters() {
        login()
        pickCharacter("Эйра")
        server.failNext("me/bestiary", 401, "Сеанс персонажа истёк")
        drawer("Бестиарий")
        waitForText("Выберите персонажа")
        val s = session()
        assertNotNull(s)
        // A 401 on a character call clears only the character token, to an empty string, and keeps
        // the account's user token.
        assertEquals("", s!!.characterToken)
        assertFalse(s.userToken.isBlank())
    }

    @Test
    fun accountCallExpiryGoesBackToLogin() {
        login()
        pickCharacter("Эйра")
        // A 401 on an account call such as the chat channel list drops the whole session and
        // returns to login.
        server.failNext("chat/channels", 401, "Сеанс истёк, войдите снова")
        drawer("Чат")
        waitForLoginScreen()
        assertNull(session())
    }

    @Test
    fun failedReloadShowsCacheWithOfflineBanner() {
        login()
        pickCharacter("Эйра")
        drawer("Бестиарий")
        waitForText("Волк")
        compose.waitUntil(5_000) { cacheFiles().isNotEmpty() }
        // A new character session builds the screen anew; its first load now fails.
        drawer("Сменить персонажа")
        waitForText("Выберите персонажа")
        // The switch settles before the failure is armed, so the failure is left for the bestiary
        // load of the new character session.
        compose.waitForIdle()
        server.failNext("me/bestiary", 500, "Сервер недоступен")
        pickCharacter("Эйра")
        // Any section's fresh data clears the banner: let the first section (inventory) load first.
        waitForText("Меч")
        drawer("Бестиарий")
        // The failed load falls back to the cached list, with the banner on top of it.
        waitForText("Нет связи с сервером — показаны сохранённые данные")
        waitForText("Волк")
    }
}
