/*
 * Maps a lazy-list index to a key by applying the key function to the recipe at that index.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.CraftRecipeDto

internal class RecipeListKey(
    private val key: (CraftRecipeDto) -> Any,
    private val items: List<CraftRecipeDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
