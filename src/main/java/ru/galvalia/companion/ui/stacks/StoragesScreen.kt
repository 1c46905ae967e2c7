/*
 * Renders the group storage tab from the view model's Async state and resolves which storage to
 * show with pickStorage and a saved selection id. It then draws a chip picker, an open/closed
 * banner and a lazy list of stacks. Tapping a stack opens a description dialog, and on an open
 * storage that leads to TakeDialog, which hands the chosen quantity back to model.take. Messages
 * from the model appear once as a toast and are then cleared, and the load action is retried from
 * the error box.
 */
package ru.galvalia.companion.ui.stacks

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.api.StorageDto
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/** Maps the selected id to a storage, falling back to the first. Pure. */
fun pickStorage(storages: List<StorageDto>, selectedId: String): StorageDto? =
    storages.firstOrNull { it.id == selectedId } ?: storages.firstOrNull()

/**
 * Tab with the group storages: pick a storage, browse its stacks, and take a stack
 * into the character's backpack while the storage is open.
 */
@Composable
fun StoragesScreen(model: StoragesViewModel = viewModel()) {
    KeepFresh(model.sections)

    val context = LocalContext.current
    // Starts empty, so pickStorage falls back to the first storage until a chip is tapped.
    // rememberSaveable keeps the choice across recreation, and a stale id that no longer matches
    // any storage also falls back to the first.
    var browsingId by rememberSaveable { mutableStateOf("") }
    // A tapped stack → a description dialog, and from there (open storage only) →
    // the take dialog.
    var description by remember { mutableStateOf<StackDto?>(null) }
    // Plain remember, unlike browsingId, so neither this dialog nor the description dialog is
    // restored after recreation. A non-null value is what shows the dialog.
    var taking by remember { mutableStateOf<StackDto?>(null) }

    // The effect is keyed on the message, so each new non-null text shows once. Setting it back to
    // null restarts the effect with nothing to do, and lets the same text show again if the model
    // sets it later.
    LaunchedEffect(model.message) {
        model.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.message = null
        }
    }

    // Binding the state to s lets the smart cast reach message and data in each branch.
    when (val s = model.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { model.load() }
        is Async.Success -> {
            // Resolves the storage to show. For storages [A, B], an id of "" or "X" gives A and
            // "B" gives B. The result is null only when the list is empty, and the early return
            // then makes the empty box the whole screen.
            val storage = pickStorage(s.data, browsingId)
                ?: return EmptyBox("Складов пока нет. Их заводит мастер — например, дом группы.")
            // Read once per composition and captured by the row and dialog lambdas below, so the
            // take path follows the latest open flag after each recomposition.
            val open = storage.is_open

            Column(Modifier.fillMaxSize()) {
                // Several storages → an inline picker (chips, not dropdowns). A single one → no row.
                if (s.data.size > 1) {
                    // Horizontal scrolling lets any number of chips stay at their natural width
                    // instead of being squeezed.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The selected flag is compared against the resolved storage, not
                        // browsingId, so the first chip is highlighted when the saved id is empty
                        // or stale.
                        s.data.forEach { st ->
                            FilterChip(
                                selected = st.id == storage.id,
                                onClick = { browsingId = st.id },
                                label = { Text(st.name.ifBlank { "Склад" }) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = AppColors.accentBgSoft,
                                ),
                            )
                        }
                    }
                }

                // The open/closed banner.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        storage.name.ifBlank { "Склад" },
                        color = AppColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (open) "Открыт — можно брать и класть."
                        else "Закрыт — мастер откроет доступ, когда вы будете рядом.",
                        color = if (open) AppColors.success else AppColors.textMuted,
                        fontSize = 12.sp,
                    )
                }

                // An empty storage still shows its name and banner above the empty notice.
                if (storage.items.isEmpty()) {
                    EmptyBox("На складе пусто.")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // stackKey supplies the item keys, which must be unique within the list
                        // because LazyColumn rejects duplicate keys. Stable keys keep each row's
                        // state when stacks move. The second row callback only arms the take
                        // dialog when the storage is open, so on a closed storage it does nothing.
                        items(storage.items, key = { stackKey(it) }) { stack ->
                            StackRow(
                                stack,
                                { description = stack },
                                { if (open) taking = stack },
                            )
                        }
                    }
                }
            }

            // Description dialog. When the storage is open its take action leads
            // straight into the take dialog (which has its own confirm).
            description?.let { st ->
                DescriptionDialog(
                    stack = st,
                    onDismiss = { description = null },
                    onActions = {
                        description = null
                        if (open) taking = st
                    },
                )
            }

            // The take dialog is cleared before model.take runs, so it closes at once. The call
            // receives the storage resolved in this composition.
            taking?.let { st ->
                TakeDialog(
                    stack = st,
                    busy = model.busy,
                    onDismiss = { taking = null },
                    onTake = { qty ->
                        taking = null
                        model.take(storage, st, qty)
                    },
                )
            }
        }
    }
}

/** Take a sub-amount of a stack out onto the character's backpack (quantity 1..stack). */
@Composable
private fun TakeDialog(
    stack: StackDto,
    busy: Boolean,
    onDismiss: () -> Unit,
    onTake: (Int) -> Unit,
) {
    // Each dialog instance starts at a quantity of 1.
    var qty by remember { mutableIntStateOf(1) }
    // There is no confirm button because the take action sits inside the text column.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(stack.name, color = AppColors.textPrimary) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "На складе: ×${stack.quantity}",
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                )
                // The upper bound is the stack quantity raised to at least 1. For example, a
                // quantity of 0 gives 1 and a quantity of 5 stays 5.
                QuantityPicker(qty, stack.quantity.coerceAtLeast(1)) { qty = it }
                // busy is passed through to the action button, and the current qty is sent to
                // onTake.
                DialogAction("Взять себе", busy) { onTake(qty) }
            }
        },
    )
}
