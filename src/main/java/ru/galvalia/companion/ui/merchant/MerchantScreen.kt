/*
 * Shows one character's merchant storefront. It loads the merchant through the repository, reloads
 * when a realtime event names a relevant topic, and draws a header with the portrait and name
 * above a list of deals. MerchantScreen owns the load state and a refresh counter. Any increment
 * of the counter, whether from a realtime event or from the error box's retry, re-runs the load
 * effect. Each deal is a tappable card made of two DealSide cells, one for the cost and one for
 * the result, and tapping it expands item descriptions.
 */
package ru.galvalia.companion.ui.merchant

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.galvalia.companion.Graph
import ru.galvalia.companion.data.api.DealItemDto
import ru.galvalia.companion.data.api.MerchantDealDto
import ru.galvalia.companion.data.api.MerchantDto
import ru.galvalia.companion.data.net.Realtime
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.data.net.catalog
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.CropTransformation
import ru.galvalia.companion.ui.common.EmptyBox
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.theme.rarityColors

/**
 * Event names that trigger a reload. The three literal names are joined with whatever catalog
 * returns for "characters", "items" and "project", so events in either form match the membership
 * check below.
 */
private val MERCHANT_EVENTS = setOf(
    "characters_changed", "items_changed",
    "project_status",
) + catalog("characters", "items", "project")

@Composable
fun MerchantScreen(
    characterId: String,
    name: String,
    onBack: () -> Unit,
) {
    androidx.activity.compose.BackHandler(onBack = onBack)
    // Keyed on characterId, so opening another character starts again from Loading instead of
    // briefly showing the previous merchant's deals.
    val state = remember(characterId) { mutableStateOf<Async<MerchantDto>>(Async.Loading) }
    // The tick's value is never displayed. It only serves as an effect key, so each increment
    // restarts the load effect below.
    val refreshTick = remember(characterId) { mutableIntStateOf(0) }
    // A new characterId or tick value cancels any load still running and starts a fresh one.
    LaunchedEffect(characterId, refreshTick.intValue) {
        val result = Graph.repository.merchant(characterId)
        // A failed refresh after a successful load keeps the old data on screen. An error replaces
        // the screen only if the state was still Loading or already Error.
        if (state.value is Async.Success && result.isFailure) return@LaunchedEffect
        state.value = result.fold(
            onSuccess = { Async.Success(it) },
            onFailure = { Async.Error(it.message ?: "Не удалось открыть витрину") },
        )
    }
    // Keyed only on characterId, so this collector lives as long as the screen. Its own tick
    // increments do not restart it.
    LaunchedEffect(characterId) {
        Realtime.events.collect { event ->
            if (event in MERCHANT_EVENTS) refreshTick.intValue++
        }
    }
    // This is null while loading or after an error. In that case the header hides the portrait and
    // takes its title from the name argument.
    val merchant = (state.value as? Async.Success)?.data
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = AppColors.textPrimary,
                )
            }
            // A blank portrait hash is passed as null. The image is drawn only when assetUrl
            // returns a non-null URL.
            val avatarUrl = ServerAuth.assetUrl(merchant?.portrait_hash?.takeIf { it.isNotBlank() })
            if (avatarUrl != null) {
                val model = ImageRequest.Builder(LocalContext.current)
                    .data(avatarUrl)
                    .transformations(CropTransformation(merchant?.portrait_crop ?: emptyList()))
                    .build()
                AsyncImage(
                    model = model,
                    contentDescription = merchant?.name,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(7.dp)),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.padding(start = 8.dp)) {
                // Title precedence: first the loaded non-blank merchant name, then the name
                // argument, then "Торговец". For example, a loaded name "" with argument "Ива"
                // shows "Ива".
                Text(
                    merchant?.name?.takeIf { it.isNotBlank() } ?: name.ifBlank { "Торговец" },
                    color = AppColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("Торговец", color = AppColors.accent, fontSize = 11.sp)
            }
        }
        when (val current = state.value) {
            is Async.Loading -> LoadingBox()
            is Async.Error -> ErrorBox(current.message) { refreshTick.intValue++ }
            is Async.Success -> {
                val deals = current.data.deals
                if (deals.isEmpty()) {
                    EmptyBox("Сейчас торговцу нечего вам предложить.")
                } else {
                    LazyColumn(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 8.dp),
                    ) {
                        // Rows are keyed by deal id, so a LazyColumn that receives duplicate ids
                        // will throw. Stable keys also keep each row's expanded flag attached to
                        // its deal when a reload reorders the list.
                        items(deals, key = { it.id }) { DealRow(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DealRow(deal: MerchantDealDto) {
    // Keyed on deal.id, so the flag resets to collapsed if this slot starts showing a different
    // deal.
    val expanded = remember(deal.id) { mutableStateOf(false) }
    Card(
        onClick = { expanded.value = !expanded.value },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DealSide(deal.cost, modifier = Modifier.weight(1f))
                Text(
                    "→",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = AppColors.accent,
                    fontSize = 18.sp,
                )
                DealSide(deal.result, modifier = Modifier.weight(1f))
            }
            if (deal.note.isNotBlank()) {
                Text(
                    deal.note,
                    color = AppColors.gold,
                    fontSize = 12.sp,
                    fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            if (expanded.value) {
                // The two sides are listed cost first, then result. Sides with blank descriptions
                // are dropped. If both sides share an item_id, only the first survives, so trading
                // an item for more of the same item shows one line.
                listOf(deal.cost, deal.result).filter { it.description.isNotBlank() }
                    .distinctBy { it.item_id }
                    .forEach { item ->
                        Text(
                            "${item.name}: ${item.description}",
                            color = AppColors.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
            }
        }
    }
}

@Composable
private fun DealSide(item: DealItemDto, modifier: Modifier = Modifier) {
    // Only the border color of the rarity palette is used here, as the tint for the placeholder
    // glyph.
    val tone = rarityColors(item.rarity)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank image hash gives a null URL, which draws the placeholder diamond instead of
            // an image.
            val url = ServerAuth.assetUrl(item.image_hash.takeIf { it.isNotBlank() })
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text("◆", color = tone.border)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(item.name.ifBlank { "Предмет" }, color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                buildString {
                    append("× ")
                    append(item.quantity)
                    if (item.category.isNotBlank()) {
                        append(" · ")
                        append(item.category)
                    }
                },
                color = AppColors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }
}
