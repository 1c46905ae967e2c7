/*
 * Shows each upgrade result message as a toast in the held context.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

internal class UpgradeToastCallback(private val context: Context) : (String) -> Unit {
    override fun invoke(message: String) {
        toast(context, message)
    }
}
