package ru.galvalia.companion.ui.character

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import ru.galvalia.companion.data.api.MeDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.Async
import ru.galvalia.companion.ui.common.ErrorBox
import ru.galvalia.companion.ui.common.LoadingBox
import ru.galvalia.companion.ui.theme.AppColors

/**
 * «Персонаж» — лист персонажа: портрет, анкета и характеристики. Характеристики правятся
 * черновиком и уходят мастеру заявкой; портрет выбирается с устройства.
 */
@Composable
fun CharacterScreen(model: CharacterViewModel = viewModel()) {
    val context = LocalContext.current
    // Сообщение показываем один раз и сразу забываем.
    LaunchedEffect(model.message) {
        model.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.message = null
        }
    }
    val pickPortrait = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
        if (bytes != null) model.setPortrait(bytes)
    }

    when (val s = model.state) {
        is Async.Loading -> LoadingBox()
        is Async.Error -> ErrorBox(s.message) { model.load() }
        is Async.Success -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ProfileCard(s.data, model.portraitHash, model.busy) { pickPortrait.launch("image/*") }
            Text("Характеристики", color = AppColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            model.chars.forEach { (key, value) ->
                CharacteristicRow(
                    name = key,
                    value = value,
                    changed = model.serverChars[key] != value,
                    onMinus = { model.bump(key, -1) },
                    onPlus = { model.bump(key, +1) },
                )
            }
            if (model.requested) {
                Text("Заявка у мастера: ждёт решения", color = AppColors.gold, fontSize = 12.sp)
            }
            Button(
                onClick = { model.requestChanges() },
                enabled = model.hasChanges && !model.busy && !model.requested,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Отправить мастеру")
            }
        }
    }
}

@Composable
private fun ProfileCard(me: MeDto, portraitHash: String, busy: Boolean, onPickPortrait: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val url = ServerAuth.assetUrl(portraitHash)
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = "Портрет",
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(9.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    me.character_name.ifBlank { me.name },
                    color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                if (me.race.isNotBlank()) Text("Раса: ${me.race}", color = AppColors.textSecondary, fontSize = 13.sp)
                if (me.real_name.isNotBlank()) Text("Игрок: ${me.real_name}", color = AppColors.textSecondary, fontSize = 13.sp)
                OutlinedButton(onClick = onPickPortrait, enabled = !busy, modifier = Modifier.padding(top = 8.dp)) {
                    Text("Сменить портрет")
                }
            }
        }
    }
}

@Composable
private fun CharacteristicRow(name: String, value: Int, changed: Boolean, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
        TextButton(onClick = onMinus) { Text("−") }
        // A value that differs from the server's is the draft and is shown in gold.
        Text(
            value.toString(),
            color = if (changed) AppColors.gold else AppColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        TextButton(onClick = onPlus) { Text("+") }
    }
}
