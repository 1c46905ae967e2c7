package ru.galvalia.companion.ui.common

/** Состояние загрузки данных экрана. */
sealed interface Async<out T> {
    object Loading : Async<Nothing>

    /** fromCache — данные взяты из оффлайн-кэша, а не с сервера. */
    data class Success<T>(val data: T, val fromCache: Boolean = false) : Async<T>

    data class Error(val message: String) : Async<Nothing>
}
