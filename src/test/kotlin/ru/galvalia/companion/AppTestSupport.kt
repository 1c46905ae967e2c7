package ru.galvalia.companion

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import ru.galvalia.companion.data.AppSettings
import ru.galvalia.companion.data.SettingsStore
import ru.galvalia.companion.data.dataStore
import ru.galvalia.companion.data.net.ChatRealtime
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.stub.StubServer

/**
 * Shared base of the app's tests: a fresh stand-in server (stubs/) on loopback for each test, stored
 * session and settings wiped before MainActivity starts (so each test starts logged out), and the
 * steps every job begins with, done through the app's own screens.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val server = StubServer()
    lateinit var baseUrl: String
        private set

    /** Runs before the activity starts and after it is gone. */
    @get:Rule(order = 0)
    val environment = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // DataStore instances live for the whole JVM, so a session of an earlier test would leak.
            runBlocking {
                app.dataStore.edit { it.clear() }
                SettingsStore(app).setImageCacheEnabled(true)
                SettingsStore(app).setBetaChannelEnabled(false)
            }
            AppSettings.imageCacheEnabled = true
            AppSettings.betaChannelEnabled = false
            PendingNav.clear()
            baseUrl = server.start()
        }

        override fun after() {
            Realtime.disconnect()
            ChatRealtime.disconnect()
            ServerAuth.characterToken = ""
            ServerAuth.userToken = ""
            server.shutdown()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits (network runs on real threads) until a node matching [matcher] exists. */
    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitFor(hasText(text, substring = substring), timeoutMs)

    /** Logs in from the AuthScreen with the data file's account; waits for the character list. */
    fun login(login: String = StubServer.LOGIN, password: String = StubServer.PASSWORD) {
        waitFor(hasText("Сервер") and hasSetTextAction())
        compose.onNode(hasText("Сервер") and hasSetTextAction()).performTextInput(baseUrl)
        compose.onNode(hasText("Логин") and hasSetTextAction()).performTextInput(login)
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput(password)
        compose.onNode(hasText("Войти") and hasClickAction()).performClick()
        waitForText("Выберите персонажа")
    }

    /** Picks [name] in the character list; waits for the main (or master) screen's menu button. */
    fun pickCharacter(name: String) {
        waitForText(name)
        compose.onAllNodes(hasText(name) and hasClickAction()).onFirst().performClick()
        waitFor(hasContentDescription("Меню"))
    }

    /** Opens the drawer with the menu button and picks the section titled [title]. */
    fun openSection(title: String) {
        compose.onNode(hasContentDescription("Меню") and hasClickAction()).performClick()
        waitFor(hasText(title) and hasClickAction())
        // The drawer is taller than the test screen: scroll the item into view first.
        compose.onAllNodes(hasText(title) and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }
}
