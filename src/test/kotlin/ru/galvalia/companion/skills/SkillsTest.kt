/*
 * Walks through the player's skills and traits screens. These cover learned skills grouped into
 * branches, the memory bar, and the shop and library tabs. They also cover the traits pages,
 * including the reference search. Some tests seed the server's memory list before logging in; all
 * then click through tabs and branches, waiting for texts to appear or vanish. Learning posts to
 * /me/skills/learn and leaves the row waiting for the master. failNext injects a refusal or a load
 * error so the message and the retry path are checked.
 */
package ru.galvalia.companion.skills

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest

/** Issue 10: skills (learned branches, memory, shop, library) and traits (mine, hero, reference). */
class SkillsTest : AppTest() {

    private fun click(text: String) {
        // Waits for the node, then clicks the first clickable match, since a label can appear in
        // several places.
        waitFor(hasText(text) and hasClickAction())
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Toasts come from coroutines on the main looper, which only a node query would otherwise idle. */
    private fun toast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.showedToast(text)
    }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun openAs(section: String) {
        login()
        pickCharacter("Эйра")
        openSection(section)
    }

    /** Puts skills into Эйра's memory on the stand-in server, as the master's approval would. */
    private fun inMemory(vararg ids: String) {
        // The tests call this before openAs, so the screen's first load sees these ids.
        server.w.players.first { it.id == "p1" }.memory += ids
    }

    @Test
    fun learnedSkillsGroupIntoBranchesThatOpenAndClose() {
        openAs("Навыки")
        waitForText("Ремесло")
        waitForText("Природа")
        click("Природа")
        waitForText("Выживание")
        // Only the opened branch's skills are shown.
        compose.onNode(hasText("Кузнечное дело")).assertDoesNotExist()
        compose.onNode(hasContentDescription("К списку веток")).performClick()
        waitForText("Ремесло")
        gone("Выживание")
        // System Back closes an open branch too.
        click("Ремесло")
        waitForText("Кузнечное дело")
        // Runs on the UI thread, where the activity's back dispatcher is used.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Природа")
        gone("Кузнечное дело")
    }

    @Test
    fun memoryBarCountsSlotsAndOpensSkillsInMemory() {
        inMemory("s-stealth")
        openAs("Навыки")
        // One id in memory against two slots reads as 1 из 2.
        waitForText("1 из 2")
        click("Память навыков")
        waitForText("Память")
        waitForText("Скрытность")
        // With substring set, the label matches inside a longer text.
        waitForText("в памяти", substring = true)
        compose.onNode(hasText("Выживание")).assertDoesNotExist()
    }

    @Test
    fun shopLearnSendsRequestAndRowWaitsForMaster() {
        openAs("Навыки")
        click("Магазин")
        waitForText("Огонь")
        // The shop replaces the learned branches, so a branch shown only among learned skills
        // disappears.
        gone("Ремесло")
        click("Природа")
        waitForText("Учитель: Учитель Олаф, 5 зм")
        click("Попросить обучение")
        toast("Заявка у мастера: навык ляжет в память после одобрения")
        // The learn request's body names the skill id s-heal.
        assertTrue(server.received.any { it.path == "/me/skills/learn" && "s-heal" in it.body.clone().readUtf8() })
        waitForText("Ждёт мастера")
        // After the request the button becomes a disabled waiting label, and a counter shows one
        // pending request.
        compose.onNode(hasText("Ждёт мастера") and hasClickAction()).assertIsNotEnabled()
        waitForText("ждёт мастера: 1", substring = true)
        // A refused request shows the server's message.
        compose.onNode(hasContentDescription("К списку веток")).performClick()
        click("Огонь")
        waitForText("Требования: Интеллект 12")
        // The next learn call is refused with 400, and its message is shown as a toast.
        server.failNext("me/skills/learn", 400, "Учитель в отъезде")
        click("Попросить обучение")
        toast("Учитель в отъезде")
    }

    @Test
    fun fullMemoryBlocksLearning() {
        // Two ids fill both slots, so the learn button becomes a disabled full-memory label.
        inMemory("s-stealth", "s-smith")
        openAs("Навыки")
        waitForText("2 из 2")
        click("Магазин")
        waitForText("Огонь")
        gone("Ремесло")
        click("Природа")
        waitForText("Память заполнена")
        compose.onNode(hasText("Память заполнена") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun libraryListsAllBranchesAndRetriesAfterError() {
        server.failNext("me/skills/library", 500, "Библиотека закрыта")
        openAs("Навыки")
        click("Библиотека")
        waitForText("Библиотека закрыта")
        click("Повторить")
        waitForText("Тень")
        click("Тень")
        waitForText("Скрытность")
        // The library only lists skills and offers no learn button.
        compose.onNode(hasText("Попросить обучение")).assertDoesNotExist()
    }

    @Test
    fun myTraitsShowPointsCardAndHeroTraits() {
        openAs("Черты")
        waitForText("Очки СПЧ")
        waitForText("4")
        // The points card shows the sum behind the total: 5 + 1 − 2 = 4.
        waitForText("Стартовые 5 + за недостатки 1 − на преимущества 2")
        waitForText("Положительные черты")
        waitForText("Храбрость")
        waitForText("+1")
        click("Черты героя")
        waitForText("Избранный")
        waitForText("Раз в игру переброс")
    }

    @Test
    fun traitReferenceSearchesNameGroupAndEffect() {
        openAs("Черты")
        click("Справочник")
        waitForText("Положительные черты")
        waitForText("Храбрость")
        val field = hasSetTextAction()
        // The query matches a trait's text beyond its name: Зоркость stays, Храбрость goes, and
        // only the positive group remains.
        compose.onNode(field).performTextInput("восприят")
        waitForText("Зоркость")
        gone("Храбрость")
        waitForText("Положительные черты")
        waitForText("Восприятие")
        compose.onNode(hasText("Отрицательные черты")).assertDoesNotExist()
        // Сброс clears the field before the next query, since performTextInput would otherwise
        // append.
        click("Сброс")
        // Доброта follows the hero trait in the data file; the list still has one section a kind.
        compose.onNode(field).performTextInput("характер")
        waitForText("Доброта")
        assertEquals(1, compose.onAllNodes(hasText("Положительные черты")).fetchSemanticsNodes().size)
        click("Сброс")
        // Upper-case input still matches, so the search ignores case.
        compose.onNode(field).performTextInput("ДОБЫЧ")
        waitForText("Жадность")
        waitForText("Отрицательные черты")
        waitForText("Характер")
        gone("Зоркость")
        click("Сброс")
        compose.onNode(field).performTextInput("дракон")
        // A query that matches nothing shows the empty-result message.
        waitForText("Ничего не найдено.")
    }
}
