/*
 * Renders one crafting station as a clickable card in a lazy list, labelled with the number of
 * recipes tied to that station. Every card built from this item shares one MutableIntState holding
 * a height in pixels and uses it as the card's minimum height. The card's size-change handler is
 * built from that same state. The station is fetched by index, and a click passes it to onOpen.
 */
package ru.galvalia.companion.ui.craft

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density

import ru.galvalia.companion.data.api.CraftRecipeDto
import ru.galvalia.companion.data.api.CraftStationDto
import ru.galvalia.companion.ui.theme.AppColors

internal class StationListItem(
    private val items: List<CraftStationDto>,
    private val recipes: List<CraftRecipeDto>,
    private val density: Density,
    private val onOpen: (CraftStationDto) -> Unit,
    private val tallest: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val dto = items[i]
        // The count is the size of the list returned by recipesOfStation for this station id.
        val cnt = recipesOfStation(recipes, dto.id).size
        val cardColors = CardDefaults.cardColors(containerColor = AppColors.surface)
        Card(
            onClick = { onOpen(dto) },
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = with(density) { tallest.intValue.toDp() })
                .onSizeChanged(remember { TallestSizeChanged(tallest) }),
            colors = cardColors,
        ) {
            StationCardContent(dto, cnt)
        }
    }
}
