/*
 * Builds the app's shared services once from the Application and wires them through constructors:
 * one Supabase client backs auth, push, social and chat, and one device key store is shared by the
 * social repository, the chat repository and the chat history backup. Properties initialize in
 * declaration order, so each may only use ones declared above it. Key sync with the backup starts
 * as soon as the container is built, and callers can await encryptionKeyReady before touching
 * encrypted data.
 */
package app.gartevia.android

import android.app.Application
import app.gartevia.android.data.auth.AuthService
import app.gartevia.android.data.auth.SupabaseAuthService
import app.gartevia.android.data.crypto.ChatHistoryBackup
import app.gartevia.android.data.crypto.DeviceKeyStore
import app.gartevia.android.data.crypto.KeyBackup
import app.gartevia.android.data.local.ChatCache
import app.gartevia.android.data.local.ChatImageCache
import app.gartevia.android.data.local.ChatPreferences
import app.gartevia.android.data.local.LocalCache
import app.gartevia.android.data.location.LocationTracker
import app.gartevia.android.data.push.PushService
import app.gartevia.android.data.social.ChatRepository
import app.gartevia.android.data.social.SocialRepository
import app.gartevia.android.data.social.SupabaseChatRepository
import app.gartevia.android.data.social.SupabaseSocialRepository
import app.gartevia.android.data.supabase.SupabaseClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

class AppContainer(application: Application) {
    val supabaseClient = SupabaseClient(application)
    val authService: AuthService = SupabaseAuthService(supabaseClient)
    private val localCache = LocalCache(application)
    internal val deviceKeyStore = DeviceKeyStore(application)
    internal val keyBackup = KeyBackup(application)

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO suits the
     * disk and network work of key syncing.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Один раз запускает [DeviceKeyStore.syncWithBackup] в фоне; ожидание ограничено 8 секундами.
     */
    val encryptionKeyReady: Deferred<Unit> = appScope.async {
        // On timeout withTimeoutOrNull cancels the sync and returns null, so the Deferred
        // completes instead of failing and awaiting it waits at most about 8 seconds.
        withTimeoutOrNull(8_000) {
            deviceKeyStore.syncWithBackup(keyBackup)
        }
        // The null from a timeout is dropped so the result is Unit either way.
        Unit
    }

    val pushService = PushService(application, supabaseClient)
    val socialRepository: SocialRepository = SupabaseSocialRepository(
        supabaseClient, localCache, deviceKeyStore, pushService,
    )
    /**
     * The lambda reads supabaseClient.userId each time it is called, so the tracker sees the
     * current user, not the one at construction.
     */
    val locationTracker = LocationTracker(application, socialRepository) { supabaseClient.userId }

    private val chatCache = ChatCache(application)
    private val chatImageCache = ChatImageCache(application)
    private val chatPreferences = ChatPreferences(application)
    val chatRepository: ChatRepository = SupabaseChatRepository(
        supabaseClient, chatCache, chatImageCache, deviceKeyStore, pushService, chatPreferences, application,
    )
    /**
     * Uses the same key store and key backup instances as the startup sync.
     */
    val chatHistoryBackup = ChatHistoryBackup(supabaseClient, deviceKeyStore, keyBackup)
}
