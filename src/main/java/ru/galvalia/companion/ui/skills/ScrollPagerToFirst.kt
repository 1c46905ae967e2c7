package ru.galvalia.companion.ui.skills

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the pager has finished animating to the first page.
 */
private suspend fun CoroutineScope.ScrollPagerToFirst(pager: PagerState) {
    pager.animateScrollToPage(0)
}
