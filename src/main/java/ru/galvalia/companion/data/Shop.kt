package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi

/** Skills offered in the shop. */
internal suspend fun shop(api: GalvaliaApi) = api.shop()
