package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import ru.galvalia.companion.ui.theme.AppColors

internal class RepairsTabGroupLocation(
  private val group: RepairGroup,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
    // Skips when the parameter is marked unchanged and bit 0 is clear, but only while the composer
    // is skipping.
    if (changed and 0x11 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1652387284, changed, -1, "ru.galvalia.companion.ui.craft.RepairsTab.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CraftScreen.kt:527)")
      }
      // Padding mask 13 keeps start, end and bottom at their defaults, so only the 2 dp top
      // padding is set.
      TextKt.Text__4IGK_g(group.location, PaddingKt.`padding_qDBjuR0$default`(Modifier, 0f, Dp.constructor_impl(2f), 0f, 0f, 13, null), AppColors.INSTANCE.getTextMuted_0d7_KjU(), TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3120, 0, 131056)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
