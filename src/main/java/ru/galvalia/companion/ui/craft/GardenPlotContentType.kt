/*
 * Adapts a per-plot content-type lambda into an index-based lookup that reads each plot from the
 * given list.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.GardenPlotDto

internal fun GardenPlotContentType(
    items: List<GardenPlotDto>,
    contentType: (GardenPlotDto) -> Any?,
): (Int) -> Any? =
    { contentType(items[it]) }
