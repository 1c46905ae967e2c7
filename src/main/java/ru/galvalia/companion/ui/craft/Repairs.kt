package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.CraftStationDto

/** Label for rows with an empty location. */
const val NO_LOCATION = "Без места"

/** Bucket a flat list by location (trimmed), the no-place bucket sorted last. */
private fun groupByLocation(list: List<CraftStationDto>): List<RepairGroup> {
    val by = LinkedHashMap<String, MutableList<CraftStationDto>>()
    // Trimming merges "Hall" and " Hall "; a blank location becomes the empty key.
    list.forEach { by.getOrPut(it.location.trim()) { mutableListOf() }.add(it) }
    // False sorts before true, so the empty key lands last; other keys order by lowercased text.
    return by.entries
        .sortedWith(compareBy({ it.key.isEmpty() }, { it.key.lowercase() }))
        .map { (k, v) ->
            RepairGroup(
                if (k.isEmpty()) NO_LOCATION else k,
                v.sortedBy { it.name.lowercase() },
            )
        }
}

/**
 * Split a repair list into two sections, each grouped by location:
 *  - «Комнаты-станции»: rows that are not rooms,
 *  - «Комнаты»: rows that are rooms.
 * Empty sections are left out.
 */
fun repairSections(rows: List<CraftStationDto>): List<RepairSection> {
    val stations = rows.filterNot { it.isRoom }
    val rooms = rows.filter { it.isRoom }
    // Stations always precede rooms; an empty list yields null and is dropped.
    return listOfNotNull(
        stations.takeIf { it.isNotEmpty() }?.let {
            RepairSection("Комнаты-станции", groupByLocation(it))
        },
        rooms.takeIf { it.isNotEmpty() }?.let {
            RepairSection("Комнаты", groupByLocation(it))
        },
    )
}

/** Restore status label for a row, incl. «идёт восстановление». */
fun repairStatus(row: CraftStationDto): String = when {
    // Checked first, so a non-restorable row shows this even while its state is building.
    !row.restorable -> "Откроет мастер"
    row.state == "building" -> "Идёт восстановление"
    else -> "Нужно восстановить"
}
