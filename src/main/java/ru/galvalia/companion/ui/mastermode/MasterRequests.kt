/*
 * Shows a project's player requests to the master and lets pending ones be approved, rejected or
 * priced. MasterRequests gets a MasterModeViewModel per project and renders its state, an error
 * line and a busy flag. Each card reports its actions back to the view model's approve, reject and
 * setPrice, using the request's id. RequestCard decides from the status whether any actions are
 * offered. It also owns a local price dialog whose digits-only input becomes the integer passed to
 * onSetPrice.
 */
package ru.galvalia.companion.ui.mastermode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.galvalia.companion.data.api.RequestDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/** Заявки игроков проекта: одобрить, отклонить, поставить цену. */
@Composable
fun MasterRequests(projectId: String) {
    // The key gives each project its own view model in the session's store.
    val vm: MasterModeViewModel = viewModel(
        key = "master_requests_$projectId",
        initializer = { MasterModeViewModel(projectId) },
    )
    // Shows the view model's error text above whatever state is current, including a loaded list.
    Column(Modifier.fillMaxSize()) {
        vm.error?.let {
            Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = AppColors.error, fontSize = 13.sp)
        }
        // ErrorBox's retry calls vm.load() directly, with no local counter as in the players view.
        when (val s = vm.state) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(s.message) { vm.load() }
            is Async.Success -> {
                val items = s.data
                // A successful but empty response shows a placeholder instead of an empty list.
                if (items.isEmpty()) {
                    EmptyBox("Заявок нет.")
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys use the request id, which must be unique within one list.
                        items(
                            count = items.size,
                            key = { index -> items[index].id },
                            contentType = { null },
                        ) { index ->
                            val dto = items[index]
                            // busy is read from vm on each composition and handed to the card.
                            val busy = vm.busy
                            // Each action is bound to this request's id. The price value goes through unchanged.
                            RequestCard(
                                dto, busy,
                                { vm.approve(dto.id) },
                                { vm.reject(dto.id) },
                                { price -> vm.setPrice(dto.id, price) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Карточка заявки с действиями одобрения, отклонения и установки цены. */
@Composable
fun RequestCard(
    request: RequestDto,
    busy: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onSetPrice: (Int) -> Unit,
) {
    var priceDialog by remember { mutableStateOf(false) }
    // A blank status counts as pending. Any other status hides all the action buttons.
    val open = request.status.isBlank() || request.status == "pending"
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(
                    request.player_name,
                    Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(request.kind, color = AppColors.textSecondary, fontSize = 12.sp)
            }
            // Each optional detail line below appears only when its field is non-blank; the price
            // line appears only when the price is above zero.
            if (request.summary.isNotBlank()) Text(request.summary, color = AppColors.textPrimary, fontSize = 14.sp)
            if (request.item_name.isNotBlank()) {
                Text("${request.item_name} ×${request.quantity}", color = AppColors.textSecondary, fontSize = 13.sp)
            }
            if (request.skill_name.isNotBlank()) {
                Text("Навык: ${request.skill_name}", color = AppColors.textSecondary, fontSize = 13.sp)
            }
            if (request.teacher_name.isNotBlank()) {
                Text("Учитель: ${request.teacher_name}", color = AppColors.textSecondary, fontSize = 13.sp)
            }
            if (request.price > 0) Text("Цена: ${request.price}", color = AppColors.gold, fontSize = 13.sp)
            if (request.note.isNotBlank()) Text("Заметка: ${request.note}", color = AppColors.textSecondary, fontSize = 12.sp)
            Row {
                // Replaces each 'T' with a space and keeps the first 16 characters, so
                // "YYYY-MM-DDTHH:MM:SS…" becomes "YYYY-MM-DD HH:MM". Shorter strings pass through
                // whole.
                Text(request.requested_at.replace('T', ' ').take(16), Modifier.weight(1f), color = AppColors.textMuted, fontSize = 11.sp)
                // Known status codes get a label; the accent colour is used whatever the status.
                Text(statusText(request.status), color = AppColors.accent, fontSize = 11.sp)
            }
            if (open) {
                // The buttons wrap onto a second line where the screen is too narrow for all three.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // busy comes from the view model and is shared by every card, so while it is
                    // true the buttons on all cards are disabled at once.
                    OutlinedButton(onClick = onApprove, enabled = !busy) { Text("Одобрить") }
                    OutlinedButton(onClick = onReject, enabled = !busy) { Text("Отклонить") }
                    // The price button appears only for requests that name a skill.
                    if (request.skill_name.isNotBlank()) {
                        OutlinedButton(onClick = { priceDialog = true }, enabled = !busy) { Text("Цена") }
                    }
                }
            }
        }
    }
    // Dialog visibility is local to this card. The remember below sits inside this if, so the
    // field is re-seeded from the current price each time the dialog opens.
    if (priceDialog) {
        // Starts from the current price, so a request priced 0 opens with "0" in the field.
        var text by remember { mutableStateOf(request.price.toString()) }
        AlertDialog(
            onDismissRequest = { priceDialog = false },
            title = { Text("Цена заявки") },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { v -> text = v.filter { it.isDigit() } },
                    label = { Text("Цена") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        priceDialog = false
                        onSetPrice(text.toIntOrNull() ?: 0)
                    },
                    enabled = text.isNotBlank(),
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { priceDialog = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Maps the three known status codes to Russian labels. Any other value, blank included, is shown
 * as it is.
 */
private fun statusText(status: String): String = when (status) {
    "pending" -> "ждёт решения"
    "approved" -> "одобрена"
    "rejected" -> "отклонена"
    else -> status
}
