/*
 * Suspending shorthand that returns the StackDto list from GalvaliaApi.group.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.StackDto

internal suspend fun GalvaliaApi.fetchGroup(): List<StackDto> = group()
