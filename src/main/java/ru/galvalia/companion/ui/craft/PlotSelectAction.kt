/*
 * A no-argument click action that marks a plot for planting by writing its index into shared
 * state.
 */
package ru.galvalia.companion.ui.craft

import androidx.compose.runtime.MutableState
import ru.galvalia.companion.data.api.GardenPlotDto

internal class PlotSelectAction(
    private val plot: GardenPlotDto,
    private val planting: MutableState<Int?>,
) : Function0<Unit> {
    override fun invoke() {
        // Compose readers of planting see this write and recompose.
        planting.value = plot.index
    }
}
