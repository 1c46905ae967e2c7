package ru.galvalia.companion.ui.notices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import ru.galvalia.companion.Graph

/**
 * Process-wide signal emitted once all notices have been successfully
 * marked read, so other visible sections can refetch their "read" state.
 */
object NoticesRead {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One buffer slot lets tryEmit succeed without suspending; with no subscribers the signal is
     * simply lost.
     */
    private val _marked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val marked: SharedFlow<Unit> = _marked

    fun markAll() {
        scope.launch {
            val result = Graph.repository.markNoticesRead()
            // Failure emits nothing, so other sections keep their current state.
            if (result.isSuccess) _marked.tryEmit(Unit)
        }
    }
}
