/*
 * Calls GalvaliaApi.readNotices, drops anything it returns, and gives callers Unit.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

internal suspend fun GalvaliaApi.markNoticesRead() {
    readNotices()
}
