/*
 * Turns an optional per-plot key function into an index-based one, or returns null when no key is
 * given.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.GardenPlotDto

internal fun GardenPlotKey(
    items: List<GardenPlotDto>,
    key: ((GardenPlotDto) -> Any)?,
): ((Int) -> Any)? = key?.let { { key(items[it]) } }
