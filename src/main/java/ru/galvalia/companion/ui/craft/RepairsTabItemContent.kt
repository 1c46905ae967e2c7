package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.galvalia.companion.data.api.CraftStationDto

class RepairsTabItemContent(
  private val items: List<Any?>,
  private val onOpen: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    // Bits 0x6 and 0x30 hold the change state of the scope and the index
    var dirty = changed
    if (changed and 6 == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    }
    if (changed and 0x30 == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    if (dirty and 0x93 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Unchecked element cast; an item that is not a CraftStationDto throws ClassCastException
      // here.
      val s: CraftStationDto = items[index] as CraftStationDto
      composer.startReplaceGroup(-1121072683)
      composer.startReplaceGroup(1072215518)
      // Compares by equality rather than instance, so an equal station keeps the remembered
      // action.
      val invalid = composer.changed(onOpen) or composer.changed(s)
      var action = composer.rememberedValue()
      if (invalid || action === Composer.Empty) {
        action = RepairStationOpenAction(onOpen, s)
        composer.updateRememberedValue(action)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = action as () -> Unit
      composer.endReplaceGroup()
      // Passing 0 as the change flags makes RepairCard check its own arguments.
      RepairCard(s, onClick, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
