package ru.galvalia.companion.ui.notes

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun FlowRowScope.NoteTagChips(tagHints: List<String>, tag: MutableState<String>) {
    // Choosing a chip overwrites the tag, and the chip equal to the tag shows as chosen.
    tagHints.forEach { t ->
        val chosen = t == tag.value
        // Keyed by holder and tag, so recomposition reuses the lambda.
        val onChosen = remember(tag, t) { { tag.value = t } }
        TagChip(t, chosen, onChosen)
    }
}
