package ru.galvalia.companion

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The shared test base works: logging in with the data file's account lists its characters. */
class SmokeTest : AppTest() {
    @Test
    fun loginListsCharacters() {
        login()
        waitForText("Эйра")
        compose.onNodeWithText("Бран").assertExists()
        compose.onNodeWithText("Мастер Севера").assertExists()
    }
}
