package ru.galvalia.companion.ui.craft

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.data.api.GardenDto
import ru.galvalia.companion.data.api.GardenPlotDto

internal class GardenPlotItem(
    private val items: List<GardenPlotDto>,
    private val garden: GardenDto,
    private val planting: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val reload: MutableIntState,
    private val station: CraftStationDto,
    private val busy: MutableState<Boolean>,
) {
    /**
     * it is a grid index into items, so items must cover every index.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(
        it: Int,
    ) {
        val plot = items[it]
        // Planting is offered only when canPlant holds and no action is busy.
        PlotCard(
            plot = plot, canPlant = canPlant(garden) && !busy.value, busy = busy.value,
            onSelect = remember(planting, plot) { PlotSelectAction(plot, planting) },
            onHarvest = {
                act(scope, busy, context, reload) {
                    // Same shape as plantSeed: awaitingMaster text first, else harvested name and
                    // quantity.
                    Graph.repository.gardenHarvest(station.id, plot.index).fold(
                        onSuccess = { awaitingMaster(it) ?: "Собрано: ${it.name} ×${it.quantity}" },
                        onFailure = { it.message ?: "Не удалось собрать" },
                    )
                }
            },
        )
    }
}
