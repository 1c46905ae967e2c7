/*
 * Shows a searchable list of library items loaded by ItemLibraryViewModel, where each row can
 * expand to show its description. The screen reads model.state and branches on its Async case: a
 * loading box, an error box whose retry calls model.load(), or the list. On success, the
 * text-field query filters the items on every recomposition, and each visible item is drawn by
 * LibraryItemRow. The screen keeps two pieces of local state, the query and the id of the one
 * expanded row.
 */
package ru.galvalia.companion.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import coil.compose.AsyncImage

import ru.galvalia.companion.data.api.LibraryItemDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.theme.rarityColors

/**
 * Справочник предметов с поиском по названию, описанию, категории и цене.
 * Нажатие на строку раскрывает описание предмета.
 */
@Composable
fun ItemLibraryScreen(model: ItemLibraryViewModel = viewModel()) {
    // Passes the view model's sections to KeepFresh before any state is read.
    KeepFresh(model.sections)
    // The query is held with remember, not rememberSaveable, so it resets when the screen leaves
    // composition.
    val query = remember { mutableStateOf("") }
    // Only one id is stored, so at most one row is open at a time; if filtering hides that row,
    // the id stays set and the row reopens when it becomes visible again.
    val openId = remember { mutableStateOf<String?>(null) }

    when (val s = model.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message, { model.load() })
        is Async.Success -> {
            // When nothing was loaded at all, the screen returns early and the search field is
            // never shown.
            if (s.data.isEmpty()) {
                EmptyBox("Вы пока не встречали предметов.")
                return
            }
            // The query is trimmed and lowercased once, so "  Sword " becomes "sword" and a name
            // "Long sword" or a category "Swords" both match.
            val q = query.value.trim().lowercase()
            val items = s.data.filter {
                // A blank query keeps every item; otherwise an item passes if any of its four text
                // fields contains the query, ignoring case.
                q.isEmpty() || listOf(it.name, it.description, it.category, it.price)
                    .any { f -> f.lowercase().contains(q) }
            }
            Column(Modifier.fillMaxSize()) {
                OutlinedTextField(
                    query.value, { query.value = it },
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    placeholder = { Text("Поиск") },
                    singleLine = true
                )
                // This empty message appears only when a non-empty library is filtered down to
                // nothing.
                if (items.isEmpty()) {
                    EmptyBox("Ничего не найдено.")
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are keyed by id so their identity stays stable as the filter
                        // changes; LazyColumn requires these keys to be unique.
                        items(items.size, key = { index -> items[index].id }) { index ->
                            val item = items[index]
                            // Tapping the open row clears the id and closes it; tapping another
                            // row replaces the id, which closes the previous row.
                            LibraryItemRow(
                                item, openId.value == item.id,
                                { openId.value = if (openId.value == item.id) null else item.id })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one card with an icon, the name and a subtitle, plus the description when expanded is
 * true; tapping anywhere on the card calls onClick.
 */
@Composable
private fun LibraryItemRow(item: LibraryItemDto, expanded: Boolean, onClick: () -> Unit) {
    val rc = rarityColors(item.rarity)
    Card(
        onClick, Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // assetUrl may return null, and the fallback below handles that case.
                val icon = ServerAuth.assetUrl(item.image_hash)
                Box(
                    Modifier.size(48.dp).clip(RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Without a URL, a diamond glyph tinted with the rarity border color takes the
                    // image's place.
                    if (icon != null) AsyncImage(
                        model = icon, contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                    )
                    else Text("◆", color = rc.border)
                }
                Column(Modifier.weight(1f)) {
                    Text(item.name, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped before joining: category "Weapon" with a blank price
                    // gives "Weapon", and if both are blank the result is empty and no subtitle is
                    // drawn.
                    val sub = listOfNotNull(
                        item.category.takeIf { it.isNotBlank() },
                        item.price.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    if (sub.isNotBlank()) Text(sub, color = AppColors.textSecondary, fontSize = 12.sp)
                }
            }
            // A row with a blank description still toggles its expanded state when tapped, but
            // shows nothing more.
            if (expanded && item.description.isNotBlank()) {
                Text(
                    item.description, color = AppColors.textSecondary,
                    fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
