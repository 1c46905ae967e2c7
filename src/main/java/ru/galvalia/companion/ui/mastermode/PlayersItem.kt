package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.galvalia.companion.data.api.MasterPlayerDto

/** Строка списка игроков; нажатие открывает выбранного игрока. */
internal class PlayersItem(
    private val items: List<MasterPlayerDto>,
    private val openState: MutableState<MasterPlayerDto?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        // The click captures this row's dto, so tapping stores exactly this player in openState,
        // replacing any earlier one.
        PlayerRow(dto) { openState.value = dto }
    }
}
