package ru.galvalia.companion.ui.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.Unit
import ru.galvalia.companion.data.api.AreaCharacterDto
import ru.galvalia.companion.data.net.ServerAuth
import ru.galvalia.companion.ui.notes.EditNoteButton
import ru.galvalia.companion.ui.notes.NotesBlock
import ru.galvalia.companion.ui.theme.AppColors

@Composable
private fun CharacterDialog(
    character: AreaCharacterDto,
    onMerchant: () -> Unit,
    onEditNote: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets a long name wrap instead of pushing the edit button out of the
                // title.
                Text(
                    character.name.ifBlank { "Без имени" },
                    modifier = Modifier.weight(1f),
                )
                EditNoteButton(onClick = onEditNote)
            }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A blank hash is passed as null so it counts as no image, and a null URL falls
                // back to the portrait below.
                val fullbody = ServerAuth.assetUrl(character.fullbody_hash.ifBlank { null })
                // Both branches share these bounds, so the fallback portrait gets the same 280 dp
                // cap and rounded corners.
                val fbModifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 280.dp)
                    .clip(RoundedCornerShape(12.dp))

                if (fullbody != null) {
                    AsyncImage(
                        model = fullbody,
                        contentDescription = character.name,
                        modifier = fbModifier,
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    PortraitImage(character, fbModifier)
                }

                // The row is emitted only when a tag exists, so the column's 10 dp spacing adds no
                // gap for an empty row.
                if (character.is_merchant || character.is_teacher) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (character.is_merchant) {
                            RoleTag("Торговец", onClick = onMerchant)
                        }
                        if (character.is_teacher) {
                            // The teacher tag gets no click action; only the merchant tag calls
                            // onMerchant.
                            RoleTag("Учитель", onClick = null)
                        }
                    }
                }
                // The placeholder and the muted colour both test isBlank, so they always appear
                // together.
                Text(
                    character.description.ifBlank { "Об этом человеке пока ничего не известно." },
                    color = if (character.description.isBlank()) AppColors.textMuted else AppColors.textSecondary,
                    fontSize = 14.sp,
                )
                NotesBlock(notes = character.notes)
            }
        },
        containerColor = AppColors.surface,
        titleContentColor = AppColors.textPrimary,
        textContentColor = AppColors.textPrimary,
    )
}
