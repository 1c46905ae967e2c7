package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.galvalia.companion.data.api.AreaCharacterDto
import ru.galvalia.companion.data.api.PlayerAreaDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.common.CropTransformation
import ru.galvalia.companion.ui.notes.EditNoteButton
import ru.galvalia.companion.ui.notes.NotesBlock
import ru.galvalia.companion.ui.theme.AppColors

/** Диалог области: описание, персонажи и заметки. */
@Composable
private fun AreaDialog(
    area: PlayerAreaDto,
    onCharacter: (AreaCharacterDto) -> Unit,
    onOpenMap: (String) -> Unit,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long name take only the leftover width, keeping the edit
                // button in the row.
                Text(area.name.ifBlank { "Область" }, modifier = Modifier.weight(1f))
                EditNoteButton(onEditNote)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                if (area.description.isNotBlank()) {
                    Text(area.description, color = AppColors.textSecondary, fontSize = 14.sp)
                }
                if (area.characters.isNotEmpty()) {
                    Text("Кто здесь", fontSize = 12.sp, color = AppColors.textSecondary)
                    area.characters.forEach { ch ->
                        AreaCharacterRow(ch, onClick = { onCharacter(ch) })
                    }
                }
                // The placeholder appears only when description, characters and notes are all
                // empty, so it never shows alongside notes.
                if (area.description.isBlank() && area.characters.isEmpty() && area.notes.isEmpty()) {
                    Text("Об этом месте пока ничего не известно.", color = AppColors.textMuted, fontSize = 13.sp)
                }
                NotesBlock(area.notes)
            }
        },
        confirmButton = {
            if (area.target_map_id.isNotBlank()) {
                // With a target map, the main action opens that map by its id rather than closing
                // the dialog.
                TextButton(onClick = { onOpenMap(area.target_map_id) }) { AreaDialogOpenMapLabel(area) }
            } else {
                TextButton(onClick = onDismiss) { Text("Понятно") }
            }
        },
        dismissButton = {
            if (area.target_map_id.isNotBlank()) {
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            }
        },
    )
}

/**
 * Портрет с сервера, кадрированный через [CropTransformation].
 * Без хеша портрета ничего не рисует.
 */
@Composable
private fun PortraitImage(character: AreaCharacterDto, modifier: Modifier = Modifier) {
    // A blank hash becomes null, and if no asset URL results, nothing is drawn and no request is
    // made.
    val url = ServerAuth.assetUrl(character.portrait_hash.ifBlank { null }) ?: return
    val request = coil.request.ImageRequest.Builder(LocalContext.current)
        .data(url)
        .transformations(CropTransformation(character.portrait_crop))
        .build()
    // The image is cropped again to fill the modifier's bounds, anchored at the top centre so the
    // upper part stays visible.
    AsyncImage(
        model = request,
        contentDescription = character.name,
        contentScale = ContentScale.Crop,
        alignment = androidx.compose.ui.Alignment.TopCenter,
        modifier = modifier,
    )
}
