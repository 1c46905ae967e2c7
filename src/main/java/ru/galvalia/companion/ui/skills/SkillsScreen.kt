/*
 * Renders the skills screen: a memory summary bar, a row of chips for three tabs (learned, shop,
 * library) and a horizontal pager. Each page shows either a list of skill branches or the skills
 * of one opened branch. SkillsScreen owns the pager state and a three-slot list of open branches,
 * one per page. SkillsPageContent passes the page's slot and its Async list from the view model to
 * SkillsTab. SkillsTab groups skills by direction and shows BranchCard entries or a
 * BranchBackHeader with SkillRow cards. Tapping the memory bar opens a special branch on page 0,
 * and shop learn requests go through model.learn and report back with a Toast.
 */
package ru.galvalia.companion.ui.skills

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.launch
import ru.galvalia.companion.data.api.SkillDto
import ru.galvalia.companion.data.api.SkillMemoryDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Branch key that SkillsTab handles specially on the learned tab, where it lists every skill
 * flagged in_memory instead of a direction group; branchTitle gives it a readable title.
 */
private const val MEMORY_BRANCH = "\u0001memory"

/**
 * The list order fixes page indices 0, 1 and 2, which SkillsPageContent maps to learned, shop and
 * library data. TABS.size sets the pager's page count, and it must match the three slots of
 * openBranches.
 */
private val TABS = listOf(
    "Изученные",
    "Магазин",
    "Библиотека",
)

/**
 * Header title for an open branch: the memory key becomes a fixed label, and any other key is a
 * direction name shown unchanged.
 */
private fun branchTitle(key: String): String {
    if (key == MEMORY_BRANCH) return "Память"
    return key
}

/**
 * Root composable of the screen; by default the model comes from viewModel(), so it is shared with
 * whatever else uses the same ViewModelStoreOwner.
 */
@Composable
fun SkillsScreen(model: SkillsViewModel = viewModel()) {
    KeepFresh(model.sections)
    val pager = rememberPagerState(pageCount = { TABS.size })
    val scope = rememberCoroutineScope()
    // One slot per page, where null means the branch list is shown. Because it is remembered
    // outside the pager, each page keeps its open branch while the user switches tabs.
    // openBranches[page] stays in range only while TABS has three entries.
    val openBranches = remember { mutableStateListOf<String?>(null, null, null) }

    // Enabled only while the current page has a branch open, so back returns to that page's branch
    // list; with no branch open the handler is off and the press goes to the next handler.
    BackHandler(enabled = openBranches[pager.currentPage] != null) {
        openBranches[pager.currentPage] = null
    }
    val ctx = LocalContext.current

    // When memory is null the bar is hidden and SkillsPageContent passes memoryFree 0, which
    // disables every learn button in the shop.
    val memory = model.memory
    Column(Modifier.fillMaxSize()) {
        // Память наверху: сколько слотов занято.
        if (memory != null) {
            // The memory slot is set before the scroll starts, so page 0 already shows the memory
            // skills when it comes into view. MemoryBar disables the card while nothing is in
            // memory, so this runs only when the branch has entries.
            MemoryBar(
                memory = memory,
                onClick = {
                    openBranches[0] = MEMORY_BRANCH
                    scope.launch { pager.animateScrollToPage(0) }
                },
            )
        }
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chip selection follows pager.currentPage, so swiping also moves the highlight; a
            // chip click only starts an animated scroll in the remembered scope.
            TABS.forEachIndexed { idx, title ->
                FilterChip(
                    selected = pager.currentPage == idx,
                    onClick = { scope.launch { pager.animateScrollToPage(idx) } },
                    label = { Text(title) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = AppColors.accentBgSoft,
                    ),
                )
            }
        }
        // weight(1f) gives the pager the height left over after the memory bar and the chip row.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
            SkillsPageContent(page, model, openBranches, memory, ctx)
        }
    }
}

/**
 * Maps a page index to its data, flags and empty text; any index other than 0 or 1 falls through
 * to the library.
 */
@Composable
private fun PagerScope.SkillsPageContent(
    page: Int,
    model: SkillsViewModel,
    openBranches: SnapshotStateList<String?>,
    memory: SkillMemoryDto?,
    context: Context,
) {
    val state = when (page) {
        0 -> model.learned
        1 -> model.shop
        else -> model.library
    }
    // shop is true only on page 1 and memoryTab only on page 0, so learn buttons and the memory
    // branch each appear on a single tab.
    SkillsTab(
        async = state,
        shop = page == 1,
        memoryTab = page == 0,
        emptyText = when (page) {
            0 -> "У вас пока нет навыков."
            1 -> "Нет доступных для изучения навыков."
            else -> "Мастер пока не открыл ни одной ветки навыков."
        },
        branch = openBranches[page],
        onBranchSelected = { openBranches[page] = it },
        onRetry = { model.load() },
        memoryFree = memory?.free ?: 0,
        busy = model.busy,
        onLearn = { memoryId ->
            model.learn(memoryId) {
                // The message passed back by model.learn is shown as a short Toast; when, and
                // whether, that callback runs is decided in the view model.
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            }
        },
    )
}

/**
 * Draws one Async state; on success it works in two modes chosen by branch: null shows the branch
 * list, and a key shows that branch's skills.
 */
@Composable
private fun SkillsTab(
    async: Async<List<SkillDto>>,
    shop: Boolean,
    memoryTab: Boolean,
    emptyText: String,
    branch: String?,
    onBranchSelected: (String?) -> Unit,
    onRetry: () -> Unit,
    memoryFree: Int,
    busy: Boolean,
    onLearn: (String) -> Unit,
) {
    when (async) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(async.message, onRetry)
        is Async.Success -> {
            val skills = async.data
            if (skills.isEmpty()) {
                EmptyBox(emptyText)
            } else {
                // Groups skills by direction in first-seen order; the sort below replaces that
                // order. ifBlank also catches whitespace, so directions "" and "  " both land in
                // the one fallback group.
                val grouped = linkedMapOf<String, MutableList<SkillDto>>()
                skills.forEach { skill ->
                    val key = skill.direction.ifBlank { "Без направления" }
                    grouped.getOrPut(key) { mutableListOf() }.add(skill)
                }
                // Sorted by lowercase(Locale.ROOT), so the order is case-insensitive and does not
                // depend on the device locale. For example, "магия" and "Воин" sort as Воин,
                // магия.
                val branches = grouped.entries
                    .sortedBy { it.key.lowercase(Locale.ROOT) }
                    .map { it.key to it.value }
                if (branch == null) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Branch names are map keys, so they are unique and safe as lazy item
                        // keys.
                        items(branches, key = { it.first }) { (name, items) ->
                            BranchCard(name, items.size, onClick = { onBranchSelected(name) })
                        }
                    }
                } else {
                    // Особая ветка памяти показывает навыки, лежащие в памяти.
                    val branchSkills = if (memoryTab && branch == MEMORY_BRANCH) {
                        // Ignores the direction groups and scans every skill on the tab. On other
                        // tabs the memory key goes to the lookup below instead and finds no group.
                        skills.filter { it.in_memory }
                    } else {
                        // A branch that no longer exists in fresh data, for example after a
                        // reload, shows an empty list with count 0 rather than closing.
                        branches.firstOrNull { it.first == branch }?.second ?: emptyList()
                    }
                    Column(Modifier.fillMaxSize()) {
                        BranchBackHeader(
                            branch = branchTitle(branch),
                            count = branchSkills.size,
                            onBack = { onBranchSelected(null) },
                        )
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keyed by skill.id. Ids must be distinct within one branch, because
                            // LazyColumn does not accept duplicate keys.
                            items(branchSkills, key = { it.id }) { skill ->
                                SkillRow(
                                    skill = skill,
                                    shop = shop,
                                    memoryFree = memoryFree,
                                    busy = busy,
                                    onLearn = onLearn,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is the click target. The chevron is decorative, so it has no content description.
 */
@Composable
private fun BranchCard(branch: String, count: Int, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = branch,
                modifier = Modifier.weight(1f),
                color = AppColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = count.toString(),
                color = AppColors.textSecondary,
                fontSize = 13.sp,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = AppColors.textSecondary,
            )
        }
    }
}

/**
 * Header above an opened branch: a back button that clears the page's branch slot, the branch
 * title and its skill count.
 */
@Composable
private fun BranchBackHeader(branch: String, count: Int, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "К списку веток",
                tint = AppColors.textSecondary
            )
        }
        Text(
            text = branch,
            modifier = Modifier.weight(1f),
            color = AppColors.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = count.toString(),
            color = AppColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Shows used slots as in-memory plus pending skills; for example, 2 in memory, 1 pending and 5
 * slots reads "3 из 5". The gold colour follows memory.free as given by the DTO, not a value
 * computed here.
 */
@Composable
private fun MemoryBar(memory: SkillMemoryDto, onClick: () -> Unit) {
    val used = memory.in_memory.size + memory.pending.size
    // Clickable only while in_memory has entries, because the memory branch lists only those
    // skills. The disabled colour equals the enabled one, so the bar looks the same in both
    // states.
    Card(
        onClick = onClick,
        enabled = memory.in_memory.isNotEmpty(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 12.dp),
        colors = CardDefaults.cardColors(
            containerColor = AppColors.surface,
            disabledContainerColor = AppColors.surface,
        ),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Память навыков",
                modifier = Modifier.weight(1f),
                color = AppColors.textSecondary,
                fontSize = 12.sp,
            )
            // The pending count is shown only when some requests are waiting; its trailing spaces
            // separate it from the used/slots figure.
            if (memory.pending.isNotEmpty()) {
                Text(
                    text = "ждёт мастера: ${memory.pending.size}  ",
                    color = AppColors.textMuted,
                    fontSize = 12.sp,
                )
            }
            Text(
                text = "$used из ${memory.slots}",
                color = if (memory.free > 0) AppColors.gold else AppColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun SkillRow(
    skill: SkillDto,
    shop: Boolean,
    memoryFree: Int,
    busy: Boolean,
    onLearn: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = skill.name,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
                if (skill.learned) {
                    Text(text = "изучен ", color = AppColors.success, fontSize = 11.sp)
                }
                if (skill.in_memory) {
                    // The trailing spaces separate the labels and the rank, because this Row has no
                    // spacing arrangement.
                    Text(text = "в памяти ", color = AppColors.gold, fontSize = 11.sp)
                }
                if (skill.rank.isNotBlank()) {
                    Text(text = "[${skill.rank}]", color = AppColors.textSecondary, fontSize = 12.sp)
                }
            }
            if (skill.requirement.isNotBlank()) {
                Text(
                    text = "Требования: ${skill.requirement}",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Joins the non-blank values of direction, type and cost with " · ", adding a
            // separator only after earlier text. For example, a blank direction, type "Боевой" and
            // cost "3" give "Боевой · стоимость 3".
            val meta = buildString {
                if (skill.direction.isNotBlank()) append(skill.direction)
                if (skill.skill_type.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(skill.skill_type)
                }
                if (skill.cost.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append("стоимость ${skill.cost}")
                }
            }
            if (meta.isNotBlank()) {
                Text(text = meta, color = AppColors.textSecondary, fontSize = 12.sp)
            }
            if (shop) {
                // The teacher line appears only in the shop and only for a non-blank teacher name;
                // the price is appended only when it is present and not blank.
                skill.teacher_name?.takeIf { it.isNotBlank() }?.let { teacher ->
                    val price = skill.teacher_price?.takeIf { it.isNotBlank() }
                    val line = if (price != null) "Учитель: $teacher, $price" else "Учитель: $teacher"
                    Text(text = line, color = AppColors.success, fontSize = 12.sp)
                }
            }
            if (skill.description.isNotBlank()) {
                Text(
                    text = skill.description,
                    modifier = Modifier.padding(top = 4.dp),
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            if (skill.in_memory) {
                Text(
                    text = "В памяти: пользоваться можно, закрепит мастер, когда навык пригодится в деле.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = AppColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            if (shop) {
                // The button is disabled while the model is busy, after the skill was already
                // requested, or when no memory slot is free, including when memory info is
                // missing.
                val canLearn = !busy && !skill.requested && memoryFree > 0
                Button(
                    onClick = { onLearn(skill.id) },
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = canLearn,
                ) {
                    LearnLabel(skill, memoryFree)
                }
            }
        }
    }
}

@Composable
private fun RowScope.LearnLabel(skill: SkillDto, memoryFree: Int) {
    Text(
        text = when {
            skill.requested -> "Ждёт мастера"
            memoryFree <= 0 -> "Память заполнена"
            else -> "Попросить обучение"
        },
    )
}
