package ru.galvalia.companion.ui.common

import kotlinx.serialization.KSerializer

/** Где секция хранит свою удачную загрузку в OfflineCache: ключ файла и сериализатор. */
data class CacheSpec<T>(val key: String, val serializer: KSerializer<T>)
