/*
 * Shows the maps the game master has opened to the player: a list of maps and, above it, a stack
 * of opened map detail screens. Tapping a row or a transition area pushes a map id, and back pops
 * it until the list returns. Each detail screen fetches its map from Graph.repository. The fetch
 * is rerun by bumping a shared integer counter, which realtime events in MAP_EVENTS, the retry
 * button and a finished note save all do. The map image is fitted into the available space and
 * overlaid with area badges, polygons and labels in map-pixel coordinates. Taps on the map open
 * area, character, merchant and note dialogs layered over it.
 */
package ru.galvalia.companion.ui.maps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.Unit
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.AreaCharacterDto
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.api.PlayerMapDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CropTransformation
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.common.MipmapTransformation
import ru.galvalia.companion.ui.merchant.MerchantScreen
import ru.galvalia.companion.ui.notes.EditNoteButton
import ru.galvalia.companion.ui.notes.NoteEditorDialog
import ru.galvalia.companion.ui.notes.NotesBlock
import ru.galvalia.companion.ui.notes.myNote
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Badge images are requested from Coil at this fixed decode size instead of their on-screen size,
 * so the decoded bitmap does not depend on the current zoom.
 */
private const val BADGE_DECODE_PX = 512

// События проекта, по которым экран карт перезагружает данные.
internal val MAP_EVENTS: Set<String> =
    setOf("maps_changed", "areas_changed", "project_status", "notes_changed") +
        catalog("maps", "areas", "characters", "players", "project")

/**
 * Карты, которые мастер открыл игроку. Тап по карте открывает её детальный экран,
 * «назад» возвращает к предыдущей карте или к списку.
 */
@Composable
fun MapsScreen(model: MapsViewModel = viewModel()) {
    // Стек открытых карт; пустой — показываем список.
    val stack = model.stack
    // Back is intercepted only while a map is open; with an empty stack the system back goes to
    // whatever hosts this screen.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }
    // The top of the stack wins: while any id is stacked, only that map's detail is composed and
    // the list is skipped.
    stack.lastOrNull()?.let { mapId ->
        MapDetail(
            mapId,
            onBack = { stack.removeAt(stack.lastIndex) },
            onOpen = { stack.add(it) },
        )
        // Early return from the composable so the list below is not composed underneath the detail
        // screen.
        return
    }
    // Loading, error with retry through model.load(), and success branches come from model.atlas;
    // a successful but empty list gets its own placeholder.
    when (val s = model.atlas) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message, onRetry = { model.load() })
        is Async.Success -> if (s.data.isEmpty()) {
            EmptyBox("Мастер пока не открыл ни одной карты.")
        } else {
            // Rows are spaced 10dp apart inside a 16dp padded column.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by map id, so Compose keeps each row's identity when the list is
                // reloaded in a different order; every row shares the same null content type.
                items(s.data.size, key = ItemKey({ it.id }, s.data), contentType = ItemContentType(NullContentType, s.data)) { index ->
                    MapListItem(s.data, stack, index)
                }
            }
        }
    }
}

/**
 * Turns a per-item key function into the index-based key function that LazyColumn items expects,
 * by looking the item up in the captured list.
 */
private class ItemKey<T>(
    private val key: (T) -> Any, private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; with key = { it.id }, index 2 of [a, b, c] yields c.id.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}

/**
 * Index-based adapter for the content type lambda, built the same way as ItemKey.
 */
private class ItemContentType<T>(
    private val contentType: (T) -> Any?, private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Delegates to contentType with the item at index; with NullContentType this is always null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

/**
 * Content type function that returns null for every item, so all map rows are treated as one type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

@Composable
private fun LazyItemScope.MapListItem(
    items: List<PlayerMapDto>, stack: SnapshotStateList<String>, index: Int,
) {
    // Reads the row's map from the list that was captured when the items were declared.
    val map = items[index]
    // Pushing the id onto the shared stack is all that is needed to open the map; MapsScreen
    // recomposes and shows MapDetail for the new top.
    MapRow(map, onClick = { stack.add(map.id) })
}

/**
 * One list card: an optional 120dp cropped preview, then the name and a marker when the player is
 * currently on this map.
 */
@Composable
private fun MapRow(dto: PlayerMapDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The preview is skipped entirely when ServerAuth.assetUrl gives null for the image hash,
        // so cards without an image are shorter.
        Column {
            // Превью карты, если для неё есть изображение.
            ServerAuth.assetUrl(dto.image_hash)?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = dto.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                )
            }
            // The name takes the remaining width, so the "вы здесь" marker stays at the right
            // edge.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dto.name.ifBlank { "Без названия" },
                    color = AppColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // is_current marks the map the player is on.
                if (dto.is_current) {
                    Text("вы здесь", color = AppColors.accent, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Экран карты со стеком id: переход на другую карту добавляет её в стек,
 *  «Назад» отматывает стек, а на последней карте закрывает экран. */
@Composable
fun MapDetailScreen(mapId: String, onBack: () -> Unit) {
    // The stack is recreated when the caller passes a different mapId and always starts with that
    // map, so it is never empty.
    val stack = remember(mapId) { mutableStateListOf(mapId) }
    // Back is consumed here only while a map sits under the top; on the first map the system back
    // reaches the caller. Example: open A, go to B → [A, B]; back → [A]; back again is not
    // intercepted.
    BackHandler(enabled = stack.size > 1) {
        stack.removeAt(stack.lastIndex)
    }
    // The header back button mirrors the system back but calls onBack on the last map instead of
    // leaving it to the host.
    MapDetail(
        mapId = stack.last(),
        onBack = { if (stack.size > 1) stack.removeAt(stack.lastIndex) else onBack() },
        onOpen = { stack.add(it) },
    )
}

// MapDetail is a sub-screen with a back button, which draws the map with tappable areas and
// opens area/character dialogs inline.

/** Player map: header with back button and map notes, the map canvas, and the
 *  area / character / merchant / note dialogs on top of it. */
@Composable
private fun MapDetail(mapId: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // All screen state is keyed on mapId, so opening another map starts with Loading, no selection
    // and no open dialogs.
    var state by remember(mapId) { mutableStateOf<Async<PlayerMapDto>>(Async.Loading) }
    // The counter is kept as a MutableIntState so the realtime collector and saveNote can bump it
    // from outside composition.
    val reloadCounter = remember(mapId) { mutableIntStateOf(0) }
    // Reading the counter through this delegate makes its value a key of the load effect below, so
    // each increment restarts the fetch.
    var reload by reloadCounter
    // Set by a tap on an area; drives AreaDialog.
    var selectedArea by remember(mapId) { mutableStateOf<PlayerAreaDto?>(null) }
    // Set from AreaDialog; while non-null the character dialog replaces the area dialog, and
    // selectedArea is kept so closing it goes back to the area.
    var selectedCharacter by remember(mapId) { mutableStateOf<AreaCharacterDto?>(null) }
    // When set, MapDetail renders only MerchantScreen. selectedCharacter is not cleared, so
    // returning from the merchant shows the character dialog again.
    var merchant by remember(mapId) { mutableStateOf<AreaCharacterDto?>(null) }
    // Kept as a MutableState holder so saveNote can close the editor from its coroutine.
    val editingTarget = remember(mapId) { mutableStateOf<NoteTarget?>(null) }
    var editing by editingTarget
    // Toggles the map-level notes dialog opened from the header icon.
    var showMapNotes by remember(mapId) { mutableStateOf(false) }
    // Coroutine scope tied to this composition, used for note saves.
    val scope = rememberCoroutineScope()

    // Runs on entry and on every reload bump. state is not reset to Loading first, so a reload
    // keeps the current map on screen until the new result arrives.
    LaunchedEffect(mapId, reload) {
        val result = Graph.repository.playerMap(mapId)
        // A failed refresh keeps the map that is already shown.
        if (state is Async.Success && result.isFailure) return@LaunchedEffect
        // result is a Kotlin Result; a null exception means success.
        val error = result.exceptionOrNull()
        // A failure with no message falls back to a fixed text; a first-load failure shows
        // ErrorBox with retry.
        state = if (error == null) Async.Success(result.getOrThrow()) else Async.Error(error.message ?: "Не удалось загрузить карту")
    }
    // One collector per map id for as long as this detail is in composition; it is cancelled and
    // restarted when the map changes.
    LaunchedEffect(mapId) {
        // MapDetailCollector filters the event stream against MAP_EVENTS and bumps reloadCounter.
        Realtime.events.collect(MapDetailCollector(reloadCounter))
    }

    // Cached tag list for the editor, cleared when the map changes.
    var tagHints by remember(mapId) { mutableStateOf<List<String>>(emptyList()) }
    // Tag suggestions for the note editor, loaded once when it first opens.
    LaunchedEffect(editing) {
        // Skips when the editor is closed or hints already exist. A failed or empty notes() result
        // leaves the list empty, so the load is tried again the next time the editor opens.
        if (editing == null || tagHints.isNotEmpty()) return@LaunchedEffect
        // Blank tags are dropped, duplicates removed and the rest sorted. Example: ["b", "", "a",
        // "b"] becomes ["a", "b"].
        tagHints = Graph.repository.notes().getOrNull().orEmpty()
            .map { it.tag }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    // An opened merchant takes over the whole screen.
    merchant?.let { character ->
        MerchantScreen(character.id, character.name, onBack = { merchant = null })
        // Early return: the header, canvas and dialogs are not composed while the merchant screen
        // is open.
        return
    }

    // Header row on top, then the map body taking the rest of the column.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onBack comes from the caller and either pops the map stack or leaves the screen.
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
            // Only a loaded map gives a name and notes; during loading or error the header shows
            // the fallback title.
            val shownMap = (state as? Async.Success)?.data
            // Null and blank names both end up as "Карта": a blank name becomes null, then an
            // empty string, then the fallback.
            val mapName = shownMap?.name?.ifBlank { null }.orEmpty().ifEmpty { "Карта" }
            Text(
                text = mapName,
                color = AppColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The notes button exists only after the map has loaded, because the dialog needs the
            // map's notes.
            if (shownMap != null) {
                IconButton(onClick = { showMapNotes = true }) {
                    Icon(
                        Icons.Filled.NoteAlt,
                        contentDescription = "Заметки о карте",
                        modifier = Modifier.size(20.dp),
                        tint = if (shownMap.notes.isEmpty()) AppColors.textMuted else AppColors.accent,
                    )
                }
            }
        }
        // Retry bumps the reload counter, which reruns the load effect. A tapped area is stored as
        // the selection, and the dialogs below render it.
        when (val async = state) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(async.message, onRetry = { reload++ })
            is Async.Success -> MapCanvas(async.data) { selectedArea = it }
        }
    }

    // Copies of the delegated states so smart casts work in the branches below.
    val area = selectedArea
    val character = selectedCharacter
    val loadedMap = (state as? Async.Success)?.data
    // The character dialog takes priority over the area dialog, so only one of them is visible at
    // a time.
    if (character != null) {
        // Show the freshest copy of the character from the reloaded map.
        val current = loadedMap?.tappableAreas?.flatMap { it.characters }?.firstOrNull { it.id == character.id } ?: character
        // Callbacks in order: open the merchant screen, edit this character's note, close the
        // dialog.
        CharacterDialog(
            current,
            { merchant = current },
            { editing = NoteTarget("character", current.id, current.name) },
            { selectedCharacter = null },
        )
    } else if (area != null) {
        // The area is looked up again in the reloaded map so its description, characters and notes
        // update live; if it disappeared, the copy from the tap is kept.
        val current = loadedMap?.tappableAreas?.firstOrNull { it.id == area.id } ?: area
        // Callbacks in order: select a character, open the target map, edit the area note, close.
        AreaDialog(
            current,
            { selectedCharacter = it },
            { id ->
                selectedArea = null
                // Clearing the selection first means the area dialog is gone when the stack pushes
                // the new map; the new map's states start empty anyway because they are keyed on
                // mapId.
                onOpen(id)
            },
            { editing = NoteTarget("area", current.id, current.name) },
            { selectedArea = null },
        )
    }

    // Needs a loaded map; if a reload has not produced one, the flag stays set but nothing shows.
    if (showMapNotes && loadedMap != null) {
        MapNotesDialog(
            loadedMap,
            { editing = NoteTarget("map", loadedMap.id, loadedMap.name) },
            { showMapNotes = false },
        )
    }

    // The editor is shown on top of whichever dialog opened it, because it is composed last.
    editing?.let { target ->
        val note = myNote(loadedMap, target.type, target.id)
        // Prefills from the note myNote returns for the target type and id; with no note it starts
        // with empty text, an empty tag and not private.
        NoteEditorDialog(
            target.name.ifBlank { "без названия" },
            note?.text.orEmpty(),
            note?.tag.orEmpty(),
            note?.private ?: false,
            tagHints,
            { text, tag, isPrivate ->
                // This scope belongs to MapDetail's composition, so leaving the screen cancels a
                // pending save. The map is re-fetched after saveNote returns, so the shown note
                // comes from the server copy.
                saveNote(scope, editingTarget, reloadCounter, target, text, tag, isPrivate)
            },
            { editing = null },
        )
    }
}

/**
 * Identifies what a note is attached to. type is one of "map", "area" or "character" as used in
 * this file, and name is used only for the editor title.
 */
private data class NoteTarget(val type: String, val id: String, val name: String)

// Saves the note, then closes the editor and bumps the reload counter.
private fun saveNote(
    scope: CoroutineScope,
    editing: MutableState<NoteTarget?>,
    reload: MutableIntState,
    target: NoteTarget,
    text: String,
    tag: String,
    isPrivate: Boolean,
) {
    /**
     * Launched in MapDetail's scope, so the steps below run only if the screen is still composed
     * when the save call returns.
     */
    scope.launch {
        // The returned value is not inspected here.
        Graph.repository.saveNote(target.type, target.id, text, tag, isPrivate)
        // Closing the editor through the shared MutableState also resets the LaunchedEffect keyed
        // on editing.
        editing.value = null
        // Bumping the counter reruns the load effect, which re-fetches the map with the saved
        // note.
        reload.intValue = reload.intValue + 1
    }
}

/**
 * Dialog listing everyone's notes on the map, with a pencil button in the title to edit one's own
 * note.
 */
@Composable
private fun MapNotesDialog(
    map: PlayerMapDto,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = map.name.ifBlank { "Карта" },
                    modifier = Modifier.weight(1f),
                )
                EditNoteButton(onClick = onEditNote)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An empty notes list shows a hint instead of NotesBlock.
                if (map.notes.isEmpty()) {
                    Text(
                        "Об этой карте никто ещё ничего не записал. Карандаш — написать свою заметку.",
                        color = AppColors.textMuted,
                        fontSize = 13.sp,
                    )
                } else {
                    NotesBlock(map.notes)
                }
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}

/** Увеличивает счётчик перезагрузки на каждое событие из MAP_EVENTS. */
private class MapDetailCollector(
    private val reload: MutableIntState,
) : FlowCollector<String> {
    /**
     * Called for every event from Realtime.events; events that are not in MAP_EVENTS are ignored.
     */
    override suspend fun emit(value: String) {
        // Every matching event triggers a separate reload; the load effect restarts on each new
        // counter value.
        if (MAP_EVENTS.contains(value)) reload.intValue += 1
    }
}

/**
 * Карта рисуется образом. Area-полигоны (в координатах образа) кладём поверх образа,
 * масштабируя Canvas под фактический размер образа на экране. Иконки-метки areas
 * рисуются через AsyncImage, а не в Canvas.
 */
@Composable
private fun MapCanvas(dto: PlayerMapDto, onArea: (PlayerAreaDto) -> Unit) {
    // Zoom and pan are keyed on the map id, so switching maps resets them while a reload of the
    // same map keeps them.
    var scale by remember(dto.id) { mutableFloatStateOf(1f) }
    var offset by remember(dto.id) { mutableStateOf(Offset.Zero) }
    // Zoom is clamped to 1..8; for example scale 7 with a pinch of 1.5 gives 10.5, which becomes
    // 8. Panning is accepted only when zoomed in, and returning to 1 snaps the offset back to
    // zero. Rotation is ignored.
    val tfState = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 8f)
        offset = if (scale > 1f) offset + pan else Offset.Zero
    }
    // measurer создаётся в composable-контексте, а используется внутри Canvas-scope.
    // Лейблы рисуем верх-слоем (после мета-иконок каждой области), чтобы они не
    // залипали под кругами.
    val measurer = rememberTextMeasurer()
    // A zero or negative size becomes 1, which keeps the aspect ratio, the kx/ky factors and the
    // tap conversion from dividing by zero.
    val mapW = dto.width.coerceAtLeast(1)
    val mapH = dto.height.coerceAtLeast(1)

    // The outer box clips the zoomed content to the screen and receives the pinch and pan gestures
    // for the whole area.
    BoxWithConstraints(
        Modifier.fillMaxSize().clipToBounds().transformable(state = tfState),
        contentAlignment = Alignment.Center,
    ) {
        // src and dst are the width-to-height ratios of the map and of the available space.
        val src = mapW.toFloat() / mapH
        // Works in dp values, so the result is independent of screen density.
        val dst = maxWidth.value / maxHeight.value
        // ширина/высота образ на экране под fit (сохранение пропорций)
        val imgW = if (src >= dst) maxWidth else (maxHeight.value * src).dp
        // A wider map fills the width and a taller one fills the height. Example: a 2000×1000 map
        // (ratio 2) in a 400×800dp box (ratio 0.5) becomes 400×200dp; a 1000×2000 map in a
        // 400×400dp box becomes 200×400dp.
        val imgH = if (src >= dst) (maxWidth.value * (mapH.toFloat() / mapW)).dp else maxHeight
        // The image, badges and canvas share this box, so scale and offset from graphicsLayer move
        // them together. Its size keeps the map's proportions, so one map pixel maps to a fixed
        // fraction of the box.
        Box(
            Modifier.size(imgW, imgH).graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y)
                .pointerInput(dto.areas, dto.hidden_areas) {
                    // тап переводится в координаты образа карты
                    detectMapTaps(mapW, mapH, dto, onArea)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Сам образ карты — отдельным AsyncImage (Coil).
            ServerAuth.assetUrl(dto.image_hash)?.let { url ->
                AsyncImage(
                    model = url, contentDescription = dto.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // Иконки-метки областей отдельными AsyncImage поверх образа, только для
            // областей, у которых badgeImageCircle даёт круг.
            dto.areas.forEach { a ->
                badgeImageCircle(a)?.let { (cx, cy, r) ->
                    ServerAuth.assetUrl(a.image_hash)?.let { url ->
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current).data(url)
                                .size(BADGE_DECODE_PX).transformations(MipmapTransformation).build(),
                            contentDescription = a.name,
                            modifier = Modifier.offset(imgW * (cx / mapW), imgH * (cy / mapH))
                                .size(r / mapW * imgW).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                            filterQuality = FilterQuality.High,
                        )
                    }
                }
            }
            // Лейблы — последний (верхний) слой, поверх иконок.
            val labelPx = labelFontPx(mapW, mapH)
            // Drawn after the badge images, so outlines and labels stay on top of them.
            Canvas(Modifier.fillMaxSize()) {
                // Screen pixels per map pixel; kx and ky are equal apart from rounding because the
                // box keeps the map's aspect ratio.
                val kx = size.width / mapW
                val ky = size.height / mapH
                // scale is passed in so outlines can compensate for the graphicsLayer zoom.
                dto.areas.forEach { a -> drawArea(a, kx, ky, scale, measurer, labelPx) }
            }
        }
    }
}

/**
 * Converts a tap in the box's layout coordinates into map pixels and hands the area areaAt finds
 * there to onArea. Example: box 400 wide, map 2000 wide, tap at x = 100 gives map x = 500. Taps
 * where areaAt finds nothing are ignored.
 */
private suspend fun PointerInputScope.detectMapTaps(
    mapW: Int, mapH: Int, map: PlayerMapDto, onArea: (PlayerAreaDto) -> Unit,
) = detectTapGestures(onTap = { o ->
    areaAt(
        map,
        o.x * mapW / size.width,
        o.y * mapH / size.height,
    )?.let(onArea)
})

// Draws one player area, either as a badge circle or as a polygon, and puts its
// name in a rounded label above the shape.
private fun DrawScope.drawArea(
    area: PlayerAreaDto,
    kx: Float,
    ky: Float,
    scale: Float,
    measurer: TextMeasurer,
    fontMapPx: Float,
) {
    // Colour strings that cannot be parsed fall back to blue inside parseColor, so a bad colour
    // never stops the drawing.
    val color = parseColor(area.color)
    // Keep the outline visually constant while zooming, but never thinner than 0.6px.
    val strokeWidth = (2f / scale).coerceAtLeast(0.6f)
    // drawn gates the label: shapes that cannot be drawn get no label either.
    var drawn = false
    var labelTop = 0f
    var labelCenterX = 0f

    // Any shape other than "badge" is treated as a polygon.
    if (area.shape == "badge") {
        val center = area.center
        // A badge needs at least two centre coordinates and a positive radius; otherwise nothing
        // is drawn for it.
        if (center.size >= 2 && area.radius > 0.0) {
            val cx = center[0].toFloat() * kx
            val cy = center[1].toFloat() * ky
            // The radius is scaled by kx only, so the circle stays round.
            val r = area.radius.toFloat() * kx
            // A translucent fill is drawn only when the badge has no image; with an image, the
            // AsyncImage below the canvas shows through.
            if (area.image_hash.isBlank()) {
                drawCircle(
                    color = color.copy(alpha = 0.22f),
                    radius = r,
                    center = Offset(cx, cy),
                )
            }
            // The outline is drawn in both cases.
            drawCircle(
                color = color,
                radius = r,
                center = Offset(cx, cy),
                style = Stroke(width = strokeWidth),
            )
            drawn = true
            labelCenterX = cx
            // The label sits above the top of the circle.
            labelTop = cy - r
        }
    } else {
        // Points with fewer than two coordinates are dropped before counting.
        val points = area.polygon.filter { it.size >= 2 }
        // Fewer than three usable points cannot enclose an area, so nothing and no label is drawn.
        if (points.size >= 3) {
            val path = Path()
            points.forEachIndexed { index, p ->
                val x = p[0].toFloat() * kx
                val y = p[1].toFloat() * ky
                // The first point starts the path and the others are joined in order.
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // Closing the path joins the last point back to the first for both the fill and the
            // outline.
            path.close()
            drawPath(path, color = color.copy(alpha = 0.22f))
            drawPath(path, color = color, style = Stroke(width = strokeWidth))
            // The label is centred over the polygon's bounding box and placed above its top edge.
            val bounds = path.getBounds()
            labelCenterX = bounds.center.x
            labelTop = bounds.top
            drawn = true
        }
    }

    // Blank names get no label even when the shape is drawn.
    if (drawn && area.name.isNotBlank()) {
        // labelFontPx gives the size in map pixels; multiplying by kx turns it into canvas pixels,
        // so labels grow with the map's on-screen size and with zoom.
        val fontPx = fontMapPx * kx
        // Areas leading to another map get an arrow prefix.
        val text = if (area.target_map_id.isNotBlank()) "\u2192 " + area.name else area.name
        val layout = measurer.measure(
            text,
            TextStyle(
                color = Color.White,
                fontSize = fontPx.toSp(),
                fontWeight = FontWeight.Bold,
            ),
        )
        // Padding is 40% of the font size: the full pad is used on the left and right, and half of
        // it above and below the text.
        val pad = fontPx * 0.4f
        // Example: fontPx 20 gives pad 8; a 100×24 text gives a 116×32 box.
        val w = layout.size.width + 2 * pad
        val h = layout.size.height + pad
        // Keep the label inside the canvas.
        val left = (labelCenterX - w / 2f).coerceIn(0f, (size.width - w).coerceAtLeast(0f))
        // The box sits one pad above the shape and is clamped into the canvas. With labelCenterX
        // 50 and w 116, left would be -8, which clamps to 0. The coerceAtLeast(0) keeps the range
        // valid when the label is wider or taller than the canvas.
        val top = (labelTop - h - pad).coerceIn(0f, (size.height - h).coerceAtLeast(0f))
        val corner = h * 0.3f
        // Dark rounded backing behind the white text, with corners at 30% of the box height.
        drawRoundRect(
            color = Color(0xD20D1524),
            topLeft = Offset(left, top),
            size = Size(w, h),
            cornerRadius = CornerRadius(corner, corner),
        )
        // The text is inset by pad horizontally and pad / 2 vertically, matching the size computed
        // above.
        drawText(layout, topLeft = Offset(left + pad, top + pad / 2f))
    }
}

// Parses a colour string; blank uses the default blue, invalid input falls back to it too.
private fun parseColor(value: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(value.ifBlank { "#4aa3ff" })) }
        .getOrElse { Color(0xFF4AA3FF) }

/**
 * Builds the role line from the flags: both set gives "Торговец · Учитель"; neither gives an empty
 * string, which hides the line in AreaCharacterRow.
 */
private fun characterRole(dto: AreaCharacterDto): String {
    val tags = buildList {
        if (dto.is_merchant) add("Торговец")
        if (dto.is_teacher) add("Учитель")
    }
    return tags.joinToString(" · ")
}

/**
 * A tappable row in the area dialog with a 48dp portrait box, the name and the role line.
 */
@Composable
private fun AreaCharacterRow(dto: AreaCharacterDto, onClick: () -> Unit) {
    // The whole row is the click target, not just the name.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            PortraitImage(dto, Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(dto.name.ifBlank { "Без имени" }, fontSize = 14.sp, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
            val role = characterRole(dto)
            if (role.isNotBlank()) Text(role, fontSize = 11.sp, color = AppColors.accent)
        }
    }
    // Adds a small gap after each row on top of the column's spacing.
    Spacer(Modifier.height(2.dp))
}

/** Плашка с подписью. Если задано [onClick] — плашка кликабельна, с другим
 *  фоном, жирным текстом и шевроном «›»; иначе плашка статична. */
@Composable
private fun RoleTag(label: String, onClick: (() -> Unit)?) {
    // The clip comes before the background and the click, so both the fill and the ripple follow
    // the rounded shape.
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.clip(shape)
            .background(if (onClick != null) AppColors.accentBgSoft else AppColors.cardAlt)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(
            if (onClick != null) "$label  ›" else label,
            color = AppColors.accent,
            fontSize = 12.sp,
            fontWeight = if (onClick != null) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** Диалог области: описание, персонажи и заметки. */
@Composable
private fun AreaDialog(
    area: PlayerAreaDto,
    onCharacter: (AreaCharacterDto) -> Unit,
    onOpenMap: (String) -> Unit,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Area details: description, characters present and notes, with a button to the linked map
    // when there is one.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(area.name.ifBlank { "Область" }, modifier = Modifier.weight(1f))
                EditNoteButton(onEditNote)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // A blank description is skipped rather than shown empty.
                if (area.description.isNotBlank()) {
                    Text(area.description, color = AppColors.textSecondary, fontSize = 14.sp)
                }
                if (area.characters.isNotEmpty()) {
                    Text("Кто здесь", fontSize = 12.sp, color = AppColors.textSecondary)
                    area.characters.forEach { ch ->
                        AreaCharacterRow(ch, onClick = { onCharacter(ch) })
                    }
                }
                // The placeholder appears only when there is no description, no characters and no
                // notes at all.
                if (area.description.isBlank() && area.characters.isEmpty() && area.notes.isEmpty()) {
                    Text("Об этом месте пока ничего не известно.", color = AppColors.textMuted, fontSize = 13.sp)
                }
                // NotesBlock is called even when notes are empty.
                NotesBlock(area.notes)
            }
        },
        confirmButton = {
            if (area.target_map_id.isNotBlank()) {
                // With a target map, the confirm button navigates there through onOpenMap and a
                // separate close button appears; without one, confirm just closes.
                TextButton(onClick = { onOpenMap(area.target_map_id) }) { AreaTargetText(area) }
            } else {
                TextButton(onClick = onDismiss) { Text("Понятно") }
            }
        },
        dismissButton = {
            if (area.target_map_id.isNotBlank()) {
                // The close button is needed only when confirm navigates away.
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            }
        },
    )
}

/**
 * Портрет с сервера, кадрированный через [CropTransformation].
 * Без хеша портрета ничего не рисует.
 */
@Composable
private fun PortraitImage(character: AreaCharacterDto, modifier: Modifier = Modifier) {
    // Returns early without drawing anything when the portrait hash is blank or assetUrl gives
    // null.
    val url = ServerAuth.assetUrl(character.portrait_hash.ifBlank { null }) ?: return
    // The crop settings from portrait_crop are applied through CropTransformation before display,
    // and the top-centre alignment keeps the head in view.
    val request = ImageRequest.Builder(LocalContext.current)
        .data(url)
        .transformations(CropTransformation(character.portrait_crop))
        .build()
    AsyncImage(
        model = request,
        contentDescription = character.name,
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
        modifier = modifier,
    )
}

/**
 * RowScope receiver because it is used as the content of a TextButton; a blank target name becomes
 * "далее".
 */
@Composable
private fun RowScope.AreaTargetText(a: PlayerAreaDto) =
    Text("Перейти: " + a.target_map_name.ifBlank { "далее" })

@Composable
private fun CharacterDialog(
    character: AreaCharacterDto,
    onMerchant: () -> Unit,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Character details: full-body image or portrait, role tags, description and notes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    character.name.ifBlank { "Без имени" },
                    modifier = Modifier.weight(1f),
                )
                EditNoteButton(onClick = onEditNote)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The full-body image is preferred. A blank hash becomes null, so assetUrl is
                // asked for no image.
                val fullbody = ServerAuth.assetUrl(character.fullbody_hash.ifBlank { null })
                val fbModifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .clip(RoundedCornerShape(12.dp))

                // Both branches share the same width, 280dp height limit and rounded clip.
                if (fullbody != null) {
                    AsyncImage(
                        model = fullbody,
                        contentDescription = character.name,
                        modifier = fbModifier,
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // If the portrait is missing too, PortraitImage draws nothing and the column
                    // starts with the tags.
                    PortraitImage(character, fbModifier)
                }

                // The tag row is composed only when at least one role is set.
                if (character.is_merchant || character.is_teacher) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (character.is_merchant) {
                            // Only the merchant tag is clickable; it opens MerchantScreen, which
                            // replaces the whole map detail.
                            RoleTag("Торговец", onClick = onMerchant)
                        }
                        if (character.is_teacher) {
                            RoleTag("Учитель", onClick = null)
                        }
                    }
                }
                // A blank description is replaced by muted placeholder text, so the dialog body is
                // never empty.
                Text(
                    character.description.ifBlank { "Об этом человеке пока ничего не известно." },
                    color = if (character.description.isBlank()) AppColors.textMuted else AppColors.textSecondary,
                    fontSize = 14.sp,
                )
                NotesBlock(notes = character.notes)
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}
