package ru.galvalia.companion.ui.skills

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.galvalia.companion.data.api.SkillMemoryDto

@Composable
private fun PagerScope.SkillsPageContent(
    page: Int,
    model: SkillsViewModel,
    openBranches: SnapshotStateList<String?>,
    memory: SkillMemoryDto?,
    context: Context,
) {
    // Page 0 is learned, page 1 is the shop, and any other index falls back to the library.
    val state = when (page) {
        0 -> model.learned
        1 -> model.shop
        else -> model.library
    }
    // openBranches must hold an entry for every page index, because each page keeps its own open
    // branch. A null memory counts as zero free slots.
    SkillsTab(
        state = state,
        library = page == 1,
        learnedTab = page == 0,
        emptyText = when (page) {
            0 -> "У вас пока нет навыков."
            1 -> "Нет доступных для изучения навыков."
            else -> "Мастер пока не открыл ни одной ветки навыков."
        },
        branchActive = openBranches[page],
        onOpenBranch = { openBranches[page] = it },
        onRetry = { model.load() },
        freeSlots = memory?.free ?: 0,
        busy = model.busy,
        onLearn = { memoryId ->
            model.learn(memoryId) {
                // The learn callback receives the message text and shows it as a short toast.
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
        },
    )
}
