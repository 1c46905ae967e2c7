package ru.galvalia.companion.ui.craft

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.galvalia.companion.data.api.CraftRecipeDto

class RecipeListItemContent(
  private val items: List<Any?>,
  private val vm: CraftViewModel,
  private val context: Context,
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
    // Skips only when the masked bits equal 0x92: scope and index both marked unchanged, bit 0
    // clear, and the composer allows skipping.
    if (dirty and 0x93 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // Unchecked element cast; an item that is not a CraftRecipeDto throws ClassCastException
      // here.
      val r: CraftRecipeDto = items[index] as CraftRecipeDto
      composer.startReplaceGroup(-1304221702)
      val busy: Boolean = vm.busy
      // The inner group holds only the remembered click action and must close before RecipeCard
      // runs.
      composer.startReplaceGroup(927760525)
      // The action is rebuilt when vm, r or context is a different instance; otherwise the
      // remembered one is reused across recompositions.
      val invalid = composer.changedInstance(vm) or composer.changedInstance(r) or composer.changedInstance(context)
      var action = composer.rememberedValue()
      // Composer.Empty means nothing has been remembered yet, as on the first composition.
      if (invalid || action === Composer.Empty) {
        action = RecipeListCardAction(vm, r, context)
        composer.updateRememberedValue(action)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = action as () -> Unit
      composer.endReplaceGroup()
      RecipeCard(r, busy, onClick, composer, CraftRecipeDto.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
