package ru.galvalia.companion.ui.skills

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the animation ends; the index is passed through unchanged.
 */
private suspend fun CoroutineScope.ScrollPagerToIndex(pager: PagerState, index: Int) {
    pager.animateScrollToPage(index)
}
