/*
 * Drives the workshop screens end to end against the test server: each test logs in, picks the
 * character, opens the workshop section, then taps stations, recipe cards and tabs and checks the
 * texts, toasts and requests that follow. The helpers build on each other. openStation goes
 * through openCraft, and craftButton and scrollTo bring an item of the screen's lazy list into
 * composition before a test acts on it. waitForToast and the reload wait pump the main looper,
 * because toasts and reloads start from coroutines there. Request checks read server.received, the
 * requests the test server got.
 */
package ru.galvalia.companion.craft

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest

/** Issue 7: the workshop (stations, recipes, upgrade, salvage, repairs, garden, craft log). */
class CraftTest : AppTest() {

    /**
     * Each step needs the screen the step before it opens, so the three calls keep this order.
     */
    private fun openCraft() {
        login()
        pickCharacter("Эйра")
        openSection("Мастерская")
    }

    private fun click(text: String, scroll: Boolean = false) {
        // Only nodes that are both labelled and clickable count, and the first one is taken, so
        // the same text on a plain label or on several buttons does not make the lookup fail.
        waitFor(hasText(text) and hasClickAction())
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Buttons low on a scrolled screen are brought into view first, or the tap lands outside.
        if (scroll) node.performScrollTo()
        node.performClick()
    }

    private fun openStation(name: String) {
        openCraft()
        // A station card below the visible part of the lazy list is not composed yet, and a click
        // matcher cannot find it until the list is scrolled to it.
        scrollTo(name)
        click(name)
    }

    /** The "Сделать" button of the recipe card titled [recipe], scrolled into view. */
    private fun craftButton(recipe: String): SemanticsMatcher {
        // Every recipe card has its own button with the same label, so requiring a sibling with
        // the recipe title picks the button of that one card.
        val button = hasText("Сделать") and hasAnySibling(hasText(recipe))
        // A matcher is returned rather than a node, so callers can either click it or assert its
        // enabled state.
        waitFor(hasScrollToIndexAction())
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(button)
        return button
    }

    /** Toasts come from coroutines on the main looper, which only a node query would otherwise idle. */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) {
        // Each poll runs the pending main-looper tasks, then checks whether any toast with this
        // exact text has been shown, for up to 10 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.showedToast(text)
    }

    /** Scrolls the screen's list until [text] is composed. */
    private fun scrollTo(text: String) {
        waitFor(hasScrollToIndexAction())
        // onNode asserts a single match, so the screen must hold exactly one scrollable list.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }

    private fun sent(method: String, path: String) =
        server.received.any { it.method == method && it.path!!.substringBefore('?').endsWith(path) }

    @Test
    fun labourClockAndStations() {
        openCraft()
        // The labour clock starts full: two units out of two for the current half-day.
        waitForText("Осталось времени на эту половину дня: 2 из 2")
        waitForText("Кузница")
        // Forge holds four recipes (one of them an upgrade); the garden shows its plots.
        waitForText("Рецептов: 4")
        waitForText("Алхимический стол")
        waitForText("Рецептов: 1")
        scrollTo("Грядок: 3")
    }

    @Test
    fun craftFromStationShowsResultAndReloads() {
        openStation("Кузница")
        waitForText("Выковать меч")
        waitForText("Железный слиток")
        waitForText("4 / 2")
        // Recipe loads are counted before the craft, so the wait below can tell the reload after
        // success apart from the load that opened the station.
        val before = server.received.count { it.path!!.endsWith("me/craft/recipes") }
        compose.onNode(craftButton("Выковать меч")).performClick()
        waitForToast("Получилось")
        assertTrue(sent("POST", "me/craft/start"))
        // The reload starts from a coroutine on the main looper.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            server.received.count { it.path!!.endsWith("me/craft/recipes") } > before
        }
    }

    @Test
    fun blockedOrLackingRecipeCannotStart() {
        openStation("Кузница")
        // The enabled sword recipe is the baseline that shows the other two buttons are disabled
        // per recipe, not for the whole station.
        compose.onNode(craftButton("Выковать меч")).assertIsEnabled()
        // Рубина у героя нет; топор закрыт навыком, и причина показана.
        compose.onNode(craftButton("Огранить рубин")).assertIsNotEnabled()
        compose.onNode(craftButton("Выковать топор")).assertIsNotEnabled()
        waitForText("Нужен навык «Кузнечное дело II»")
    }

    @Test
    fun stationWithApprovalShowsMasterPendingText() {
        openStation("Алхимический стол")
        compose.onNode(craftButton("Сварить зелье")).performClick()
        waitForToast("Отправлено мастеру — ждёт его решения: Сварить зелье")
    }

    @Test
    fun craftFailureShowsServerMessage() {
        openStation("Кузница")
        // The failure is armed after the station has opened, so the recipe list loads normally and
        // only the start request fails; the toast then carries the server's own message.
        server.failNext("/me/craft/start", 400, "Горн остыл")
        compose.onNode(craftButton("Выковать меч")).performClick()
        waitForToast("Горн остыл")
    }

    @Test
    fun upgradeFromStation() {
        openStation("Кузница")
        click("Улучшить")
        waitForText("Заточить меч")
        compose.onNode(craftButton("Заточить меч")).performClick()
        waitForToast("Получилось")
        // The start request body must name the upgrade recipe's id, which shows the upgrade tab
        // starts a craft through the same endpoint.
        assertTrue(server.received.any { it.path!!.endsWith("me/craft/start") && it.body.readUtf8().contains("r-sharpen") })
    }

    @Test
    fun salvageAnOption() {
        openStation("Кузница")
        click("Разобрать")
        // The label carries the number of options, so this exact text only matches while two items
        // can be salvaged.
        click("Выбрать (2)")
        click("Разобрать Кинжал")
        waitForToast("Получено: Железный слиток ×1")
    }

    @Test
    fun repairsByLocationThenWork() {
        openCraft()
        click("Ремонт")
        waitForText("Комнаты-станции")
        waitForText("Комнаты")
        scrollTo("Горы")
        scrollTo("Откроет мастер")
        scrollTo("Зал собраний")
        scrollTo("Мельница")
        click("Мельница")
        waitForText("Уборка")
        waitForText("0 / 1")
        waitForText("Доски")
        // The work button sits low on the mill's screen, so it is scrolled in before the tap.
        click("Работать (1 ед. времени)", scroll = true)
        waitForToast("Вложено 1 ед. времени")
        // Уборка закончена — этап готов, в журнале работ появилась запись.
        waitForText("Эйра — Уборка, 1")
        waitForText("готово")
    }

    @Test
    fun gardenPlantAndHarvest() {
        openStation("Огород")
        waitForText("Грядка 1")
        // The plot line shows the half-days left until ripe and who planted it.
        waitForText("ещё 1 полдня · посадил(а) Торин")
        click("Собрать", scroll = true)
        waitForToast("Собрано: Целебная трава ×2")
        click("Посадить", scroll = true)
        waitForText("Выберите семя")
        click("Семена травы · есть 2")
        waitForToast("Посажено: Семена травы — созреет через 2 полдня")
    }

    @Test
    fun craftLog() {
        openCraft()
        click("Журнал")
        waitForText("Выковать меч")
        waitForText("Меч · 2026-12-09 первая половина")
        waitForText("pending · Зелье лечения · 2026-12-10 вторая половина") // waits for the master
    }
}
