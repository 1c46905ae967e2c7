package ru.galvalia.companion.ui.traits

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToTraitsPage(pagerState: PagerState, index: Int) {
    // Suspends until the page animation finishes, so call it from a coroutine.
    pagerState.animateScrollToPage(index)
}
