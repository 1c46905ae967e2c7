/*
 * Drives the app through the game master's mode against the test server that AppTest provides.
 * Each test logs in and picks the master profile. It then works the drawer, the request list, the
 * players, the shared inventory or the chats through Compose semantics nodes. Screens load
 * asynchronously, so every wait polls the semantics tree for up to ten seconds. server.failNext
 * injects an error response, and server.received is read to check what the app posted.
 */
package ru.galvalia.companion.mastermode

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import ru.galvalia.companion.AppTest

/** Issue 11: the game master's mode — requests, players, shared inventory, chats, the drawer. */
class MasterModeTest : AppTest() {

    /**
     * Polls for up to 10 s until at least one node matches. It only checks that the node is
     * present, so the node may still be off screen.
     */
    private fun waitMerged(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The data file's account is the master of "Северный предел" (master name "Мастер Севера"). */
    private fun enterMasterMode() {
        login()
        pickCharacter("Мастер Севера")
    }

    /**
     * Takes the first clickable node with that text. When several request rows show the same
     * button, the action lands on the first one composed.
     */
    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    /** Scrolls the screen's list until [matcher] is composed (the list may still be loading). */
    private fun waitInList(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the matcher is not among the list's items yet, and
        // runCatching turns each throw into another poll instead of a failure. onNode needs
        // exactly one node with a scroll-to-index action on screen.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess
    }

    @Test
    fun masterProfileOpensMasterModeWithDrawerAndBack() {
        enterMasterMode()
        // With the drawer open, both the campaign title and the master name must be displayed.
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Северный предел").assertIsDisplayed()
        compose.onNodeWithText("Мастер Севера").assertIsDisplayed()
        compose.onNodeWithContentDescription("Меню").performClick()
        // Each section opens its screen, its title in the top bar.
        val sections = listOf(
            "Игроки" to "Вера",
            "Общий инвентарь" to "Топор",
            "Чаты" to "Общий чат",
            "Настройки" to "Уведомления о чате",
            "Запросы" to "Вера",
        )
        // Each pair waits for a row known to be on that screen before checking the title. Requests
        // comes last, so the first screen is also reached again from another section.
        for ((title, content) in sections) {
            openSection(title)
            waitForText(content)
            // The top bar's title (the drawer's item is the clickable one, and the drawer is closed).
            compose.onAllNodes(hasText(title) and !hasClickAction()).onFirst().assertIsDisplayed()
        }
        compose.onNodeWithContentDescription("Меню").performClick()
        // The back-to-characters item may sit below the drawer's visible part, so it is scrolled
        // into view before the click. Success is the character picker's heading.
        compose.onNode(hasText("К персонажам") and hasClickAction()).performScrollTo().performClick()
        waitForText("Выберите персонажа")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, on the 320 dp test screen
    fun requestsApproveRejectAndPrice() {
        enterMasterMode()
        // Newest first: Вера's characteristics, Лис's fur, Лис's skill (the only one with a price).
        waitForText("Вера")
        // Waiting for the price button also means the list has loaded the request that carries it.
        waitInList(hasText("Цена") and hasClickAction())
        // The third button is not squeezed beside the other two: its word stands on one line.
        val price = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult adds the label's text layout to the list. single() fails unless
        // exactly one layout comes back, and a lineCount of 1 means the label did not wrap.
        button("Цена").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(price) }
        assertEquals(1, price.single().lineCount)
        button("Цена").performClick()
        // The price dialog's field is the only node with a set-text action. It is cleared before 7
        // is typed, and the row then shows the new price.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("7")
        compose.onNode(hasText("Сохранить") and hasClickAction()).performClick()
        waitInList(hasText("Цена: 7"))
        // A characteristics request shows the change as the old value, an arrow and the new value.
        waitInList(hasText("Сила: 10 → 12"))
        button("Одобрить").performClick()
        waitInList(hasText("одобрена"))
        waitInList(hasText("Отклонить") and hasClickAction())
        // Clicks go to the first clickable match, so this Отклонить belongs to a request that is
        // still pending after the approval above.
        button("Отклонить").performClick()
        waitInList(hasText("отклонена"))
    }

    @Test
    fun failedApprovalShowsServerMessage() {
        enterMasterMode()
        waitForText("Вера")
        // The next call to the requests path answers 409 with this text, and the same text must
        // appear on screen.
        server.failNext("master/north/requests", 409, "Сервер не принял решение")
        button("Одобрить").performClick()
        waitForText("Сервер не принял решение")
    }

    @Test
    fun playersWithUnreadAndDetail() {
        enterMasterMode()
        openSection("Игроки")
        waitMerged(hasText("Лис") and hasClickAction())
        // The player's clickable row merges an unread count of 1 into its texts.
        compose.onNode(hasText("Лис") and hasClickAction()).assert(hasText("1"))
        compose.onNode(hasText("Лис") and hasClickAction()).performClick()
        waitForText("Ловкость")
        compose.onNodeWithText("15").assertExists()
        waitInList(hasText("Мех"))
        // Learned skills are listed with a suffix after a middle dot.
        waitInList(hasText("Следопыт · I"))
    }

    @Test
    fun sharedInventoryWithDescriptions() {
        enterMasterMode()
        openSection("Общий инвентарь")
        waitForText("Мех")
        waitInList(hasText("Топор"))
        compose.onNodeWithText("Топор").performClick()
        waitForText("Рубит лес и врагов.")
    }

    @Test
    fun chatsSendAsMaster() {
        enterMasterMode()
        openSection("Чаты")
        waitInList(hasText("Лис") and hasClickAction())
        compose.onNode(hasText("Лис") and hasClickAction()).performClick()
        waitForText("Можно мне выучить охоту?")
        compose.onNode(hasSetTextAction()).performTextInput("Можно, приходи")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Можно, приходи")
        // received keeps every request the server saw. The body is cloned so reading it does not
        // consume the recorded buffer, and the JSON must carry as_master set to true.
        val sent = server.received.first { it.path == "/chat/messages" && it.method == "POST" }.body.clone().readUtf8()
        assertTrue(sent, sent.contains("\"as_master\":true"))
    }
}
