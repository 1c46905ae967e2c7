package ru.galvalia.companion.ui.stacks

/** Личный / групповой режим списка стеков. */
enum class StacksMode { PERSONAL, GROUP }
