/*
 * Renders the salvage entry card, which shows how many salvage options are usable now and opens
 * salvage on click.
 */
package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.galvalia.companion.data.api.SalvageOptionDto

internal class SalvageActionItem(
    private val salvage: List<SalvageOptionDto>,
    private val onOpenSalvage: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only options with have above zero count. For example, have values 0, 2 and 1 give 2, and
        // an empty list gives 0.
        val available = salvage.count { it.have > 0 }
        ActionCard(
            title = "Разобрать",
            description = "Здесь вещи превращаются в материалы. Доступно сейчас: $available",
            onClick = onOpenSalvage,
        )
    }
}
