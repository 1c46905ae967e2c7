/*
 * Exercises the inventory section against the test world: personal and shared items, storages, the
 * item library search and a merchant opened from a map. Most tests open the inventory, call
 * actionsOf to reach an item's actions dialog, tap an action, wait for its toast, then read the
 * JSON body the app sent to that endpoint to check fields such as quantity, item id or source. The
 * helpers poll merged semantics nodes and call waitForIdle between polls, so the app's requests,
 * answers and reloads run while a test waits. After an action, the tests wait for the item cards
 * to show the reloaded quantities.
 */
package ru.galvalia.companion.inventory

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.data.api.StoragePutBody

/** Issue 6: personal and group items, storages, the item library, the merchant. World: stubs/world.json. */
class InventoryTest : AppTest() {

    /**
     * ignoreUnknownKeys lets StoragePutBody decode a request body that has fields the class does
     * not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * fetchSemanticsNodes returns the matches without asserting, so no match gives false rather
     * than a failure; this serves both the waits and the negative checks.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitMerged(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { exists(matcher) }

    private fun tap(text: String) {
        waitMerged(hasText(text) and hasClickAction())
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Dialog buttons may sit below the dialog's visible part: scroll them in first.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Idling after the tap lets the request it sends and the app's answer run before the next
        // step.
        compose.waitForIdle()
    }

    /** Waits for the latest toast to read [text]; idling lets the app's answers and effects run meanwhile. */
    private fun toast(text: String) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        // Only the latest toast is compared, so an older toast with the same text counts only
        // while no later toast has been shown.
        ShadowToast.getTextOfLatestToast() == text
    }

    /** An item card: its name and its quantity on one row. */
    private fun card(name: String, qty: Int) = hasText(name) and hasText("×$qty") and hasClickAction()

    /** The body of the last request sent to [path]. */
    private fun body(path: String): String {
        // Waits until a request to the path has been recorded before reading it.
        compose.waitUntil(10_000) { compose.waitForIdle(); server.received.any { it.path == path } }
        // The last matching request is taken, and its body buffer is cloned, so reading the clone
        // leaves the recorded body readable for a later call on the same path.
        return server.received.last { it.path == path }.body.clone().readUtf8()
    }

    private fun fields(path: String): JsonObject = json.parseToJsonElement(body(path)).jsonObject

    private fun openInventory() {
        login()
        pickCharacter("Эйра")
        openSection("Инвентарь")
    }

    /** The item's description dialog, then its actions. */
    private fun actionsOf(name: String) {
        // The page's list (the pager around it scrolls too), scrolled to the item; a list that was
        // reloading meanwhile is scrolled again, until the item is there to tap.
        val list = hasScrollToIndexAction() and hasAnyAncestor(hasScrollToIndexAction())
        // The nested lists are fetched again on each pass, because a reload may replace them.
        compose.waitUntil(10_000) {
            val lists = compose.onAllNodes(list)
            // Scrolling a list that lacks the item throws, and runCatching lets the loop try the
            // next list instead.
            for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(name)) }
            exists(hasText(name) and hasClickAction())
        }
        tap(name)
        tap("К действиям…")
        waitForText("Количество:")
    }

    /**
     * onNode asserts a single match, so the open dialog must hold exactly one editable field, its
     * quantity.
     */
    private fun typeQuantity(value: String) = compose.onNode(hasSetTextAction()).performTextReplacement(value)

    @Test
    fun personalItemsWithQuantitiesEnchantAndDescription() {
        openInventory()
        waitMerged(card("Железный слиток", 4))
        assertTrue(exists(card("Зелье лечения", 2)))
        waitMerged(hasContentDescription("Огненный")) // the sword's enchant badge
        tap("Меч")
        waitForText("Стальной клинок.")
        waitForText("Оружие · 15 зм · ×1")
        tap("К действиям…")
        waitForText("Прочность: 3 из 5") // the durability the pips show
    }

    @Test
    fun putIntoGroupWithPickedQuantityReloadsBothLists() {
        openInventory()
        actionsOf("Железный слиток")
        // The quantity starts at one; plus raises it to two.
        tap("+")
        tap("Отдать в общий")
        toast("Положено в общий ×2")
        assertEquals(2, fields("/me/inventory/put-group")["quantity"]!!.jsonPrimitive.int)
        waitMerged(card("Железный слиток", 2))
        tap("Общий")
        // The four-ingot stack drops to two, and the shared stack reads five, which means it held
        // three before.
        waitMerged(card("Железный слиток", 5))
    }

    @Test
    fun giveToAnotherPlayerFromThePlayersList() {
        openInventory()
        actionsOf("Зелье лечения")
        tap("Отдать игроку")
        waitForText("Кому отдать ×1:")
        // Waits until the players list has loaded before tapping a name in it.
        waitMerged(hasText("Бран") and hasClickAction())
        tap("Торин")
        toast("Отдано ×1")
        // The give request names the picked player by id, not by display name.
        assertEquals("p3", fields("/me/inventory/give")["target_player_id"]!!.jsonPrimitive.content)
        // One potion given away leaves the stack of two at one.
        waitMerged(card("Зелье лечения", 1))
    }

    @Test
    fun spendAndWearRollGoToTheMaster() {
        openInventory()
        actionsOf("Целебная трава")
        tap("Потратить (запрос мастеру)")
        toast("Запрос мастеру отправлен")
        assertEquals("herb", fields("/me/inventory/drop")["item_id"]!!.jsonPrimitive.content)
        waitMerged(card("Целебная трава", 2))
        // The next action shows the same toast text, so the old toast must be cleared or the next
        // check would pass at once.
        ShadowToast.reset()
        actionsOf("Меч")
        tap("Износ за спасбросок!")
        toast("Запрос мастеру отправлен")
        val wear = fields("/me/inventory/wear")
        // The wear request carries the sword's current durability, three of five, and its enchant
        // id.
        assertEquals(3, wear["durability"]!!.jsonPrimitive.int)
        assertEquals("fire", wear["enchant"]!!.jsonPrimitive.content)
        // The reloaded list holds the worn sword.
        compose.waitUntil(10_000) {
            actionsOf("Меч")
            exists(hasText("Прочность: 2 из 5")).also { tap("Закрыть") }
        }
    }

    @Test
    fun groupItemsTakeForYourselfAndSpendFromTheGroup() {
        openInventory()
        tap("Общий")
        actionsOf("Верёвка")
        tap("Взять себе")
        toast("Взято ×1")
        // The take request body carries the rope's item id.
        assertTrue(body("/me/inventory/take-group").contains("rope"))
        actionsOf("Железный слиток")
        tap("Потратить из общего (запрос)")
        toast("Запрос мастеру отправлен")
        assertEquals("iron", fields("/me/inventory/group/drop")["item_id"]!!.jsonPrimitive.content)
        waitMerged(card("Железный слиток", 2))
    }

    @Test
    fun putIntoAnOpenStorageFromBothModesSendsTheSource() {
        openInventory()
        actionsOf("Железный слиток")
        tap("На склад…")
        waitForText("На какой склад ×1:")
        // The check runs before the pick, so a closed storage is left out of the choice list
        // itself.
        assertFalse(exists(hasText("Склад гильдии"))) // closed storages are not offered
        tap("Сундук в лагере")
        toast("Положено: Сундук в лагере ×1")
        // A put made from the personal list is sent with source player.
        assertEquals("player", json.decodeFromString<StoragePutBody>(body("/me/storages/chest/put")).source)
        tap("Общий")
        actionsOf("Верёвка")
        tap("На склад…")
        tap("Сундук в лагере")
        // Waits for the second put request; body() alone would return at once, since the first
        // request already matches the path.
        compose.waitUntil(10_000) { compose.waitForIdle(); server.received.count { it.path == "/me/storages/chest/put" } == 2 }
        // A put made from the shared list is sent with source group.
        assertEquals("group", json.decodeFromString<StoragePutBody>(body("/me/storages/chest/put")).source)
    }

    @Test
    fun storagesListItemsAndTakeWithQuantity() {
        openInventory()
        tap("Склады")
        waitForText("Открыт — можно брать и класть.")
        actionsOf("Рубин")
        waitForText("На складе: ×1")
        tap("Взять себе")
        toast("Взято ×1")
        val take = fields("/me/storages/chest/take")
        assertEquals("ruby", take["item_id"]!!.jsonPrimitive.content)
        // The single ruby on the storage is taken whole, and the storage then reads empty.
        assertEquals(1, take["quantity"]!!.jsonPrimitive.int)
        waitForText("На складе пусто.")
        // A closed storage: its items are shown, but nothing can be taken.
        tap("Склад гильдии")
        waitForText("Закрыт — мастер откроет доступ, когда вы будете рядом.")
        tap("Доски")
        tap("К действиям…")
        compose.waitForIdle()
        // In a closed storage's dialog the stored-quantity line is missing, so the take actions
        // are not reached.
        assertFalse(exists(hasText("На складе: ×10")))
    }

    @Test
    fun itemLibrarySearch() {
        openInventory()
        tap("Библиотека")
        waitForText("Меч")
        val search = compose.onNode(hasSetTextAction())
        // Each query replaces the field's text, waits for the expected hit and checks that a
        // non-matching item is gone.
        fun shows(query: String, found: String, notFound: String) {
            search.performTextReplacement(query)
            waitForText(found)
            assertFalse(exists(hasText(notFound)))
        }
        shows("  Клинок ", "Острый меч", "Рубин") // description, trimmed, any case
        shows("100 зм", "Рубин", "Меч") // price
        shows("зелья", "Зелье лечения", "Меч") // category
        shows("кинжал", "Кинжал", "Рубин") // name
        search.performTextReplacement("нет такого")
        // A query with no hit shows the empty-result text instead of a list.
        waitForText("Ничего не найдено.")
        search.performTextReplacement("рубин")
        tap("Рубин")
        waitForText("Красный камень.")
    }

    @Test
    fun merchantFromAMapCharacterShowsTheDeals() {
        login()
        pickCharacter("Эйра")
        openSection("Карты")
        tap("Долина")
        waitMerged(hasContentDescription("Долина"))
        // The tap at 25% across and 30% down falls inside the village area of the map picture.
        compose.onNode(hasContentDescription("Долина")).performTouchInput { click(percentOffset(0.25f, 0.3f)) }
        tap("Торговка Мира")
        // The link label has two spaces before the arrow, and the match is on the exact text.
        tap("Торговец  ›")
        waitForText("Только утром")
        // Opening the merchant requests that merchant by its id.
        assertTrue(server.received.any { it.path == "/me/merchant/mira" })
        // Both sides of each deal: what is given and what is got.
        waitForText("× 2 · Материалы")
        waitForText("Железный слиток")
        waitForText("× 1 · Зелья")
        waitForText("Рубин")
        waitForText("Острый меч")
    }

    @Test
    fun typedQuantityIsClampedToTheStack() {
        openInventory()
        actionsOf("Целебная трава")
        // A typed zero is raised to one, the smallest amount that is sent.
        typeQuantity("0")
        tap("Потратить (запрос мастеру)")
        toast("Запрос мастеру отправлен")
        assertEquals(1, fields("/me/inventory/drop")["quantity"]!!.jsonPrimitive.int)
        actionsOf("Железный слиток")
        // Fifty is lowered to the stack's four, and both the toast and the body show four.
        typeQuantity("50")
        tap("Отдать в общий")
        toast("Положено в общий ×4")
        assertEquals(4, fields("/me/inventory/put-group")["quantity"]!!.jsonPrimitive.int)
    }

    @Test
    fun failedActionShowsTheServerMessage() {
        openInventory()
        // The failure is armed before the put, so the toast shows the server's message.
        server.failNext("/me/inventory/put-group", 400, "Общий мешок полон")
        actionsOf("Железный слиток")
        tap("Отдать в общий")
        toast("Общий мешок полон")
        // The failed put leaves the iron stack at its starting four.
        waitMerged(card("Железный слиток", 4))
    }
}
