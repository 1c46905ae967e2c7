package ru.galvalia.companion.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.galvalia.companion.AppUpdate

suspend fun checkForUpdate(
    context: Context,
    checkingUpdate: MutableState<Boolean>,
    updateInfo: MutableState<AppUpdate.Info?>
) {
    val info = AppUpdate.check()
    // The progress flag is cleared before showing either outcome.
    checkingUpdate.value = false
    // Null means no newer version: updateInfo keeps its previous value
    // and a toast reports the app is current.
    if (info != null) updateInfo.value = info
    else Toast.makeText(
        context, "Установлена последняя версия",
        Toast.LENGTH_SHORT
    ).show()
}

/** [checkForUpdate] with plain setters in place of the two states. */
suspend fun checkForUpdates(context: Context, setChecking: (Boolean) -> Unit, setInfo: (AppUpdate.Info?) -> Unit) {
    val checking = mutableStateOf(true)
    val info = mutableStateOf<AppUpdate.Info?>(null)
    checkForUpdate(context, checking, info)
    setChecking(checking.value)
    info.value?.let(setInfo)
}
