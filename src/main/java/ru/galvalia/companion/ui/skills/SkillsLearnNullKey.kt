package ru.galvalia.companion.ui.skills

import androidx.compose.runtime.Composable

/**
 * The returned lambda ignores its argument and yields null for every item.
 */
@Composable
private fun SkillsLearnNullKey(): (Any) -> Any? = { null }
