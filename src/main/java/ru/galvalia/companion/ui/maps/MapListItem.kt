package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.galvalia.companion.data.api.PlayerMapDto

@Composable
private fun LazyItemScope.MapListItem(
    items: List<PlayerMapDto>, stack: SnapshotStateList<String>, index: Int,
) {
    val options = items[index]
    // Each click pushes the map id onto stack, so repeated clicks add duplicates.
    MapRow(options, onClick = { stack.add(options.id) })
}
