/*
 * Shows a Compose alert dialog offering an app update and lists the notes for each version it
 * covers. On confirm, it downloads the update in a coroutine and passes the returned file to the
 * installer. If no file comes back, it shows a short toast instead. One downloading flag ties the
 * parts together: it disables both buttons, blocks dismissal and shows a progress line. The flag
 * is set before the coroutine starts and cleared once the download returns.
 */
package ru.galvalia.companion.ui.update

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galvalia.companion.AppUpdate
import ru.galvalia.companion.ui.theme.AppColors

/**
 * Диалог «доступно обновление».
 * [info.changes] — все версии, проходимые скачком (накопительное обновление).
 * «Обновить» скачивает обновление и запускает его установку.
 */
@Composable
fun UpdateDialog(info: AppUpdate.Info, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Main: the toasts shown after IO work need the main thread, whatever dispatcher the
    // composition itself runs its effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Kept with remember, so the flag survives recomposition but not a configuration change that
    // recreates the composition.
    var downloading by remember { mutableStateOf(false) }

    // Back presses and outside taps are ignored while downloading, so the dialog stays up until
    // the download result is known.
    AlertDialog(
        onDismissRequest = { if (!downloading) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    downloading = true
                    scope.launch {
                        val file = AppUpdate.download(context, info)
                        // Cleared before branching, so the buttons are enabled again on both
                        // success and failure.
                        downloading = false
                        if (file != null) {
                            AppUpdate.install(context, file)
                        } else {
                            Toast.makeText(context, "Не удалось скачать обновление", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            ) { Text("Обновить") }
        },
        dismissButton = {
            TextButton(enabled = !downloading, onClick = onDismiss) { Text("Позже") }
        },
        title = { Text("Доступно обновление") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The trim drops the trailing space when versionName is empty, so "Версия "
                // becomes "Версия".
                Text("Версия ${info.versionName}".trim(), color = AppColors.textPrimary)
                // A single entry is just the target version, so the skipped count appears only
                // from two entries up; three entries give "Пропущено выпусков: 3".
                if (info.changes.size > 1) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "Пропущено выпусков: ${info.changes.size}",
                        color = AppColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // The top-level notes are a fallback used only when the changes list is empty; if
                // those notes are blank too, only the version line shows.
                if (info.changes.isNotEmpty()) {
                    info.changes.forEach { ch ->
                        Spacer(Modifier.height(10.dp))
                        // Each entry still gets its 10 dp spacer even when both its name and notes
                        // are blank.
                        if (ch.versionName.isNotBlank()) {
                            Text(
                                ch.versionName,
                                color = AppColors.accent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        if (ch.notes.isNotBlank()) {
                            Text(ch.notes, color = AppColors.textSecondary, fontSize = 13.sp)
                        }
                    }
                } else if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(info.notes, color = AppColors.textSecondary, fontSize = 13.sp)
                }
                // The progress line sits at the bottom of the scrollable column, which is capped
                // at 360 dp, so with long notes it may be scrolled out of view.
                if (downloading) {
                    Spacer(Modifier.height(10.dp))
                    Text("Загрузка…", color = AppColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    )
}
