package ru.galvalia.companion.data

import ru.galvalia.companion.data.api.GalvaliaApi
import ru.galvalia.companion.data.api.TraitDto

/** Каталог черт. */
suspend fun GalvaliaApi.traitCatalog(): List<TraitDto> = traitCatalog()
