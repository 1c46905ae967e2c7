/*
 * Shows a character's traits in three swipeable pages: the player's own traits with a points
 * summary, hero traits, and a searchable catalog. TraitsScreen holds one pager whose current page
 * drives the chip row, and each page reads a loading, error or success state from the shared
 * TraitsViewModel. The two trait lists and the catalog pass their lists through traitSections,
 * which inserts kind and group headers before each TraitCard. The catalog search goes through
 * filterTraits, which is also callable from outside.
 */
package ru.galvalia.companion.ui.traits

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.galvalia.companion.data.api.MyTraitsDto
import ru.galvalia.companion.data.api.TraitDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/**
 * The order here must match the page numbers in TraitsScreen's when: index 0 is own traits, 1 is
 * hero traits, and anything else is the catalog.
 */
private val TABS = listOf("Мои черты", "Черты героя", "Справочник")

/**
 * Any kind outside the four listed falls back to a generic title instead of failing.
 */
private fun kindTitle(kind: String): String = when (kind) {
    "hero" -> "Черты героя"
    "positive" -> "Положительные черты"
    "negative" -> "Отрицательные черты"
    "neutral" -> "Нейтральная черта"
    else -> "Прочее"
}

/**
 * Unknown kinds and "positive" share the accent color, so only hero and negative sections stand
 * out.
 */
private fun kindColor(kind: String): Color = when (kind) {
    "hero" -> AppColors.gold
    "positive" -> AppColors.accent
    "negative" -> AppColors.error
    else -> AppColors.accent
}

@Composable
fun TraitsScreen(model: TraitsViewModel = viewModel()) {
    KeepFresh(model.sections)
    // The page count is read from TABS, so adding a title adds a page, but the when below also
    // needs a matching branch.
    val pagerState = rememberPagerState(pageCount = { TABS.size })
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip shows as selected only when its index equals the pager's current page, so
            // swiping and tapping stay in step. A tap starts an animated scroll in a coroutine
            // because animateScrollToPage is a suspend call.
            TABS.forEachIndexed { index, title ->
                FilterChip(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                    label = { Text(title) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppColors.accentBgSoft,
                    ),
                )
            }
        }
        // weight(1f) gives the pager all the height left below the chip row.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                0 -> MyTraitsTab(model)
                1 -> HeroTraitsTab(model)
                else -> CatalogTab(model)
            }
        }
    }
}

@Composable
private fun MyTraitsTab(model: TraitsViewModel) {
    // Reads the same model.mine state as HeroTraitsTab, so both pages load, fail and retry
    // together through model.load().
    when (val state = model.mine) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(state.message) { model.load() }
        is Async.Success -> {
            val mine = state.data
            // When the own-trait list is empty, the points card is not shown either, even if the
            // balance is non-zero.
            if (mine.traits.isEmpty()) {
                EmptyBox("У вашего персонажа пока нет персональных черт.")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The fixed key "points" must not collide with any trait id or header key in
                    // the same list.
                    item(key = "points") { PointsCard(mine) }
                    traitSections(this, mine.traits)
                }
            }
        }
    }
}

@Composable
private fun HeroTraitsTab(model: TraitsViewModel) {
    // Reads model.mine and uses only its hero list.
    when (val state = model.mine) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(state.message) { model.load() }
        is Async.Success -> {
            val hero = state.data.hero
            if (hero.isEmpty()) {
                EmptyBox("Черт героя пока нет. Их выдаёт мастер за события кампании.")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Item keys are the trait ids, so the hero list must not contain duplicate
                    // ids. Compose rejects repeated keys in one lazy list.
                    items(hero.size, key = { hero[it].id }) { index ->
                        TraitCard(hero[index])
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogTab(model: TraitsViewModel) {
    when (val state = model.catalog) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(state.message) { model.load() }
        is Async.Success -> {
            val catalog = state.data
            if (catalog.isEmpty()) {
                EmptyBox("Мастер пока не открыл справочник черт.")
            } else {
                // The query is kept in saveable state, so it survives recreation. Because it is
                // declared inside the non-empty branch, it is dropped if the catalog becomes
                // empty.
                var query by rememberSaveable { mutableStateOf("") }
                // Filtering reruns only when the catalog or the query changes, not on every
                // recomposition.
                val filtered = remember(catalog, query) { filterTraits(catalog, query) }
                Column(Modifier.fillMaxSize()) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text("Поиск по названию, группе или эффекту") },
                        singleLine = true,
                        trailingIcon = {
                            if (query.isNotEmpty()) {
                                // Clearing the query brings back the full catalog, because a blank
                                // query is returned unfiltered.
                                TextButton(onClick = { query = "" }) { Text("Сброс") }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = AppColors.textPrimary,
                            unfocusedTextColor = AppColors.textPrimary,
                            focusedBorderColor = AppColors.accent,
                            unfocusedBorderColor = AppColors.border,
                            focusedPlaceholderColor = AppColors.textMuted,
                            unfocusedPlaceholderColor = AppColors.textMuted,
                        ),
                    )
                    if (filtered.isEmpty()) {
                        EmptyBox("Ничего не найдено.")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Group headers are turned on only here, so only catalog entries are
                            // sorted under group names.
                            traitSections(this, filtered, showGroup = true)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A trait matches when the trimmed, lowercased query is a substring of its lowercased name, group
 * or effect. For example, "  Сила " becomes "сила" and matches a trait named "Сила воли". A blank
 * or whitespace-only query returns the original list unchanged.
 */
fun filterTraits(rows: List<TraitDto>, query: String): List<TraitDto> {
    val q = query.trim().lowercase()
    if (q.isEmpty()) return rows
    return rows.filter {
        it.name.lowercase().contains(q) ||
            it.group.lowercase().contains(q) ||
            it.effect.lowercase().contains(q)
    }
}

/**
 * Emits headers only where the kind, or the group within a kind, changes from the previous trait.
 * The input must therefore be contiguous by kind and, within a kind, by group. Otherwise the same
 * header key would be emitted twice in one lazy list.
 */
private fun traitSections(
    scope: LazyListScope,
    traits: List<TraitDto>,
    showGroup: Boolean = false,
) {
    var lastKind = ""
    var lastGroup = ""
    traits.forEach { trait ->
        if (trait.kind != lastKind) {
            lastKind = trait.kind
            // Resetting the group on each kind change lets the same group name appear under a new
            // kind. For example, positive/A, positive/A, negative/A yields kind-positive,
            // group-positive-A, kind-negative, group-negative-A.
            lastGroup = ""
            scope.item(key = "kind-${trait.kind}") { SectionHeader(kindTitle(trait.kind), kindColor(trait.kind)) }
        }
        // Blank group names never get a header, and the trait stays under the last header shown.
        if (showGroup && trait.group.isNotBlank() && trait.group != lastGroup) {
            lastGroup = trait.group
            scope.item(key = "group-${trait.kind}-${trait.group}") { GroupHeader(trait.group) }
        }
        // Trait ids serve as item keys, so each id must be unique across the list.
        scope.item(key = trait.id) { TraitCard(trait) }
    }
}

@Composable
private fun SectionHeader(title: String, color: Color) {
    Text(
        text = title,
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun GroupHeader(title: String) {
    Text(
        text = title,
        color = AppColors.textSecondary,
        fontSize = 12.sp,
    )
}

@Composable
private fun PointsCard(mine: MyTraitsDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text("Очки СПЧ", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The balance is displayed as delivered and is not computed here from the start,
                // gained and spent values shown below it.
                Text("${mine.balance}", color = AppColors.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The breakdown states the rule the balance is expected to follow: start plus points
            // gained from drawbacks, minus points spent on advantages.
            Text(
                "Стартовые ${mine.start} + за недостатки ${mine.gained} − на преимущества ${mine.spent}",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun TraitCard(trait: TraitDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(Modifier.fillMaxWidth()) {
                Text(
                    trait.name,
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Cost is hidden for hero traits and whenever it is zero or negative.
                if (trait.cost > 0 && trait.kind != "hero") {
                    // Negative traits show a plus sign in the success color because they add
                    // points. All other kinds show a minus in gold. For example, a negative trait
                    // costing 3 shows "+3", and a positive one costing 3 shows "−3".
                    val sign = if (trait.kind == "negative") "+" else "−"
                    val color = if (trait.kind == "negative") AppColors.success else AppColors.gold
                    Text("$sign${trait.cost}", color = color, fontSize = 13.sp)
                }
            }
            // Each optional text block is shown only when it contains non-whitespace text, so
            // empty fields add no padding.
            if (trait.effect.isNotBlank())
                Text(trait.effect, color = AppColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            if (trait.description.isNotBlank())
                Text(trait.description, color = AppColors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            if (trait.remedy.isNotBlank())
                Text("Как избавиться: ${trait.remedy}", color = AppColors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
