/*
 * Packages a request to craft one recipe as a no-argument callback that a card can use as its
 * click handler.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

import ru.galvalia.companion.data.api.CraftRecipeDto

internal class CraftRecipeAction(
    private val vm: CraftViewModel,
    private val recipe: CraftRecipeDto,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Only the recipe id goes to the view model, and each click builds a new toast callback
        // for the reply message.
        vm.craft(recipe.id, CraftToastCallback(context))
    }
}
