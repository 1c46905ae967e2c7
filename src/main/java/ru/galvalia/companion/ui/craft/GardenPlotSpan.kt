/*
 * Adapts an optional per-plot grid span lambda to a scope-and-index form by reading the plot from
 * the list at that index.
 */
package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.galvalia.companion.data.api.GardenPlotDto

/**
 * Returns null when no span is given; each index passed later must be within items.
 */
internal fun GardenPlotSpan(
    items: List<GardenPlotDto>,
    span: (LazyGridItemSpanScope.(GardenPlotDto) -> GridItemSpan)?,
): ((LazyGridItemSpanScope, Int) -> GridItemSpan)? =
    span?.let { { scope, i -> span(scope, items[i]) } }
