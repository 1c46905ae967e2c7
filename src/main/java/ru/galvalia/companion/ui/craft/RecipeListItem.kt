/*
 * Renders one recipe row of a lazy list. It finds the recipe by index, reads the view model's busy
 * flag and shows a card whose click crafts that recipe.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.galvalia.companion.data.api.CraftRecipeDto

internal class RecipeListItem(
    private val items: List<CraftRecipeDto>,
    private val vm: CraftViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items.
        val recipe = items[i]
        val busy = vm.busy
        // Keying remember on vm, recipe and context keeps one action instance across
        // recompositions until one of them changes.
        RecipeCard(recipe, busy, remember(vm, recipe, context) { CraftRecipeAction(vm, recipe, context) })
    }
}
