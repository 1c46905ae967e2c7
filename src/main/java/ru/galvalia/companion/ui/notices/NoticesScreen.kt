/*
 * Shows the account's event feed from NoticesViewModel by reading the model's Async state and
 * rendering a loading box, an error box with retry, an empty placeholder, or a lazy list of cards
 * with one card per NoticeDto. Opening the screen calls NoticesRead.markAll, and so does any newly
 * loaded list that still holds unread items. Each card pairs an icon chosen from the notice kind
 * with the notice text, bold while unread, and its timestamp.
 */
package ru.galvalia.companion.ui.notices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.galvalia.companion.data.api.NoticeDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/** «Уведомления» — лента событий аккаунта. */
@Composable
fun NoticesScreen(model: NoticesViewModel = viewModel()) {
    KeepFresh(model.sections)
    val state = model.state
    // data is null for Loading and Error, so the second effect below does nothing until a
    // successful load.
    val data = (state as? Async.Success)?.data

    // Открыли экран — сразу помечаем всё прочитанным. Второй эффект помечает
    // снова, если в данных пришли непрочитанные уведомления.
    LaunchedEffect(Unit) { NoticesRead.markAll() }
    // Keyed on data, so it re-runs whenever a new list arrives; a list whose items are all read
    // triggers no extra call.
    LaunchedEffect(data) { if (data != null && data.any { !it.read }) NoticesRead.markAll() }

    when (state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(state.message) { model.load() }
        is Async.Success -> {
            // A successful but empty list gets a placeholder instead of a blank LazyColumn.
            if (state.data.isEmpty()) {
                EmptyBox("Пока ничего не происходило.")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by id keeps row identity across reloads; two notices with the same id
                    // in one list would make LazyColumn throw.
                    items(state.data, key = { it.id }) { n -> NoticeRow(n) }
                }
            }
        }
    }
}

@Composable
private fun NoticeRow(notice: NoticeDto) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AppColors.surface)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Категория события показана иконкой.
            Text(iconFor(notice.kind), fontSize = 18.sp)
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    notice.text, color = AppColors.textPrimary, fontSize = 14.sp,
                    fontWeight = if (notice.read) FontWeight.Normal else FontWeight.Bold,
                )
                // A blank timestamp is skipped, so the card has no empty second line.
                if (notice.created_at.isNotBlank()) {
                    Text(notice.created_at, color = AppColors.textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}

/** Категория события → иконка для ленты. Неизвестное — общая. */
private fun iconFor(kind: String): String = when (kind) {
    "note" -> "✎"      // запись
    "take" -> "－"     // выдано
    "craft" -> "⚒"     // крафт
    "grant" -> "＋"    // получено
    "request" -> "✓"   // запрос
    else -> "•"
}
