/*
 * Shows the personal or group inventory from StacksViewModel as a list of cards, with two dialogs
 * on top: a description dialog and an action dialog. A tap on a card sets the description target
 * and a long press sets the action target. The description dialog can pass its stack on to the
 * action dialog. The action dialog takes a quantity from QuantityPicker and sends it to a
 * view-model call, then closes. Toast messages come from vm.message, which is cleared once shown.
 * Each item icon is built from an image or a glyph, a row of durability pips and an enchant badge.
 */
package ru.galvalia.companion.ui.stacks

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import ru.galvalia.companion.R
import ru.galvalia.companion.data.api.PlayerDto
import ru.galvalia.companion.data.api.StackDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.KeepFresh
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.theme.rarityColors

/**
 * Event names for storage views: two literal events plus whatever catalog returns for the
 * storages, items, enchants and project names, merged into one set.
 */
val STORAGE_EVENTS = setOf("inventory_changed", "project_status") +
    catalog("storages", "items", "enchants", "project")

/** Same-screen reactivity: inventory, request resolution, roster changes. */
internal val REFRESH_EVENTS = setOf(
    "inventory_changed",
    "request_resolved",
    "players_changed",
    "project_status",
) + catalog("items", "enchants", "players", "project")

/** List key of a stack: item, durability and enchant. */
fun stackKey(stack: StackDto): String = "${stack.item_id}|${stack.durability}|${stack.enchant}"

/**
 * Inventory for [mode]. Tap a card for the description dialog
 * (and jump to actions from there); actions live in the second dialog.
 */
@Composable
fun StacksScreen(mode: StacksMode) {
    // The view model is keyed by mode, so the personal and group screens each keep their own
    // instance. The initializer runs only when no view model is stored under that key.
    val vm: StacksViewModel = viewModel(
        key = "stacks_${mode.name}",
        initializer = { StacksViewModel(mode) },
    )
    KeepFresh(vm.sections)
    val context = LocalContext.current
    // detail and actionTarget each hold the stack whose dialog is open, and null means that dialog
    // is closed; they live in remember, so they survive recomposition only.
    var detail by remember { mutableStateOf<StackDto?>(null) }
    var actionTarget by remember { mutableStateOf<StackDto?>(null) }

    // The effect restarts whenever vm.message changes. It shows the toast and sets the message to
    // null, which changes the key again; the rerun then finds null and does nothing.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.message = null
        }
    }

    // Each state of vm.state gets its own view; the error view's retry calls vm.load() again.
    when (val state = vm.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(state.message) { vm.load() }
        is Async.Success -> {
            val stacks = state.data
            // The empty text depends on the mode: group inventory or the user's own.
            if (stacks.isEmpty()) {
                EmptyBox(
                    if (mode == StacksMode.GROUP) "Общий инвентарь пуст." else "Ваш инвентарь пуст."
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Key rows by content rather than by index.
                    items(stacks.size, key = { stackKey(stacks[it]) }) { index ->
                        val s = stacks[index]
                        // A tap opens the description dialog; a long press skips it and opens the
                        // action dialog directly.
                        StackRow(s, { detail = s }, { actionTarget = s })
                    }
                }
            }
        }
    }

    detail?.let { stack ->
        DescriptionDialog(stack, { detail = null }, {
            // detail is cleared before actionTarget is set, so the description dialog closes and
            // only the action dialog stays on screen.
            detail = null
            actionTarget = stack
        })
    }
    // Dismissing the dialog and finishing an action both just clear actionTarget. vm.players and
    // vm.busy are read here, so each recomposition passes their current values.
    actionTarget?.let { stack ->
        ActionDialog(stack, mode, vm.players, vm.busy, { actionTarget = null }, { actionTarget = null }, vm)
    }
}

/**
 * Item icon with overlays: the image (or a glyph in the rarity color),
 * a row of durability pips (rhombuses) at the bottom — filled green for
 * kept uses, gray for worn out — and an enchant badge top-left.
 */
@Composable
private fun ItemIcon(dto: StackDto, size: Int) {
    val tone = rarityColors(dto.rarity)
    // When assetUrl gives null, the icon falls back to a diamond glyph in the rarity border color.
    val url = ServerAuth.assetUrl(dto.image_hash)
    Box(
        modifier = Modifier.size(size.dp).clip(RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(url, dto.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text("◆", color = tone.border)
        }
        // Pip size scales with the icon and is clamped to 4..10: size 40 gives 40/7 = 5, size 120
        // gives 17, which is clamped to 10. The bottom padding is 1dp at 40 and 5dp at 120.
        DurabilityPips(
            dto,
            Modifier.align(Alignment.BottomCenter).padding(bottom = (size / 24).dp),
            pipSize = (size / 7).coerceIn(4, 10),
        )
        // The badge is a third of the icon, clamped to 12..26: size 40 gives 13, size 120 gives
        // 40, which is clamped to 26. Its padding is 2dp at 40 and 6dp at 120.
        EnchantBadge(
            dto,
            Modifier.align(Alignment.TopStart).padding((size / 20).dp),
            size = (size / 3).coerceIn(12, 26),
        )
    }
}

/**
 * Maps an enchant icon key to a bundled drawable. Any other key gives null, which makes
 * EnchantBadge draw nothing.
 */
private fun enchantDrawable(icon: String): Int? = when (icon) {
    "fire" -> R.drawable.enchant_fire
    "cold" -> R.drawable.enchant_cold
    "lightning" -> R.drawable.enchant_lightning
    "acid" -> R.drawable.enchant_acid
    "poison" -> R.drawable.enchant_poison
    "necrotic" -> R.drawable.enchant_necrotic
    "radiant" -> R.drawable.enchant_radiant
    "psychic" -> R.drawable.enchant_psychic
    "force" -> R.drawable.enchant_force
    else -> null
}

/** Badge with the enchant's icon; nothing for types without an icon. */
@Composable
private fun EnchantBadge(dto: StackDto, modifier: Modifier = Modifier, size: Int = 18) {
    // Returns early from the composable when there is no drawable, so nothing at all is emitted.
    val res = enchantDrawable(dto.enchant_icon) ?: return
    Box(
        modifier
            .size(size.dp)
            .clip(RoundedCornerShape(size.dp))
            .background(AppColors.surface.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center,
    ) {
        // The image fills 72% of the badge, so a 26dp badge holds an icon of about 18.7dp.
        Image(
            painterResource(res),
            dto.enchant_name,
            Modifier.size((size * 0.72f).dp),
        )
    }
}

/**
 * Rhombus pips in a line: durability_max shapes, the first
 * durability are green (kept), the rest are gray (worn out).
 */
@Composable
private fun DurabilityPips(dto: StackDto, modifier: Modifier = Modifier, pipSize: Int = 6) {
    // Items with durability_max of zero or less get no pip row at all.
    if (dto.durability_max <= 0) return
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy((pipSize / 3).coerceAtLeast(1).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One pip per point of durability_max; index i is green while i < durability. Example:
        // durability 2 of 3 gives two green pips and one gray. A durability above the max makes
        // every pip green.
        repeat(dto.durability_max) { i ->
            Box(
                Modifier
                    .size(pipSize.dp)
                    .rotate(45f)
                    .background(
                        if (i < dto.durability) AppColors.success
                        else AppColors.textMuted.copy(alpha = 0.35f),
                        RoundedCornerShape(1.dp),
                    ),
            )
        }
    }
}

/** Inventory card: image, name, category/note, price, qty. Tap/long — calling code. */
@Composable
fun StackRow(stack: StackDto, onTap: () -> Unit, onLongPress: () -> Unit) {
    // combinedClickable makes the whole card take both taps and long presses, and the caller
    // decides what each one does.
    Card(
        Modifier.fillMaxWidth().combinedClickable(onClick = onTap, onLongClick = onLongPress),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ItemIcon(stack, size = 40)
            Column(Modifier.weight(1f)) {
                Text(stack.name, color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
                // Category and note are joined by " · " only when both are non-blank; when just
                // one is present it stands alone, and when neither is, the line is skipped.
                val sub = buildString {
                    if (stack.category.isNotBlank()) append(stack.category)
                    if (stack.note.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(stack.note)
                    }
                }
                if (sub.isNotBlank()) {
                    Text(sub, color = AppColors.textSecondary, fontSize = 12.sp)
                }
            }
            if (stack.price.isNotBlank()) {
                Text(stack.price, color = AppColors.gold, fontSize = 12.sp)
            }
            // Quantity is always shown, even when price and subtitle are empty.
            Text("×${stack.quantity}", color = AppColors.textPrimary, fontWeight = FontWeight.Bold)
        }
    }
}

/** Description dialog: item photo + description; button below leads to actions. */
@Composable
fun DescriptionDialog(stack: StackDto, onDismiss: () -> Unit, onActions: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stack.name, color = AppColors.textPrimary) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The large icon appears only when an image URL exists, so the dialog never shows
                // the glyph fallback.
                if (ServerAuth.assetUrl(stack.image_hash) != null) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        ItemIcon(stack, size = 120)
                    }
                }
                // The meta line always ends with the quantity. Category "A" with no price and
                // quantity 3 gives "A · ×3"; with no category and no price it is just "×3".
                val meta = buildString {
                    if (stack.category.isNotBlank()) append(stack.category)
                    if (stack.price.isNotBlank()) {
                        if (isNotEmpty()) append(" · ")
                        append(stack.price)
                    }
                    if (isNotEmpty()) append(" · ")
                    append("×${stack.quantity}")
                }
                Text(meta, color = AppColors.textSecondary, fontSize = 13.sp)
                if (stack.description.isNotBlank()) {
                    Text(stack.description, color = AppColors.textPrimary, fontSize = 14.sp)
                } else {
                    Text("Описание отсутствует.", color = AppColors.textMuted, fontSize = 13.sp)
                }
                if (stack.note.isNotBlank()) {
                    Text("Заметка: ${stack.note}", color = AppColors.textSecondary, fontSize = 12.sp)
                }
                // Usage hint below the description.
                Text(
                    "Совет: удерживайте предмет в списке, чтобы передать или потратить.",
                    color = AppColors.textMuted,
                    fontSize = 11.sp,
                )
            }
        },
        confirmButton = { TextButton(onClick = onActions) { Text("К действиям…") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * Action dialog for one stack. Each action that does work calls the view model with the chosen
 * quantity and then onAction to close the dialog. Storage and player choices are sub-menus that
 * swap the dialog body without closing it.
 */
@Composable
private fun ActionDialog(
    stack: StackDto,
    mode: StacksMode,
    players: List<PlayerDto>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onAction: () -> Unit,
    vm: StacksViewModel,
) {
    // Floors the limit at 1, so QuantityPicker's coerceIn(1, max) always gets a valid range, even
    // for a stack with quantity 0.
    val maxQty = stack.quantity.coerceAtLeast(1)
    // [qty] picked in the dialog, used by every action.
    var qty by remember { mutableIntStateOf(1) }
    // storing and giving pick which sub-menu the body shows. Like qty, they reset once the dialog
    // leaves the composition.
    var storing by remember { mutableStateOf(false) }
    var giving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stack.name, color = AppColors.textPrimary) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Доступно: ×${stack.quantity}",
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                )
                // Durability is shown only for personal items.
                if (stack.durability_max > 0 && mode == StacksMode.PERSONAL) {
                    Text(
                        "Прочность: ${stack.durability} из ${stack.durability_max}",
                        color = if (stack.durability > 0) AppColors.textSecondary else AppColors.error,
                        fontSize = 13.sp,
                    )
                    // Wearing ignores the picked quantity and closes the dialog. It stays disabled
                    // while busy or once durability reaches zero.
                    TextButton(
                        onClick = { vm.wear(stack); onAction() },
                        enabled = !busy && stack.durability > 0,
                    ) {
                        // A durability_max of exactly 2 gets the two-saves label; every other max
                        // gets the single-save label.
                        Text(
                            if (stack.durability_max == 2) "Износ за два спасброска!"
                                else "Износ за спасбросок!"
                        )
                    }
                }
                // Quantity — one picker for all actions (+/− and input).
                QuantityPicker(qty, maxQty) { qty = it }
                when {
                    // storing is checked before giving. Only one can be set, because each sub-menu
                    // replaces the main menu buttons that set them.
                    storing -> {
                        Text("На какой склад ×$qty:", color = AppColors.textSecondary, fontSize = 13.sp)
                        // One button per storage in vm.openStorages; a blank storage name shows
                        // the generic "Склад" label.
                        vm.openStorages.forEach { storage ->
                            DialogAction(storage.name.ifBlank { "Склад" }, busy) {
                                vm.putStorage(storage, stack, qty); onAction()
                            }
                        }
                        // Back returns to the main menu and keeps the picked quantity.
                        TextButton({ storing = false }) { Text("Назад") }
                    }
                    giving -> {
                        Text("Кому отдать ×$qty:", color = AppColors.textSecondary, fontSize = 13.sp)
                        // With no other players there is nothing to pick, and only a notice is
                        // shown.
                        if (players.isEmpty()) {
                            Text("Других игроков нет.", color = AppColors.textMuted, fontSize = 12.sp)
                        } else players.forEach { pl ->
                            DialogAction(pl.display, busy) { vm.give(stack, qty, pl.id); onAction() }
                        }
                        TextButton({ giving = false }) { Text("Назад") }
                    }
                    else -> {
                        // Personal stacks can go to the group, to a player or be spent by request;
                        // group stacks can be taken or spent from the group.
                        if (mode == StacksMode.PERSONAL) {
                            DialogAction("Отдать в общий", busy) { vm.putGroup(stack, qty); onAction() }
                            // Giving only opens the player sub-menu; the dialog stays open until a
                            // player is chosen.
                            DialogAction("Отдать игроку", busy) { giving = true }
                            DialogAction("Потратить (запрос мастеру)", busy) { vm.drop(stack, qty); onAction() }
                        } else {
                            DialogAction("Взять себе", busy) { vm.takeGroup(stack, qty); onAction() }
                            DialogAction("Потратить из общего (запрос)", busy) { vm.dropGroup(stack, qty); onAction() }
                        }
                        // Storage option only when some storage is open.
                        if (vm.openStorages.isNotEmpty()) {
                            // Like giving, this only switches to the storage sub-menu.
                            DialogAction("На склад…", busy) { storing = true }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * Quantity picker: −/+ steppers and a number field; the value passed
 * to [onChange] is clamped to 1..max.
 */
@Composable
fun QuantityPicker(value: Int, max: Int, onChange: (Int) -> Unit) {
    // The field text is seeded from value once and kept apart from it, so partial input such as an
    // empty field can be shown while value stays unchanged.
    var text by remember { mutableStateOf(value.toString()) }
    // Clamps to 1..max, reports the result and rewrites the field, so the steppers keep the text
    // and the value in step.
    fun set(v: Int) {
        val clamped = v.coerceIn(1, max)
        onChange(clamped)
        text = clamped.toString()
    }
    Text("Количество:", color = AppColors.textSecondary, fontSize = 13.sp)
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Minus is disabled at 1 and plus at max, and set clamps anyway, so stepping never leaves
        // the range.
        OutlinedIconButton(onClick = { set(value - 1) }, enabled = value > 1) { Text("−") }
        OutlinedTextField(
            text,
            { raw ->
                // Digits only, at most 9 so the number fits in an Int;
                // a parsed value is passed on clamped to 1..max.
                val v = raw.filter { it.isDigit() }.take(9)
                // The field keeps the digits exactly as typed, even when they are out of range.
                // With max 5, typing "99" shows "99" while onChange gets 5, and "0" passes on 1.
                text = v
                // An empty field parses to null and changes nothing. When focus leaves, the text
                // is reset to the last reported value.
                v.toIntOrNull()?.let { onChange(it.coerceIn(1, max)) }
            },
            // When focus leaves, show the current value again.
            Modifier.weight(1f).onFocusChanged { if (!it.isFocused) text = value.toString() },
            textStyle = LocalTextStyle.current.copy(
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        OutlinedIconButton(onClick = { set(value + 1) }, enabled = value < max) { Text("+") }
    }
}

/** Текст кнопки по durability: потратить заряд или «сломано». */
@Composable
private fun RowScope.DurabilityText(s: StackDto) = Text(
    if (s.durability > 0) "Потратить заряд (через мастера)" else "Сломано",
)

/** Full-width secondary dialog action. */
@Composable
fun DialogAction(label: String, busy: Boolean, onClick: () -> Unit) {
    // Each dialog action is disabled while busy is true.
    OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled = !busy) { Text(label) }
}
