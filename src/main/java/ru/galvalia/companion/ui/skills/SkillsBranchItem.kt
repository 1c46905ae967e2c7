package ru.galvalia.companion.ui.skills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galvalia.companion.data.api.SkillDto

@Composable
private fun SkillsBranchItem(
    items: List<Pair<String?, List<SkillDto>>>,
    onOpenBranch: (String?) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    // Not remembered, so this is rebuilt on every composition; the click passes the branch, which
    // may be null.
    return { index: Int ->
        val (branch, group) = items[index]
        BranchCard(branch = branch, count = group.size, onClick = { onOpenBranch(branch) })
    }
}
