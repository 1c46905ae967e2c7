/*
 * Shows one recipe row by taking the recipe at the index, reading the view model's busy flag and
 * handing both, with an upgrade callback, to RecipeCard.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.galvalia.companion.data.api.CraftRecipeDto

// Row of the recipe list on the upgrade screen.
@Composable
fun CraftUpgradeItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CraftRecipeDto>,
    vm: CraftViewModel,
    context: Context
) {
    // The index must be within items, or this lookup throws.
    val dto = items[index]
    val busy = vm.busy
    // The callback is rebuilt only when the view model, recipe or context changes.
    val onUpgrade = remember(vm, dto, context) { { vm.upgrade(dto, context) } }
    RecipeCard(dto, busy, onUpgrade)
}
