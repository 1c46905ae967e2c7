package ru.galvalia.companion.ui.craft

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadCollector<T : Any?>(
    private val reload: MutableIntState,
) : FlowCollector<String> {
    /**
     * Incrementing rather than assigning makes every matching event change the state value.
     */
    override suspend fun emit(value: String) {
        if (value in GARDEN_EVENTS) reload.intValue = reload.intValue + 1
    }
}
