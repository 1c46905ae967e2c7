/*
 * Returns the API's notice list unchanged; errors propagate to callers.
 */
package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.NoticeDto

internal suspend fun fetchNotices(api: GalvaliaApi): List<NoticeDto> = api.notices()
