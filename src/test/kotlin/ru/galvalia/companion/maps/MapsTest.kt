/*
 * Covers the maps section: the list of maps, tapping areas and characters on a map picture, moving
 * between linked maps and back, writing and filtering notes, the error screen, and the hit-test
 * and crop helpers. UI tests open the maps list, pick a map, and tap points on its picture given
 * as fractions of its sides, which the app resolves to areas. Note tests count PUT requests to
 * /me/notes to know that a save reached the server before they check the reloaded text. The last
 * test calls hitArea, areaAt and CropTransformation directly with hand-built data, without the UI.
 */
package ru.galvalia.companion.maps

import android.graphics.Bitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import coil.size.Size
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.galvalia.companion.AppTest
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.ui.common.CropTransformation
import ru.galvalia.companion.ui.maps.areaAt
import ru.galvalia.companion.ui.maps.hitArea

/** Issue 8 items 1, 2: maps, the areas and characters on them, notes. World: stubs/world.json. */
class MapsTest : AppTest() {

    private fun exists(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10 seconds for the text to leave the screen.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) { !exists(hasText(text)) }

    private fun click(text: String) {
        waitFor(hasText(text) and hasClickAction())
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun clickIcon(description: String) {
        waitFor(hasContentDescription(description) and hasClickAction())
        compose.onAllNodes(hasContentDescription(description) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun systemBack() {
        // Back goes through the activity's OnBackPressedDispatcher on its thread, the same path a
        // hardware Back key takes.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun openMaps() {
        login()
        pickCharacter("Эйра")
        openSection("Карты")
        waitForText("вы здесь")
    }

    /** Taps the shown map's picture at a point given in fractions of its sides. */
    private fun tapMap(mapName: String, x: Float, y: Float) {
        waitFor(hasContentDescription(mapName))
        // this. selects the touch-input click at an offset, not this class's click helper.
        compose.onNode(hasContentDescription(mapName)).performTouchInput { this.click(percentOffset(x, y)) }
        compose.waitForIdle()
    }

    // Долина 400×300: the village polygon (40..180, 40..160), the pass badge at (300, 200) r 40 → Горы.
    private fun tapVillage() = tapMap("Долина", 0.25f, 0.3f)

    private fun noteSaves() = server.received.count { it.method == "PUT" && it.path == "/me/notes" }

    /** Writes [text] in the open note editor and saves; waits for the save and the reload. */
    private fun saveNoteText(text: String) {
        // Saves are counted first, so the wait below can look for exactly one more.
        val before = noteSaves()
        waitFor(hasText("Сохранить"))
        // The note text is the first editable field of the editor.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        click("Сохранить")
        compose.waitUntil(10_000) { compose.waitForIdle(); noteSaves() == before + 1 }
        // The editor closes after the save, so its button is gone before the reloaded text is
        // checked.
        gone("Сохранить")
        waitForText(text)
    }

    @Test
    fun mapsListAreaDialogAndLinksBackOneMapAtATime() {
        openMaps()
        waitForText("Горы")
        click("Долина")
        waitFor(hasContentDescription("Назад"))
        tapVillage()
        waitForText("Десяток домов у реки.")
        waitForText("Кто здесь")
        waitForText("Торговка Мира")
        waitForText("Тут дешёвое пиво")
        assertFalse(exists(hasText("Торин: не доверять"))) // another player's private note
        click("Понятно")
        // 0.75 × 400 = 300 and 0.67 × 300 = 201, one unit from the pass badge's centre and inside
        // its radius of 40.
        tapMap("Долина", 0.75f, 0.67f)
        click("Перейти: Горы")
        waitFor(hasContentDescription("Горы"))
        tapMap("Горы", 0.65f, 0.53f)
        waitForText("Из неё слышен вой.")
        click("Перейти: Долина")
        waitFor(hasContentDescription("Долина"))
        // Back goes one map at a time: the arrow, then the system Back, then the list.
        clickIcon("Назад")
        waitFor(hasContentDescription("Горы"))
        systemBack()
        waitFor(hasContentDescription("Долина"))
        systemBack()
        waitForText("вы здесь")
    }

    @Test
    fun characterDialogAndMerchantCharacterOpensMerchant() {
        openMaps()
        click("Долина")
        tapVillage()
        click("Учитель Олаф")
        waitForText("Учит магии и лечению.")
        waitForText("Учитель")
        // A character that is not a merchant shows no merchant link.
        assertFalse(exists(hasText("Торговец  ›")))
        click("Закрыть")
        click("Торговка Мира")
        waitForText("Продаёт зелья.")
        waitFor(hasContentDescription("Торговка Мира")) // the portrait
        click("Торговец  ›")
        waitForText("Только утром")
        assertTrue(server.received.any { it.path == "/me/merchant/mira" })
        systemBack()
        // Back from the merchant returns to the character dialog it was opened from.
        waitForText("Продаёт зелья.")
    }

    @Test
    fun ownNotesOnMapAreaAndCharacterAreWrittenEditedAndDeleted() {
        openMaps()
        click("Долина")
        // The map: its note is already there (mine) — edit, then delete.
        clickIcon("Заметки о карте")
        waitForText("Начало пути")
        clickIcon("Редактировать")
        waitForText("Моя заметка: Долина")
        saveNoteText("Начало долгого пути")
        clickIcon("Редактировать")
        // Deleting from the editor leaves the map with no notes and shows the empty text.
        click("Удалить")
        waitForText("Об этой карте никто ещё ничего не записал.", substring = true)
        click("Закрыть")
        // The area: a new note with a tag.
        tapVillage()
        clickIcon("Редактировать")
        waitForText("Заметка: Деревня")
        // The tag is typed before the save helper writes the note text.
        compose.onNode(hasText("Тег") and hasSetTextAction()).performTextInput("вода")
        saveNoteText("Колодец у мельницы")
        waitForText("вода")
        waitForText("  · ваша")
        // The character: write, edit, delete.
        click("Торговка Мира")
        clickIcon("Редактировать")
        saveNoteText("Торгуется")
        clickIcon("Редактировать")
        waitForText("Моя заметка: Торговка Мира")
        saveNoteText("Торгуется охотно")
        clickIcon("Редактировать")
        click("Удалить")
        gone("Торгуется охотно")
        // Six saves: the map note's edit and delete, the new area note, and the character note's
        // write, edit and delete, so deletions are sent as PUTs too.
        assertEquals(6, noteSaves())
    }

    @Test
    fun notesListFiltersAndJumpToMap() {
        openMaps()
        clickIcon("Заметки")
        waitForText("Тут дешёвое пиво")
        waitForText("Начало пути")
        waitForText("Долина · Деревня")
        click("Развернуть")
        click("таверна")
        gone("Начало пути")
        // A picked tag chip hides notes without that tag and marks the filter as on.
        waitForText("Отбор включён")
        click("Сбросить")
        waitForText("Отбор")
        click("Эйра")
        waitForText("Начало пути")
        gone("Тут дешёвое пиво")
        click("Эйра") // picking the chosen chip again clears it
        click("Свернуть") // the open filter panel leaves room for one row on the small test screen
        waitForText("Тут дешёвое пиво")
        click("Развернуть")
        click("Долина")
        waitForText("Отбор включён")
        waitForText("Начало пути")
        click("Сбросить")
        click("Свернуть")
        // A note opens its map; the system Back, like the arrow, returns to the list.
        click("Тут дешёвое пиво")
        waitFor(hasContentDescription("Долина"))
        systemBack()
        waitForText("Тут дешёвое пиво")
        click("Начало пути")
        clickIcon("Назад")
        waitForText("Начало пути")
        // The top-bar toggle returns to the maps.
        clickIcon("Заметки")
        waitForText("вы здесь")
    }

    @Test
    fun mapsErrorShowsServerMessageAndRetryLoads() {
        // The failure is armed before login, so it hits the first maps load.
        server.failNext("me/maps", 500, "Карты недоступны")
        login()
        pickCharacter("Эйра")
        openSection("Карты")
        waitForText("Карты недоступны")
        click("Повторить")
        waitForText("вы здесь")
    }

    @Test
    fun areaHitTestAndCropBox() {
        val square = PlayerAreaDto(id = "sq", polygon = listOf(listOf(0.0, 0.0), listOf(10.0, 0.0), listOf(10.0, 10.0), listOf(0.0, 10.0)))
        val badge = PlayerAreaDto(id = "b", shape = "badge", center = listOf(50.0, 50.0), radius = 5.0)
        // The square spans 0 to 10 on both axes: (5, 5) is inside, x = 11 is outside.
        assertTrue(hitArea(square, 5f, 5f))
        assertFalse(hitArea(square, 11f, 5f))
        assertTrue(hitArea(badge, 55f, 50f)) // on the rim
        // (54, 54) lies about 5.66 from the centre, past the radius of 5.
        assertFalse(hitArea(badge, 54f, 54f))
        // A polygon of two points encloses nothing, so no point hits it.
        assertFalse(hitArea(square.copy(polygon = square.polygon.take(2)), 5f, 5f))
        // Hidden areas are tappable too.
        assertEquals("b", areaAt(PlayerMapDto(areas = listOf(square), hidden_areas = listOf(badge)), 50f, 50f)?.id)

        val bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        // The box is read as fractions of the bitmap: 0.5 of 100 wide and 1.0 of 50 high gives 50
        // × 50.
        val cropped = runBlocking { CropTransformation(listOf(0.5, 0.0, 0.5, 1.0)).transform(bitmap, Size.ORIGINAL) }
        assertEquals(50 to 50, cropped.width to cropped.height)
        // An empty box leaves the bitmap at its full 100 × 50.
        val kept = runBlocking { CropTransformation(emptyList()).transform(bitmap, Size.ORIGINAL) }
        assertEquals(100 to 50, kept.width to kept.height)
    }
}
