package app.gartevia.android.data.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.gartevia.android.GarteViaApp
import app.gartevia.android.MainActivity
import app.gartevia.android.R
import app.gartevia.android.model.ChatTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/**
 * Receives the pushes of the `push` function. A new token goes to [PushService]; a message push
 * refreshes its chat and, while the app is in the background, posts a notification whose tap opens
 * the chat in [MainActivity]; a reseal push reseals. Both callbacks run on a worker thread.
 * A push's data: `type` ("message", "group_message" or "reseal"), with `senderId` for a message
 * and `groupId` for a group message (FCM reserves `from`).
 */
class PushMessagingService : FirebaseMessagingService() {
    private val container get() = (application as GarteViaApp).container

    override fun onNewToken(token: String) {
        runBlocking { container.pushService.onNewTokenReceived(container.supabaseClient.userId, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val target = when (data["type"]) {
            "message" -> data["senderId"]?.let { ChatTarget.Direct(it) }
            "group_message" -> data["groupId"]?.let { ChatTarget.Group(it) }
            "reseal" -> return runBlocking { container.socialRepository.handleResealPush() }
            else -> null
        } ?: return
        container.chatRepository.onChatPush(target)
        if (!MainActivity.isInForeground()) notify(target)
    }

    private fun notify(target: ChatTarget) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // MainActivity reads these extras in onCreate and onNewIntent.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            when (target) {
                is ChatTarget.Direct -> putExtra("push_from", target.userId)
                is ChatTarget.Group -> putExtra("push_group", target.groupId)
            }
        }
        val pi = PendingIntent.getActivity(
            this, target.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val title = when (target) {
            is ChatTarget.Direct -> container.socialRepository.profiles.value[target.userId]?.user?.displayName
            is ChatTarget.Group -> container.chatRepository.groups.value.firstOrNull { it.id == target.groupId }?.name
        }
        val notification = NotificationCompat.Builder(this, "messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setContentText(getString(R.string.chat_notification_new_message))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // One notification per chat: a newer message replaces the older one.
        NotificationManagerCompat.from(this).notify(target.id.hashCode(), notification)
    }
}
