/*
 * Posts or updates one notification per chat channel, appending each new message to the
 * conversation already on screen for that channel. show derives a fixed id from the channel,
 * recovers the shown MessagingStyle, adds the message, trims history through capMessages, then
 * re-posts under that id. The same id is the PendingIntent request code, so each channel keeps its
 * own tap intent.
 */
package ru.galvalia.companion

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

object ChatNotifier {
    private const val CHANNEL_ID = "chat"
    private const val MAX_MESSAGES = 8

    fun show(context: Context, channel: String, convTitle: String, author: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The same channel always yields the same id, so a new message replaces that channel's
        // notification rather than adding another.
        val id = ("chat:$channel").hashCode()

        // Моё имя для MessagingStyle.
        val me = Person.Builder().setName("Вы").build()

        // Продолжаем переписку из уже показанного уведомления этого канала, если оно есть.
        val existing = nm.activeNotifications.firstOrNull { it.id == id }?.notification
        // With no active notification, or nothing extractable from it, a fresh style starts with
        // me as the user.
        val style = existing
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            ?: NotificationCompat.MessagingStyle(me)

        // A blank author falls back to the conversation title as sender name.
        val sender = Person.Builder().setName(author.ifBlank { convTitle }).build()
        style.addMessage(text, System.currentTimeMillis(), sender)
        val capped = capMessages(style, me, convTitle)
        capped.setConversationTitle(convTitle)
        capped.setGroupConversation(true)

        // The extras tell the launched activity which chat to open; without a launch intent an
        // empty Intent is used.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("open_channel", channel)
                putExtra("open_title", convTitle)
            }
            ?: Intent()
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setStyle(capped)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup("chat:$channel")
            .build()

        NotificationManagerCompat.from(context).notify(id, notification)
    }

    // Оставляет только последние MAX_MESSAGES сообщений.
    private fun capMessages(style: NotificationCompat.MessagingStyle, me: Person, convTitle: String): NotificationCompat.MessagingStyle {
        val msgs = style.messages
        // With MAX_MESSAGES at 8, a ninth message makes size 9, so the oldest one is dropped.
        if (msgs.size <= MAX_MESSAGES) return style
        // Not apply {}: MessagingStyle has its own member apply(builder), which a lambda would hit.
        val trimmed = NotificationCompat.MessagingStyle(me)
        trimmed.setConversationTitle(convTitle)
        trimmed.setGroupConversation(true)
        for (m in msgs.takeLast(MAX_MESSAGES)) trimmed.addMessage(m)
        return trimmed
    }
}
