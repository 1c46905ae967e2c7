/*
 * Exercises the app shell: first login and character pick, the drawer's sections, and realtime
 * game events reloading the inventory. It also covers socket reconnects, image caching, and the
 * settings screen's push and update switches. Settings work and toasts run in coroutines on the
 * main looper, so most waits go through until, which idles that looper on each poll. Request
 * counts come from the test server's log with query strings stripped. Several tests read or change
 * the singletons ServerAuth, Realtime, AppSettings and Graph directly to check state that the UI
 * does not show.
 */
package ru.galvalia.companion.shell

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.GalvaliaApp
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.AppSettings
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.main.Section
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Issue 5: login → characters → main screen, the drawer, live refresh, settings and updates. */
class ShellTest : AppTest() {

    /**
     * The query string is cut off before comparing, so a call with parameters still counts under
     * its bare path.
     */
    private fun requests(path: String) = server.received.count { it.path?.substringBefore('?') == "/$path" }

    /** Settings' switches in screen order: image cache, chat notifications, beta channel. */
    private fun toggle(index: Int) =
        compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /** [scroll]: the settings column scrolls; the update dialog's buttons don't. */
    private fun click(text: String, scroll: Boolean = true) {
        waitFor(hasText(text) and hasClickAction())
        // onNode fails if more than one clickable node has the text, so the label must be unique
        // on screen.
        compose.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Waits, running the main looper, where the settings' coroutines and toasts run. */
    private fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForToast(text: String) = until { ShadowToast.showedToast(text) }

    /** The activities started since the last call (MainActivity's permission request among them). */
    private fun startedActivities(): List<Intent> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // nextStartedActivity pops one intent per call and returns null when none is left, which
        // ends the sequence. Intents read here are gone for the next call.
        return generateSequence { shadowOf(app).nextStartedActivity }.toList()
    }

    @Test
    fun firstStartLogsInPicksCharacterAndShowsMainScreen() {
        compose.onNodeWithText("Регистрация").assertExists()
        login()
        waitForText("Бран")
        pickCharacter("Эйра")
        // Login stores the server address and a non-blank character token in ServerAuth.
        assertEquals(baseUrl, ServerAuth.baseUrl)
        assertTrue(ServerAuth.characterToken.isNotBlank())
        compose.onNode(hasContentDescription("Меню")).performClick()
        waitForText("Эйра")
        waitForText("Сменить персонажа")
    }

    @Test
    fun drawerOpensEverySectionAndSwitchesCharacter() {
        login()
        pickCharacter("Эйра")
        // Iterates over every Section entry, so each section must show its title in the top bar
        // within 5 s.
        for (section in Section.entries) {
            openSection(section.title)
            // The top bar title is the only node with the title that is not a drawer item.
            compose.waitUntil(5_000) {
                compose.onAllNodes(hasText(section.title) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty()
            }
        }
        // The settings text is expected here, so the last Section entry opens the settings screen.
        waitForText("Кешировать изображения")
        openSection("Сменить персонажа")
        waitForText("Выберите персонажа")
    }

    /** The socket may still be opening: the event is repeated every second until [done]. */
    private fun sendInventoryChangedUntil(done: () -> Boolean) {
        // Starting at 0 makes the first poll send at once. After that, the event is sent at most
        // once per second.
        var nextSend = 0L
        compose.waitUntil(15_000) {
            if (System.currentTimeMillis() > nextSend) {
                server.sendMeEvent("inventory_changed")
                nextSend = System.currentTimeMillis() + 1_000
            }
            done()
        }
    }

    /** Logs in as Эйра; once the inventory has loaded and ws/me is asked for, its requests so far. */
    private fun inventoryRequestsOnceStreamIsUp(): Int {
        login()
        pickCharacter("Эйра")
        // Both the first inventory load and the socket request have happened, so any later
        // inventory load beyond this count comes from an event.
        until { requests("me/inventory") >= 1 && requests("ws/me") >= 1 }
        return requests("me/inventory")
    }

    @Test
    fun gameEventReloadsSectionOnScreen() {
        val before = inventoryRequestsOnceStreamIsUp()
        // The quiet delay passes on the main looper's clock.
        sendInventoryChangedUntil {
            // Each poll advances the main looper's clock by 500 ms, so a delayed reload becomes
            // due without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            requests("me/inventory") > before
        }
    }

    @Test
    fun eventSeenJustBeforeTheAppIsHiddenReloadsOnReturn() {
        val before = inventoryRequestsOnceStreamIsUp()
        val seen = AtomicBoolean()
        // A separate collector on the main dispatcher proves that the event reached
        // Realtime.events before the app is hidden.
        val watcher = CoroutineScope(Dispatchers.Main).launch {
            Realtime.events.collect { if (it == "inventory_changed") seen.set(true) }
        }
        sendInventoryChangedUntil {
            shadowOf(Looper.getMainLooper()).idle()
            seen.get()
        }
        watcher.cancel()
        // Stopping and then resuming the activity must trigger the reload that the event asked
        // for.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        until { requests("me/inventory") > before }
    }

    @Test
    fun failedSocketIsNotOpenedAgainAfterAReconnect() {
        login()
        pickCharacter("Эйра")
        until { requests("ws/me") >= 1 }
        val url = ServerAuth.realtimeUrl()
        // The next ws/me request fails with 503, so the socket opened after this reconnect fails.
        server.failNext("ws/me", 503, "Сервер недоступен")
        Realtime.disconnect()
        Realtime.connect(url)
        until { requests("ws/me") >= 2 }
        // Marks about when that socket failed, the start of its reconnect delay.
        val failedAt = System.currentTimeMillis()
        // Within the failed socket's reconnect delay the same stream is closed and opened again.
        Realtime.disconnect()
        Realtime.connect(url)
        until { requests("ws/me") >= 3 }
        // The failed socket's reconnect (3 s after its failure) must open nothing.
        until { System.currentTimeMillis() > failedAt + 4_000 }
        // A fourth ws/me request would mean the failed socket's delayed reconnect fired after
        // being replaced.
        assertEquals(3, requests("ws/me"))
    }

    @Test
    fun imageCacheSwitchIsStoredAndApplied() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val file = File(app.cacheDir, "pic.png").apply {
            // A 4×4 PNG in the cache directory gives Coil a local file to decode.
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // enqueue, not execute in runBlocking: Coil needs the main looper that the test thread runs.
        fun loadCached(key: String): Boolean {
            val loader = Coil.imageLoader(app)
            val load = loader.enqueue(ImageRequest.Builder(app).data(file).memoryCacheKey(key).build())
            // isDisposed turns true once the request finishes. After that, the memory cache holds
            // the key only if caching was enabled.
            until { load.isDisposed }
            return loader.memoryCache?.get(MemoryCache.Key(key)) != null
        }
        // With the default setting, the image lands in the memory cache.
        assertTrue(loadCached("on"))

        login()
        pickCharacter("Эйра")
        openSection("Настройки")
        waitForText("Кешировать изображения")
        toggle(0)
        // The switch changes both the in-memory AppSettings value and the stored value read
        // through Graph.settings, and both must be off.
        until { !AppSettings.imageCacheEnabled }
        assertFalse(runBlocking { Graph.settings.imageCacheEnabled.first() })
        assertFalse(loadCached("off"))

        click("Очистить кеш изображений")
        waitForToast("Кеш изображений очищен")

        // A restart (the app's start again) reads the stored value back.
        AppSettings.imageCacheEnabled = true
        (app as GalvaliaApp).onCreate()
        assertFalse(AppSettings.imageCacheEnabled)
    }

    @Test
    fun settingsShowAccountStoreChatSwitchAndBetaUpdate() {
        login()
        pickCharacter("Эйра")
        openSection("Настройки")
        waitForText("tester")
        waitForText(baseUrl)

        toggle(1)
        until {
            // The chat switch sends a PATCH to /push/prefs whose body contains false.
            server.received.any { it.method == "PATCH" && it.path == "/push/prefs" && it.body.clone().readUtf8().contains("false") }
        }

        // Stable channel: the newest stable release is the installed one.
        click("Проверить обновления")
        // On the stable channel no newer release exists, so only the toast appears.
        waitForToast("Установлена последняя версия")

        toggle(2)
        until { AppSettings.betaChannelEnabled }
        click("Проверить обновления")
        waitForText("Доступно обновление")
        waitForText("1.1-beta")
        click("Обновить", scroll = false)
        var started: Intent? = null
        until {
            // Intents are popped as they are read, so the first VIEW intent found is kept across
            // polls.
            started = started ?: startedActivities().firstOrNull { it.action == Intent.ACTION_VIEW }
            started != null
        }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        // The downloaded APK is handed over in a VIEW intent with the package-archive MIME type
        // and a data uri.
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertNotNull(started!!.data)
        // The test server saw exactly one download of the beta APK.
        assertTrue(requests("app/releases/1.1-beta.apk") == 1)
    }

    @Test
    fun failedUpdateDownloadShowsToastAndKeepsDialog() {
        login()
        pickCharacter("Эйра")
        openSection("Настройки")
        toggle(2)
        until { AppSettings.betaChannelEnabled }
        click("Проверить обновления")
        waitForText("Доступно обновление")
        // The beta APK download fails with 500. The toast must show, the dialog's update button
        // must remain, and no install intent may start.
        server.failNext("app/releases/1.1-beta.apk", 500, "нет файла")
        click("Обновить", scroll = false)
        waitForToast("Не удалось скачать обновление")
        waitFor(hasText("Обновить") and hasClickAction())
        assertTrue(startedActivities().none { it.action == Intent.ACTION_VIEW })
    }
}
