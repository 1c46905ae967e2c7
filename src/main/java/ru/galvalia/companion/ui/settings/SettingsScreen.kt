/*
 * Builds a scrollable settings page whose switches and buttons write to Graph.settings or
 * Graph.repository and start suspend calls on one main-thread coroutine scope. The screen's state
 * comes from two places: flows collected into Compose state (image cache, beta channel, session)
 * and flags remembered locally (chat notifications, update-check progress, and the logout-all
 * confirmation and busy state). The update check and the logout-all request both follow the same
 * order. A flag is set in the click handler, a coroutine is launched, and the coroutine later
 * clears the flag or fills updateInfo. UpdateDialog and the confirmation AlertDialog are composed
 * after the column and appear only while their state is set. InfoRow lays out the read-only
 * label/value pairs.
 */
package ru.galvalia.companion.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.galvalia.companion.AppUpdate
import ru.galvalia.companion.Graph
import ru.galvalia.companion.ui.theme.AppColors
import ru.galvalia.companion.ui.update.UpdateDialog

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // Main: the toasts shown after IO work need the main thread, whatever dispatcher the
    // composition itself runs its effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Until the settings flow emits, the switches show these initial values (cache on, beta off).
    // If the stored value differs, the switch jumps once when the first value arrives.
    val imageCache by Graph.settings.imageCacheEnabled
        .collectAsState(initial = true)
    val beta by Graph.settings.betaChannelEnabled
        .collectAsState(initial = false)
    // Null before the first emission and whenever there is no session. Both the username and
    // server rows then show "—".
    val session by Graph.repository.session.collectAsState(initial = null)

    // Push-уведомления о новых чат-сообщениях. Грузим на входе и
    // применяем сразу при переключении.
    var chatNotif by remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once each time the screen enters the composition and not on
    // recomposition. If the call fails, chatNotif keeps its default of true.
    LaunchedEffect(Unit) {
        Graph.repository.chatNotificationsEnabled().onSuccess { chatNotif = it }
    }

    // State для проверки обновлений: кнопка → проверка → если есть — диалог.
    var checking by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<AppUpdate.Info?>(null) }

    // Выход со всех устройств: подтверждение в диалоге, busyLogout
    // блокирует кнопки на время запроса.
    var busyLogout by remember { mutableStateOf(false) }
    var confirmLogoutAll by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Изображения", color = AppColors.TextSecondary, fontSize = 13.sp)

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Кешировать изображения", color = AppColors.TextPrimary, fontSize = 15.sp)
                Text(
                    "Хранить картинки на устройстве — быстрее и меньше трафика. " +
                        "Выключите, чтобы экономить память.",
                    color = AppColors.TextSecondary, fontSize = 12.sp,
                )
            }
            // There is no local copy here. The checked value follows the collected flow, so the
            // switch flips only after the settings store emits the value that was written.
            Switch(
                checked = imageCache,
                onCheckedChange = { scope.launch { Graph.settings.setImageCacheEnabled(it) } },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AppColors.AccentOnText,
                    checkedTrackColor = AppColors.Accent,
                ),
            )
        }

        // Launched on the screen's scope, so the work is cancelled if the screen leaves the
        // composition before it finishes.
        OutlinedButton(
            onClick = { scope.launch { clearImageCache(context) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Очистить кеш изображений") }

        HorizontalDivider(color = AppColors.Border)

        Text("Уведомления", color = AppColors.TextSecondary, fontSize = 13.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Уведомления о чате", color = AppColors.TextPrimary, fontSize = 15.sp)
                Text(
                    "Пуш-уведомления о новых сообщениях, когда приложение закрыто.",
                    color = AppColors.TextSecondary, fontSize = 12.sp,
                )
            }
            // Unlike the image cache switch, this one updates local state first, so it moves at
            // once. The repository write runs afterwards, and chatNotif is not changed by the
            // write's outcome.
            Switch(
                checked = chatNotif,
                onCheckedChange = { new ->
                    chatNotif = new
                    scope.launch {
                        Graph.repository.setChatNotificationsEnabled(new)
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AppColors.AccentOnText,
                    checkedTrackColor = AppColors.Accent,
                ),
            )
        }

        HorizontalDivider(color = AppColors.Border)

        Text("Аккаунт", color = AppColors.TextSecondary, fontSize = 13.sp)

        InfoRow("Вы вошли как", session?.username ?: "—")

        // This button has no busy flag of its own. It is disabled only while a logout-all request
        // is pending.
        OutlinedButton(
            onClick = {
                scope.launch { Graph.repository.logout() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyLogout,
        ) { Text("Выйти из приложения") }

        OutlinedButton(
            onClick = { confirmLogoutAll = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyLogout,
        ) { Text("Выйти со всех устройств") }
        Text(
            "Закрывает сессии на всех устройствах, где вы входили в этот аккаунт. " +
                "Нужно, если телефон потерян.",
            color = AppColors.TextMuted, fontSize = 12.sp,
        )

        HorizontalDivider(color = AppColors.Border)

        Text("О приложении", color = AppColors.TextSecondary, fontSize = 13.sp)
        InfoRow("Сервер", session?.baseUrl ?: "—")
        // A fixed literal, not read from the installed package, so it changes only when this
        // string is edited.
        InfoRow("Версия", "0.8.16 (71)")

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Экспериментальные релизы", color = AppColors.TextPrimary, fontSize = 15.sp)
                Text(
                    "Получать тестовые сборки раньше остальных. В них бывают недоделки; " +
                        "выключение вернёт вас на стабильные обновления, но установленную " +
                        "тестовую версию не понизит.",
                    color = AppColors.TextSecondary, fontSize = 12.sp,
                )
            }
            Switch(
                checked = beta,
                onCheckedChange = { scope.launch { Graph.settings.setBetaChannelEnabled(it) } },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AppColors.AccentOnText,
                    checkedTrackColor = AppColors.Accent,
                ),
            )
        }

        // checking is set synchronously, before the coroutine starts, so the button is disabled
        // from the next recomposition. checkForUpdates affects this screen only through the two
        // callbacks. The first drives checking and the button label. The second sets updateInfo,
        // and a non-null value opens UpdateDialog.
        OutlinedButton(
            onClick = {
                checking = true
                scope.launch { checkForUpdates(context, { checking = it }, { updateInfo = it }) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
        ) {
            Text(if (checking) "Проверка…" else "Проверить обновления")
        }
    }

    // Copied into a local val because a delegated var cannot be smart-cast. This lets info be
    // passed as non-null. onDismiss clears updateInfo, which removes the dialog on the next
    // recomposition.
    val info = updateInfo
    if (info != null) {
        UpdateDialog(info = info, onDismiss = { updateInfo = null })
    }

    if (confirmLogoutAll) {
        // Shown while confirmLogoutAll is true. Dismissing it by tapping outside or pressing
        // Отмена only clears that flag. A running request keeps busyLogout true until it
        // completes, so the logout buttons on the main screen stay disabled meanwhile.
        AlertDialog(
            onDismissRequest = { confirmLogoutAll = false },
            title = { Text("Выйти со всех устройств?") },
            text = { Text("Сессии на всех телефонах и планшетах, где вы вошли в этот аккаунт, будут закрыты. На этом устройстве вы останетесь залогинены до ручного выхода.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        busyLogout = true
                        scope.launch {
                            // busyLogout was set before launching, so this confirm button and both
                            // logout buttons are disabled while the request runs. The returned
                            // result is used only for its failure branch.
                            Graph.repository.logoutAllDevices()
                                .onFailure {
                                    // The toast is created here, on the Main scope. After the
                                    // failure block returns, execution continues to the same
                                    // resets below, so success and failure end in the same state.
                                    busyLogout = false
                                    confirmLogoutAll = false
                                    Toast.makeText(context,
                                        "Не удалось выйти со всех устройств (нет сети?)",
                                        Toast.LENGTH_SHORT).show()
                                }
                            // Если экран после запроса не пропал — снимаем блокировку
                            // и закрываем диалог.
                            busyLogout = false
                            // Both flags are cleared whether the request succeeded or failed. The
                            // dialog therefore closes and the buttons re-enable in either case.
                            confirmLogoutAll = false
                        }
                    },
                    enabled = !busyLogout,
                ) { Text(if (busyLogout) "Выход…" else "Выйти со всех") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogoutAll = false }) { Text("Отмена") }
            },
            containerColor = AppColors.Surface,
            titleContentColor = AppColors.TextPrimary,
            textContentColor = AppColors.TextPrimary,
        )
    }
}

/**
 * Read-only label/value line used for the account and about sections.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    // The label keeps its natural width and the value takes the remaining space through weight, so
    // a long value such as the server URL wraps inside the right column. Top alignment keeps the
    // label level with the value's first line.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        Text(label, color = AppColors.TextSecondary, fontSize = 13.sp)
        Text(value, color = AppColors.TextPrimary, fontSize = 13.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
    }
}
