/*
 * Hosts the Compose app, starts NotificationPollerService in the foreground, asks for notification
 * permission on Android 13+, and posts and clears system notifications. Each posted notification
 * carries a from_notification flag plus post, source, sender and notification ids as extras.
 * Tapping it reopens this activity, and both onCreate and onNewIntent pass the intent to
 * handleNotificationClick. That method publishes the intent into companion state that composables
 * can observe, then cancels the tapped notification. The companion state is process-wide and
 * shared by every instance of the activity.
 */
package com.dorvaza.stardust_story

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Backed by mutableStateOf so composables reading notificationIntentData recompose when a
         * notification tap arrives.
         */
        private val notificationIntentDataState = mutableStateOf<Intent?>(null)
        var notificationIntentData: Intent?
            get() = notificationIntentDataState.value
            set(value) { notificationIntentDataState.value = value }

        /**
         * -1 means nothing is pending; handleNotificationClick resets it to -1 after cancelling.
         */
        private val pendingNotificationIdState = mutableStateOf(-1)
        var pendingNotificationId: Int
            get() = pendingNotificationIdState.value
            set(value) { pendingNotificationIdState.value = value }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return the notification intent instead of the original
        // launch intent.
        setIntent(intent)
        handleNotificationClick(intent)
    }

    private fun handleNotificationClick(intent: Intent?) {
        // Intents without from_notification, such as a normal launcher start, leave the shared
        // state untouched.
        if (intent != null && intent.hasExtra("from_notification")) {
            notificationIntentData = intent
            val notifId = intent.getIntExtra("notification_id", -1)
            // -1 is the getIntExtra default, so it means the notification_id extra was absent.
            if (notifId != -1) {
                // 取消被点击的系统通知
                val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifManager.cancel(notifId)
                pendingNotificationId = -1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a cold start from a notification; taps while the activity is already running
        // arrive through onNewIntent.
        handleNotificationClick(intent)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Nothing waits for the
        // result, so the service and UI start either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        val serviceIntent = Intent(this, NotificationPollerService::class.java)
        // Per platform rules, the started service must call startForeground shortly after this.
        startForegroundService(serviceIntent)

        setContent {
            StardustStoryApp()
        }
    }

    /**
     * Only affects a notification that sendSystemNotification posted with notifId 9001.
     */
    fun clearChatNotification() {
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifManager.cancel(9001) // 清除固定 ID 的聊天通知
    }

    /**
     * Removes every notification this app has posted, regardless of id.
     */
    fun clearAllNotifications() {
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifManager.cancelAll() // 清除所有推送横幅及通知栏残留
    }
}

/**
 * Posts one system notification that reopens MainActivity at its target when tapped;
 * NotificationPollerService posts through it.
 */
fun Context.sendSystemNotification(
    title: String,
    content: String,
    postId: Int = 0,
    sourceType: String = "posts",
    notifId: Int = 0,
    senderId: Int = 0
) {
    val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channelId = "stardust_notifications"
    val channelName = "星尘物语消息"
    // IMPORTANCE_HIGH 以支持声音和悬浮预览
    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
        description = "收到新的回复和系统通知"
    }
    // Re-creating a channel with an existing id keeps the importance the user chose, so this
    // can run on every send.
    notifManager.createNotificationChannel(channel)

    val resultIntent = Intent(this, MainActivity::class.java).apply {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top receives the tap
        // in onNewIntent instead of a new instance being created.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("from_notification", true)
        putExtra("post_id", postId)
        putExtra("source_type", sourceType)
        putExtra("notification_id", notifId)
        putExtra("sender_id", senderId)
    }

    // A notifId of 0 falls back to a truncated millisecond timestamp, so each such
    // notification appears separately instead of replacing an earlier one.
    val displayId = if (notifId != 0) notifId else System.currentTimeMillis().toInt()
    // With the display id as the request code, each notification gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT overwrites the extras only when an id is reused.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        this, displayId, resultIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )

    val notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(content)
        .setPriority(NotificationCompat.PRIORITY_HIGH) // 高优先级显示悬浮
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

    notifManager.notify(displayId, notification)
}
