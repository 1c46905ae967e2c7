/*
 * Passes each message string it receives to toast on the captured context.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

internal class SalvageScreenToast(private val context: Context) : Function1<String, Unit> {
  override fun invoke(msg: String) {
    context.toast(msg)
  }
}
