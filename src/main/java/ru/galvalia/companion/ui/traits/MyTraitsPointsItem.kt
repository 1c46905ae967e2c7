package ru.galvalia.companion.ui.traits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galvalia.companion.data.api.MyTraitsDto

internal class MyTraitsPointsItem(private val data: MyTraitsDto) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // One fixed item that shows all of data; the scope is not used.
        PointsCard(data)
    }
}
