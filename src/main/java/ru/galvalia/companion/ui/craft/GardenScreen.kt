/*
 * Shows one garden station as a grid of plots, where the user can plant seeds in empty plots and
 * harvest ripe ones. GardenScreen loads a GardenDto through Graph.repository and holds it in an
 * Async state. It re-reads the garden whenever the reload counter changes: after a realtime event
 * in GARDEN_EVENTS, after a retry, or after a finished plot action. Plot actions go through the
 * local act helper, which lets one request run at a time via the busy flag, shows the returned
 * text as a toast and then bumps reload. PlotCard draws each plot, SeedDialog opens while
 * pickedPlot holds a plot index, and the top-level helpers build the labels and plantability
 * checks.
 */
package ru.galvalia.companion.ui.craft

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.GardenDto
import ru.galvalia.companion.data.api.GardenPlotDto
import ru.galvalia.companion.data.api.GardenSeedDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

// Realtime-события, после которых сад перечитывается.
private val GARDEN_EVENTS: Set<String> =
    setOf("garden_changed", "inventory_changed", "project_status", "request_resolved") +
        catalog("craft_stations", "items", "project")

/**
 * Builds the yield text: a fixed amount when min equals max, e.g. ("Wheat", 3, 3) gives "Wheat
 * ×3", otherwise a range, e.g. ("Wheat", 2, 5) gives "Wheat ×2–5".
 */
fun cropLabel(name: String, min: Int, max: Int): String =
    if (min == max) "$name ×$min" else "$name ×$min–$max"

/**
 * Only "ready" and "growing" name the planter; any other state string, including an unknown one,
 * reads as empty.
 */
fun plotStatus(plot: GardenPlotDto): String = when (plot.state) {
    "ready" -> "созрело · посадил(а) ${plot.planted_by_name}"
    "growing" -> "ещё ${plot.left_label} · посадил(а) ${plot.planted_by_name}"
    else -> "пусто"
}

/**
 * Seeds with have of zero or less are dropped, so the dialog lists only seeds the user holds; if
 * none qualify the dialog shows an empty list.
 */
fun plantableSeeds(garden: GardenDto): List<GardenSeedDto> =
    garden.seeds.filter { it.have > 0 }

/**
 * Planting needs both an open station and at least one seed with have above zero; the same seed
 * test also picks the hint text under the title.
 */
fun canPlant(garden: GardenDto): Boolean =
    garden.station.ready && garden.seeds.any { it.have > 0 }

/**
 * Turns either outcome of the harvest into toast text. A non-null awaitingMaster result takes
 * precedence over the harvested name and quantity, and a failure without a message falls back to a
 * generic text, so a failed Result becomes a message instead of an exception.
 */
internal suspend fun harvestPlot(station: CraftStationDto, index: Int): String =
    Graph.repository.gardenHarvest(station.id, index).fold(
        onSuccess = { awaitingMaster(it) ?: "Собрано: ${it.name} ×${it.quantity}" },
        onFailure = { it.message ?: "Не удалось собрать" },
    )

@Composable
fun GardenScreen(station: CraftStationDto) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by station.id, so switching stations starts again from Loading instead of showing the
    // previous garden.
    val state = remember(station.id) { mutableStateOf<Async<GardenDto>>(Async.Loading) }
    // Exists only to restart the loading effect; each increment triggers one more fetch.
    var reload by remember(station.id) { mutableIntStateOf(0) }
    // true, пока выполняется действие с грядкой; повторные нажатия игнорируются.
    val busy = remember { mutableStateOf(false) }
    // Грядка, для которой открыт выбор семени (null — диалог закрыт)
    val pickedPlot = remember(station.id) { mutableStateOf<Int?>(null) }

    // Ошибка фонового рефреша при уже показанном снимке не затирает его.
    LaunchedEffect(station.id, reload) {
        // Runs on first composition and again whenever reload or station.id changes; Compose
        // cancels a running fetch when a key changes, so only the latest fetch writes state.
        val result = Graph.repository.garden(station.id)
        if (state.value is Async.Success && result.isFailure) return@LaunchedEffect
        state.value = result.fold(
            onSuccess = { Async.Success(it) },
            onFailure = { Async.Error(it.message ?: "Не удалось открыть сад") },
        )
    }

    LaunchedEffect(station.id) {
        // Any matching event only bumps reload, so a burst of events leads to restarted fetches in
        // which the last one decides the shown snapshot.
        Realtime.events.collect { if (it in GARDEN_EVENTS) reload++ }
    }

    // Общий «подтверждение сервера → перечитать сад»: тост с исходом действия,
    // затем перезагрузка. Повторный вызов во время активного запроса игнорируется.
    fun act(block: suspend () -> String) {
        // busy is checked and set synchronously before launching, so a second tap in the same
        // frame already sees true and returns.
        if (busy.value) return
        busy.value = true
        // The toast needs the main thread, whatever dispatcher the composition's scope resumes on.
        scope.launch(Dispatchers.Main) {
            // Suspends until the server answers; the returned string becomes the toast text.
            val message = block()
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // busy clears before reload, so the buttons come back even while the refreshed garden
            // is still loading.
            busy.value = false
            reload++
        }
    }

    // The retry in the error box only bumps reload, which reruns the same fetch effect.
    when (val async = state.value) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(async.message, onRetry = { reload++ })
        is Async.Success -> {
            val data = async.data
            Column(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    // The server's station name wins unless it is blank, in which case the name
                    // passed in is shown.
                    Text(
                        text = data.station.name.ifBlank { station.name },
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = AppColors.textPrimary,
                    )
                    Text(
                        text = when {
                            // The closed-station hint is checked first, so it shows even when the
                            // user has seeds, because harvesting still works there.
                            !data.station.ready ->
                                "Сад закрыт — сажать пока нельзя, собрать созревшее можно."
                            data.seeds.any { it.have > 0 } ->
                                "Урожай уходит тому, кто его собрал."
                            else ->
                                "Семян, которые здесь растут, у вас и у группы нет."
                        },
                        color = AppColors.textMuted,
                        fontSize = 12.sp,
                    )
                }
                // Two fixed columns with 8 dp gaps in both directions.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val plots = data.plots
                    items(
                        count = plots.size,
                        key = GardenPlotKey(plots) { it.index },
                        span = GardenPlotSpan(plots, null),
                        contentType = GardenPlotContentType(plots, NullContentType),
                    ) {
                        // it is the position in plots, not plot.index; actions send the plot's own
                        // index to the server.
                        val plot = plots[it]
                        // canPlant also turns false while busy, so every Plant button is disabled
                        // during any action, not only in the card that started it.
                        PlotCard(
                            dto = plot,
                            canPlant = canPlant(data) && !busy.value,
                            busy = busy.value,
                            onPlant = remember(pickedPlot, plot) { PlotSelectAction(plot, pickedPlot) },
                            onHarvest = {
                                act {
                                    // Harvest needs no choice, so it goes straight through act
                                    // without a dialog.
                                    harvestPlot(station, plot.index)
                                }
                            },
                        )
                    }
                }
            }

            // A non-null pickedPlot opens the dialog for that index. The seeds come from the
            // current data, so a reload while the dialog is open refreshes the list.
            pickedPlot.value?.let { plotIndex ->
                val seeds = plantableSeeds(data)
                // pickedPlot is cleared before act, so the dialog closes even when act drops the
                // pick because another action is still running.
                SeedDialog(
                    seeds = seeds,
                    onPick = { seed ->
                        pickedPlot.value = null
                        act {
                            plantSeed(station, plotIndex, seed)
                        }
                    },
                    onDismiss = { pickedPlot.value = null },
                )
            }
        }
    }
}

// Ячейка сетки: пустая грядка — кнопка «Посадить», созревшая — «Собрать»,
// растущая — полоса прогресса.
@Composable
private fun PlotCard(
    dto: GardenPlotDto,
    canPlant: Boolean,
    busy: Boolean,
    onPlant: () -> Unit,
    onHarvest: () -> Unit,
) {
    // ready sets the card color and chooses the harvest button over the progress bar; it needs an
    // exact "ready" match.
    val ready = dto.state == "ready"
    Card(
        modifier = Modifier.fillMaxWidth().heightIn(min = 132.dp),
        // Созревшая грядка выделяется мягким акцентным фоном.
        colors = CardDefaults.cardColors(containerColor = if (ready) AppColors.accentBgSoft else AppColors.surface),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Грядка ${dto.index + 1}", color = AppColors.textMuted, fontSize = 11.sp)
            // Only "empty" shows the Plant button; every other state, including "growing" and
            // unknown ones, gets the crop view.
            if (dto.state == "empty") {
                Text("Пусто", color = AppColors.textSecondary, fontSize = 14.sp)
                Button(
                    onClick = onPlant,
                    enabled = canPlant,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Посадить") }
            } else {
                // A blank hash becomes null before the assetUrl call, and the image is skipped
                // whenever the resulting URL is null.
                val imageUrl = ServerAuth.assetUrl(dto.result_image_hash.ifBlank { null })
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = dto.result_name,
                        modifier = Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(cropLabel(dto.result_name, dto.min, dto.max), fontWeight = FontWeight.Bold, color = AppColors.textPrimary, fontSize = 14.sp)
                Text(plotStatus(dto), color = if (ready) AppColors.success else AppColors.textSecondary, fontSize = 11.sp)
                if (ready) {
                    // The harvest button ignores canPlant and is disabled only while busy, so ripe
                    // plots can be harvested at a closed station, as the hint says.
                    Button(onClick = onHarvest, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Собрать") }
                } else {
                    // Clamped so that a server value outside 0..1, e.g. 1.3, draws as a full bar
                    // and -0.2 draws as an empty one.
                    LinearProgressIndicator(
                        progress = { dto.progress.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

// Выбор семени для посадки.
@Composable
private fun SeedDialog(
    seeds: List<GardenSeedDto>,
    onPick: (GardenSeedDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot only holds Cancel; a seed is chosen by tapping its card, and a tap outside
    // also dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Выберите семя") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The column scrolls, so a long seed list stays reachable inside the dialog.
                seeds.forEach { seed ->
                    Card(
                        onClick = { onPick(seed) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = AppColors.cardAlt),
                    ) { SeedCard(seed) }
                }
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}

// Семя в диалоге: сколько есть, что вырастет и за сколько.
@Composable
private fun SeedCard(seed: GardenSeedDto) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // For example, a seed with have of 4 reads as its name followed by "· есть 4".
        Text("${seed.name} · есть ${seed.have}", fontWeight = FontWeight.Bold, color = AppColors.textPrimary, fontSize = 14.sp)
        Text(
            "${cropLabel(seed.result_name, seed.min, seed.max)} · созреет через ${seed.grow_label}",
            color = AppColors.textSecondary,
            fontSize = 12.sp,
        )
    }
}
