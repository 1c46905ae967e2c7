/*
 * Shows the inventory as a four-page pager with a scrolling row of filter chips above it. The
 * chips and swipes share one PagerState, so the highlighted chip follows the current page
 * whichever way it changed. Tapping a chip starts an animated scroll in a coroutine scope tied to
 * the composition. Pages 0 and 1 reuse StacksScreen in two modes, page 2 shows storages, and page
 * 3 shows the item library.
 */
package ru.galvalia.companion.ui.inventory

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.galvalia.companion.ui.stacks.StacksMode
import ru.galvalia.companion.ui.stacks.StacksScreen
import ru.galvalia.companion.ui.stacks.StoragesScreen
import ru.galvalia.companion.ui.theme.AppColors

/**
 * The position of each title must match the page number handled in the pager's when block, because
 * chip index and page index are compared directly.
 */
private val TABS = listOf("Личный", "Общий", "Склады", "Библиотека")

/** Инвентарь: четыре вкладки — «Личный», «Общий», «Склады» и «Библиотека».
 *  Вкладки переключаются свайпом (HorizontalPager) и через верхние
 *  chip-фильтры в горизонтальном скролле. */
@Composable
fun InventoryScreen() {
    // The page count comes from the size of TABS, so adding a title adds a page that falls into
    // the else branch unless a matching case is added.
    val pager = rememberPagerState { TABS.size }
    // animateScrollToPage is a suspend function, so chip clicks need this scope, which is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        // The horizontal scroll keeps every chip reachable when the titles are wider than the
        // screen.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TABS.forEachIndexed { index, title ->
                FilterChip(
                    selected = pager.currentPage == index,
                    onClick = { scope.launch { pager.animateScrollToPage(index) } },
                    label = { Text(title) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppColors.accentBgSoft,
                    ),
                )
            }
        }
        // weight(1f) gives the pager all the height left below the chip row.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                0 -> StacksScreen(StacksMode.PERSONAL)
                1 -> StacksScreen(StacksMode.GROUP)
                2 -> StoragesScreen()
                else -> ItemLibraryScreen()
            }
        }
    }
}
