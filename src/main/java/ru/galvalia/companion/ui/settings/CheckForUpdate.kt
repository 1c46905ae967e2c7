package ru.galvalia.companion.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.galvalia.companion.AppUpdate

suspend fun checkForUpdate(
                            context: Context,
                            checkingUpdate: MutableState<Boolean>,
                            manualUpdate: MutableState<AppUpdate.Info?>
                        ) {
                            val info = AppUpdate.check()
                            // The progress flag is cleared before showing either outcome.
                            checkingUpdate.value = false
                            // Null means no newer version: manualUpdate keeps its previous value
                            // and a toast reports the app is current.
                            if (info != null) manualUpdate.value = info
                            else Toast.makeText(
                                context, "Установлена последняя версия",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
