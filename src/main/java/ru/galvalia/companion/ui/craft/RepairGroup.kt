package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.CraftStationDto

/** Rows that share one location. */
data class RepairGroup(val location: String, val rows: List<CraftStationDto>)
