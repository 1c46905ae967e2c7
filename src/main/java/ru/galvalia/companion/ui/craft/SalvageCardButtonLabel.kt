package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.galvalia.companion.data.api.SalvageOptionDto

internal class SalvageCardButtonLabel(
  private val options: List<SalvageOptionDto>,
  private val expanded: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
    if (changed and 0x11 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1957745573, changed, -1, "ru.galvalia.companion.ui.craft.SalvageCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CraftScreen.kt:877)")
      }
      // Reading expanded.value here recomposes the label on toggle; when collapsed with three
      // options, it shows "Выбрать (3)".
      TextKt.Text__4IGK_g(if (expanded.value) "Свернуть" else "Выбрать (" + options.size + ")", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
