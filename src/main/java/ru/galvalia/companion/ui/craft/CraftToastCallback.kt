/*
 * Turns a message callback into a toast shown in the held context.
 */
package ru.galvalia.companion.ui.craft

import android.content.Context

internal class CraftToastCallback(private val context: Context) : (String) -> Unit {
    override fun invoke(message: String) {
        toast(context, message)
    }
}
