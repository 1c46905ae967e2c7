/*
 * A content-type function that returns null for every recipe, whatever its fields.
 */
package ru.galvalia.companion.ui.craft

import ru.galvalia.companion.data.api.CraftRecipeDto

internal object UpgradeListNullContentType : (CraftRecipeDto) -> Any? {
    override fun invoke(item: CraftRecipeDto): Any? = null
}
