/*
 * Returns the API's storages result as is, with no arguments passed.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun storages(api: GalvaliaApi) = api.storages()
