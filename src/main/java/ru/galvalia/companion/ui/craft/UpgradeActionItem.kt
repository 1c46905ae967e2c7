/*
 * Renders the upgrade entry card, which shows how many upgrade recipes are usable now and opens
 * upgrades on click.
 */
package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.galvalia.companion.data.api.CraftRecipeDto

internal class UpgradeActionItem(
    private val upgrades: List<CraftRecipeDto>,
    private val onOpenUpgrade: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Counts recipes flagged available rather than using the list size, so two of five
        // available shows 2.
        val available = upgrades.count { it.available }
        ActionCard(
            title = "Улучшить",
            description = "Вещь становится следующей ступенью. Доступно сейчас: $available",
            onClick = onOpenUpgrade,
        )
    }
}
