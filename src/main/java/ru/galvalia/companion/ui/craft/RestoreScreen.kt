/*
 * Shows one craft station's restoration progress and lets the player put time into the current
 * stage. RestoreScreen loads a RestoreDto through the repository, then reloads it when the reload
 * counter is bumped: by a matching realtime event, by the error box's retry, or after a work
 * attempt. canWork and workHint read the same stage fields as the server data, so the button's
 * enabled state and its label come from one snapshot. StageCard draws each stage, and the repair
 * card adds its material list through the extra slot.
 */
package ru.galvalia.companion.ui.craft

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.RestoreDto
import ru.galvalia.companion.data.api.RestoreLogDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Realtime event names that trigger a reload of this screen: four fixed names plus whatever names
 * catalog yields for the listed kinds.
 */
private val RESTORE_EVENTS = setOf(
    "restore_changed",
    "inventory_changed",
    "project_status",
    "request_resolved",
) + catalog("craft_stations", "recipes", "items", "players", "project")

/** Целые числа без дробной части, дробные — через запятую. */
fun amountLabel(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString()
    else value.toString().replace('.', ',')

/** Доля вложенного от нужного, 0..1; при needed <= 0 — 1. */
fun stageProgress(invested: Double, needed: Double): Float =
    if (needed <= 0) 1f else (invested / needed).toFloat().coerceIn(0f, 1f)

/** Текст на кнопке работы: что сейчас можно сделать. */
fun workHint(restore: RestoreDto): String = when {
    // The order of branches matters, and the first match wins; a finished station reports done
    // even if other fields would give another hint.
    restore.stage == "done" -> "Работы закончены"
    // Missing repair materials are reported before time, because no amount of time helps until
    // materials are available.
    restore.stage == "repair" && restore.repair.lacking.isNotEmpty() ->
        "Не хватает материалов для ремонта"
    // A repair stage with needed <= 0 is exempt, so stage "repair", needed 0, work_amount 0 falls
    // through to the generic label "Работать (0 ед. времени)", matching canWork, which returns
    // true for that case.
    restore.work_amount <= 0 && !(restore.stage == "repair" && restore.repair.needed <= 0) ->
        "На эту половину дня время уже потрачено"
    // The approval flag only changes the wording; canWork ignores it.
    restore.approval ->
        "Работать (${amountLabel(restore.work_amount)} ед.) — с одобрения мастера"
    else -> "Работать (${amountLabel(restore.work_amount)} ед. времени)"
}

/** Работать можно на уборке при оставшемся времени и на ремонте, если хватает материалов. */
fun canWork(restore: RestoreDto): Boolean = when (restore.stage) {
    "cleanup" -> restore.work_amount > 0
    "repair" -> restore.repair.lacking.isEmpty() &&
        (restore.work_amount > 0 || restore.repair.needed <= 0)
    else -> false
}

@Composable
fun RestoreScreen(station: CraftStationDto, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on station.id, so switching stations drops the old data and shows the loading state
    // again.
    var state by remember(station.id) { mutableStateOf<Async<RestoreDto>>(Async.Loading) }
    // Counter whose only job is to restart the loading effect; each increment triggers a fresh
    // fetch.
    var reload by remember(station.id) { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    // Restarts on a new station or a bumped reload, and Compose cancels any fetch still in flight
    // from the previous key.
    LaunchedEffect(station.id, reload) {
        val result = Graph.repository.restore(station.id)
        // Once data has been shown, a failed refresh is ignored and the old data stays on screen;
        // only a failure with nothing loaded yet shows the error box.
        if (state is Async.Success && result.isFailure) return@LaunchedEffect
        result.fold(
            { state = Async.Success(it) },
            { state = Async.Error(it.message ?: "Не удалось открыть станцию") },
        )
    }

    // Keyed only on the station, so the collector is not restarted by reloads; each event in
    // RESTORE_EVENTS triggers one reload.
    LaunchedEffect(station.id) {
        Realtime.events.collect { event ->
            if (event in RESTORE_EVENTS) reload++
        }
    }

    // The retry in the error box bumps reload, which reruns the loading effect above.
    when (val current = state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(current.message) { reload++ }
        is Async.Success -> {
            val restore = current.data
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Falls back to the name passed in when the loaded station name is blank.
                Text(
                    text = restore.station.name.ifBlank { station.name },
                    color = AppColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Non-restorable stations show only the title and this note.
                if (!restore.restorable) {
                    Text(
                        text = "Эту станцию мастер откроет сам — вкладывать сюда нечего.",
                        color = AppColors.textMuted,
                        fontSize = 13.sp,
                    )
                    // Leaves the Column early, so no time line, stage cards, work button or log
                    // are drawn.
                    return@Column
                }

                // For example, time_left 1.5 reads "1,5" and 2.0 reads "2".
                Text(
                    text = "Осталось времени на эту половину дня: ${amountLabel(restore.time_left)}",
                    color = AppColors.textMuted,
                    fontSize = 12.sp,
                )

                // Уборку показываем, только если она этой станции нужна.
                if (restore.cleanup.needed > 0) {
                    // A card is highlighted only when its stage is the current one.
                    StageCard("Уборка", restore.stage == "cleanup",
                        restore.cleanup.invested, restore.cleanup.needed)
                }
                // The repair card is always shown; with needed <= 0 it reads "готово" and has no
                // progress bar.
                StageCard("Ремонт", restore.stage == "repair",
                    restore.repair.invested, restore.repair.needed) {
                    // Материалы ремонта: пока не внесены — список с наличием.
                    if (restore.repair.materials.isNotEmpty()) {
                        Text(
                            text = if (restore.repair.materials_taken) "Материалы внесены"
                            else "Материалы — спишутся разом с первым вкладом в ремонт:",
                            color = AppColors.textSecondary,
                            fontSize = 12.sp,
                        )
                        // Per-material rows appear only until the materials are taken; after that,
                        // only the heading line remains.
                        if (!restore.repair.materials_taken) {
                            restore.repair.materials.forEach { material ->
                                Row(modifier = Modifier.fillMaxWidth()) {
                                    Text(material.name, modifier = Modifier.weight(1f),
                                        color = AppColors.textPrimary, fontSize = 13.sp)
                                    // Green once have reaches need; for example, "2 / 3" is red.
                                    Text("${material.have} / ${material.need}",
                                        color = if (material.have >= material.need)
                                            AppColors.success else AppColors.error,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                // Вложить время в текущий этап.
                val workEnabled = canWork(restore) && !busy
                // Besides enabled, the busy check in onClick stops a second tap that lands before
                // recomposition disables the button.
                Button(
                    onClick = {
                        if (busy) return@Button
                        busy = true
                        // The toast needs the main thread, whatever dispatcher the composition's scope resumes on.
                        scope.launch(Dispatchers.Main) {
                            // This restore is the snapshot captured when the button was clicked;
                            // it is used later for the station name in the success text.
                            val result = Graph.repository.restoreWork(station.id)
                            val message = result.fold(
                                {
                                    // A non-null text from awaitingMaster takes precedence;
                                    // otherwise the text is the finished message or the amount
                                    // invested.
                                    awaitingMaster(it)
                                        ?: if (it.finished) "Готово — «${restore.station.name}» восстановлена"
                                        else "Вложено ${amountLabel(it.amount)} ед. времени"
                                },
                                { it.message ?: "Не удалось поработать" },
                            )
                            // A toast is shown for both success and failure.
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            // busy is cleared before the reload, so the button can re-enable when
                            // the refreshed data arrives.
                            busy = false
                            // The screen refreshes itself, and onChanged lets the caller refresh
                            // its own view.
                            reload++
                            onChanged()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = workEnabled,
                ) { Text(workHint(restore)) }

                // The heading and entries appear only when there is at least one log entry.
                if (restore.log.isNotEmpty()) {
                    Text(text = "Кто работал",
                        color = AppColors.textSecondary, fontSize = 12.sp)
                    // Only the first ten entries are shown, in the order the log provides.
                    restore.log.take(10).forEach { entry: RestoreLogDto ->
                        Text(
                            text = buildString {
                                append(entry.player_name)
                                append(" — ")
                                append(entry.stage_label)
                                // The amount is shown only when positive, so an entry reads like
                                // "name — stage, 1,5 (note)" or just "name — stage".
                                if (entry.amount > 0) append(", ${amountLabel(entry.amount)}")
                                // Blank notes are omitted entirely, with no empty parentheses.
                                if (entry.note.isNotBlank()) append(" (${entry.note})")
                            },
                            color = AppColors.textMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Карточка этапа: вложено против нужного, прогресс-бар и дополнительное
 *  содержимое (материалы для ремонта). */
@Composable
private fun StageCard(
    title: String,
    active: Boolean,
    invested: Double,
    needed: Double,
    extra: @Composable () -> Unit = {},
) {
    // The active stage gets the soft accent background, and other stages use the plain surface
    // colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (active) AppColors.accentBgSoft else AppColors.surface,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The title takes the remaining width, and the status text sits at the right edge.
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // При needed <= 0 этап считается готовым.
                val done = needed <= 0 || invested >= needed
                // For example, invested 3 and needed 4 give "3 / 4"; invested 4 or needed 0 give
                // "готово".
                Text(
                    text = if (done) "готово" else "${amountLabel(invested)} / ${amountLabel(needed)}",
                    color = if (done) AppColors.success else AppColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            // The bar appears only when something is needed; stageProgress clamps the value, so
            // invested 3 and needed 4 gives 0.75, and 5 against 4 gives 1.
            if (needed > 0) {
                LinearProgressIndicator(
                    progress = { stageProgress(invested, needed) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The caller's slot is drawn last, under the bar; it is empty by default, and the
            // repair stage passes its materials here.
            extra()
        }
    }
}
