package ru.galvalia.companion.ui.stacks

import ru.galvalia.companion.data.api.StackDto

// Ссылка на stackKey, используемая как key элементов списка.
private val StackKeyFunction: (StackDto) -> String = StackDto::stackKey
