/*
 * Single activity that asks for notification permission on Android 13+, sends chat targets from
 * notification taps to PendingNav, and hosts the Compose root. onCreate and onNewIntent share one
 * handler, so a tap opens the chat whether the app was closed or already running.
 */
package ru.galvalia.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    // запрос разрешения на уведомления (Android 13+)
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* результат не важен */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33; a denial is ignored by the
        // callback.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Runs before setContent, so the pending target is already set when AppRoot first
        // composes.
        handleNotificationIntent(intent)
        setContent { AppRoot() }
    }

    // приложение уже открыто и тапнули в уведомлении
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the activity's intent the new one, so later reads don't see the launch Intent.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        intent ?: return
        // Without "open_channel" this is an ordinary launch and nothing happens; a missing title
        // falls back to "Чат".
        val channelId = intent.getStringExtra("open_channel") ?: return
        val channelName = intent.getStringExtra("open_title") ?: "Чат"
        PendingNav.openChat(channelId, channelName)
        // Removing the extras keeps the same Intent from reopening the chat if it is handled
        // again.
        intent.removeExtra("open_channel")
        intent.removeExtra("open_title")
    }
}
