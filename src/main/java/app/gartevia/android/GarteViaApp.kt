/*
 * Creates the AppContainer once when the process starts and exposes it through container, with the
 * app itself reachable statically through instance; it also sets up the notification channels.
 */
package app.gartevia.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class GarteViaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        container = AppContainer(this)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Создаём канал сообщений и удаляем устаревший канал "city_sharing", если он остался.
        val messages = NotificationChannel(
            "messages",
            getString(R.string.settings_notification_channel_messages),
            NotificationManager.IMPORTANCE_HIGH,
        )
        val mgr = getSystemService(NotificationManager::class.java)!!
        mgr.createNotificationChannel(messages)
        mgr.deleteNotificationChannel("city_sharing")
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException, since
         * lateinit has no default.
         */
        lateinit var instance: GarteViaApp
            private set
    }
}
