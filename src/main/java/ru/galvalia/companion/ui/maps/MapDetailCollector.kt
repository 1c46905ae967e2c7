package ru.galvalia.companion.ui.maps

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Увеличивает счётчик перезагрузки на каждое событие из MAP_EVENTS. */
private class MapDetailCollector(
    private val reload: MutableIntState,
) : FlowCollector<String> {
    /**
     * Other values are ignored; each matching event, repeats included, adds exactly one.
     */
    override suspend fun emit(value: String) {
        if (MAP_EVENTS.contains(value)) reload.intValue += 1
    }
}
