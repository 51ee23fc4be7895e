/*
 * Stores and retrieves one byte array under a fixed Blockstore key, and does nothing when Play
 * Services is unavailable. Both operations turn Play Services Tasks into suspending calls through
 * the private await extension. Any failure becomes null or false rather than an exception.
 */
package app.gartevia.android.data.crypto

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Optional Google Blockstore backup for the on-device identity key.
 * Gracefully no-ops on devices without Google Play Services. Best-effort.
 */
class KeyBackup(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Computed once on first use, so later changes in Play Services availability are not seen.
     */
    private val available: Boolean by lazy {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
    }
    private val client by lazy { Blockstore.getClient(appContext) }

    suspend fun retrieve(): ByteArray? {
        if (!available) return null
        return runCatching {
            val req = RetrieveBytesRequest.Builder().setKeys(listOf(KEY)).build()
            // Yields null when no entry exists for KEY.
            client.retrieveBytes(req).await().blockstoreDataMap[KEY]?.bytes
        }.getOrNull()
    }

    suspend fun store(key: ByteArray): Boolean {
        if (!available) return false
        return runCatching {
            // Only back up to the cloud when end-to-end encryption is available.
            val cloudOk = client.isEndToEndEncryptionAvailable().await()
            val data = StoreBytesData.Builder()
                .setKey(KEY).setBytes(key).setShouldBackupToCloud(cloudOk).build()
            client.storeBytes(data).await()
            true
        }.getOrDefault(false)
    }

    private companion object {
        const val KEY = "bt_identity_x25519_v1"
    }
}

/**
 * A task failure resumes with its exception, which the callers' runCatching turns into null or
 * false.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    addOnCanceledListener { cont.cancel() }
}
