package ru.galvalia.companion.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.OfflineState
import ru.galvalia.companion.data.net.Realtime

/**
 * Секция с данными, которая сама обновляется, когда приходит событие проекта из [Realtime].
 *
 * Экран только описывает: `fetch` (читать с сервера) и какие события его касаются. Всё
 * остальное — события, видимость экрана, отложенная перезагрузка, схлопывание частых обновлений,
 * показ кэша при ошибке — секция берёт на себя.
 *
 * @param events типы событий, при которых данные нужно перечитать.
 * @param quietMs задержка после события перед перезагрузкой — события, пришедшие за это время,
 *   дают одну загрузку.
 * @param cache куда класть удачную загрузку и откуда показывать при ошибке; null — не кэшировать.
 * @param fetch само чтение с сервера; единственный источник данных секции.
 */
class LiveSection<T>(
    private val scope: CoroutineScope,
    events: Set<String>,
    private val quietMs: Long = DEFAULT_QUIET_MS,
    private val cache: CacheSpec<T>? = null,
    private val fetch: suspend () -> Result<T>,
) {
    var state: Async<T> by mutableStateOf(Async.Loading)
        private set

    /** Секция показана. */
    private var visible = true

    /** Пришло событие, пока секция была спрятана. Перечитаем при возврате (см. [onVisible]). */
    private var missedEvent = false

    private var refreshJob: Job? = null

    init {
        // The first fetch starts before the event subscription, so state begins as Loading and
        // events that arrive before the collector starts are not seen.
        reload()
        if (events.isNotEmpty()) {
            // The collector lives as long as the scope; an empty events set skips the
            // subscription.
            scope.launch { Realtime.events.collect { if (it in events) onProjectEvent() } }
        }
    }

    /** Сбросить состояние в загрузку и перечитать; ошибка показывается сразу. */
    fun reload() {
        state = Async.Loading
        scope.launch { apply(fetch(), silent = false) }
    }

    /** Перечитать, не сбрасывая уже показанные данные. */
    fun refresh() {
        scope.launch { apply(fetch(), silent = true) }
    }

    /** Секция показана. Если событие пришло, пока её не было, — перечитать. */
    fun onVisible() {
        visible = true
        if (missedEvent) {
            missedEvent = false
            refresh()
        }
    }

    /** Секция скрыта — отменяем отложенную перезагрузку; она пройдёт при возврате. */
    fun onHidden() {
        visible = false
        if (refreshJob?.isActive == true) missedEvent = true
        refreshJob?.cancel()
    }

    /**
     * While hidden, any number of events collapses into a single flag and one refresh on return.
     */
    internal fun onProjectEvent() {
        if (!visible) {
            missedEvent = true
            return
        }
        // Перезагрузка уже запланирована — новое событие ничего не меняет, таймер не трогаем.
        if (refreshJob?.isActive == true) return
        // The timer is not restarted, so events within quietMs of the first one share this single
        // fetch. Example: events at 0, 500 and 1900 ms give one fetch at 2000 ms.
        refreshJob = scope.launch {
            delay(quietMs)
            apply(fetch(), silent = true)
        }
    }

    /**
     * reload, refresh and the timer fetch run independently; whichever finishes last sets state.
     */
    private fun apply(result: Result<T>, silent: Boolean) {
        result.fold(
            onSuccess = { data ->
                state = Async.Success(data)
                OfflineState.gotFreshData()
                cache?.let { scope.launch { Graph.cache.save(it.key, it.serializer, data) } }
            },
            onFailure = { e ->
                // Silent-refresh не трогает данные, если что-то уже показано.
                if (!silent || state !is Async.Success) {
                    // The cache read suspends, so state keeps its previous value until the read
                    // finishes.
                    scope.launch {
                        // Ошибка — пробуем показать кэш.
                        val cached = cache?.let { Graph.cache.load(it.key, it.serializer) }
                        if (cached != null) {
                            state = Async.Success(cached, fromCache = true)
                            OfflineState.servedFromCache()
                        } else {
                            // A null exception message falls back to the fixed text.
                            state = Async.Error(e.message ?: "Ошибка загрузки")
                        }
                    }
                }
            },
        )
    }

    companion object {
        /** Задержка по умолчанию перед перезагрузкой. */
        const val DEFAULT_QUIET_MS = 2000L
    }
}
