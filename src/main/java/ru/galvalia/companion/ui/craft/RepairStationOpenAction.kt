/*
 * When invoked with no arguments, calls onOpen with the id of the captured station row.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.CraftStationDto

internal class RepairStationOpenAction(
  private val onOpen: (String) -> Unit,
  private val row: CraftStationDto,
) : Function0<Unit> {
  override fun invoke() {
    onOpen(row.id)
  }
}
