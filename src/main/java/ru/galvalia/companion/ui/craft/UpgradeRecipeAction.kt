/*
 * Packages a request to craft an upgrade recipe as a no-argument callback for a click handler.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

import ru.galvalia.companion.data.api.CraftRecipeDto

internal class UpgradeRecipeAction(
    private val vm: CraftViewModel,
    private val recipe: CraftRecipeDto,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Only the recipe id is sent, and each click makes a new toast callback for the result
        // message.
        vm.craft(recipe.id, UpgradeToastCallback(context))
    }
}
