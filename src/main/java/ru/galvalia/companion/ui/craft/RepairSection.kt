package ru.galvalia.companion.ui.craft

/** A titled block of location groups. */
data class RepairSection(val title: String, val groups: List<RepairGroup>)
