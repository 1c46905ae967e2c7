package ru.galvalia.companion.ui.traits

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

/** Содержимое страниц: 0 — мои черты, 1 — черты героя, остальные — каталог. */
internal class TraitsPagerContent(private val vm: TraitsViewModel) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // Any page other than 0 or 1 falls through to the catalog, so a new tab needs its own
        // branch.
        when (page) {
            0 -> MyTraitsTab(vm)
            1 -> HeroTraitsTab(vm)
            else -> CatalogTab(vm)
        }
    }
}
