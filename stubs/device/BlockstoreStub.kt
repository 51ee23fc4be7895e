// Stand-in for Google's Block Store (play-services-auth-blockstore), the backup service that Play
// services runs on the device for the Google account, which Robolectric lacks: what it is, a shadow
// of Blockstore.getClient handing out a client with only the members KeyBackup calls (storeBytes,
// retrieveBytes for named keys, isEndToEndEncryptionAvailable, reported available). Every client
// reads and writes one in-memory store that all phones of a run share, standing for the account's
// backup; clear() empties it. Registered for all tests in robolectric.properties; the app reaches it
// only where Play services are installed (PlayServicesPackage), as on a device.
package app.gartevia.android.stubs.device

import android.content.Context
import android.os.Bundle
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Blockstore::class)
class BlockstoreStub {
    companion object {
        private val store: MutableMap<String, ByteArray> = ConcurrentHashMap()

        /** Empties the account's backup. */
        fun clear() = store.clear()

        @JvmStatic
        @Implementation
        fun getClient(context: Context): BlockstoreClient =
            Proxy.newProxyInstance(BlockstoreClient::class.java.classLoader, arrayOf(BlockstoreClient::class.java)) { _, method, args ->
                when (method.name) {
                    "isEndToEndEncryptionAvailable" -> Tasks.forResult(true)
                    "storeBytes" -> (args[0] as StoreBytesData).let {
                        store[it.key] = it.bytes.clone()
                        Tasks.forResult(it.bytes.size)
                    }
                    "retrieveBytes" -> Tasks.forResult(response((args[0] as RetrieveBytesRequest).keys))
                    else -> throw UnsupportedOperationException("Block Store stand-in: ${method.name}")
                }
            } as BlockstoreClient

        /** The response for [keys]: the stored ones, built through the SDK's package-private constructors. */
        private fun response(keys: List<String>): RetrieveBytesResponse {
            val entry = RetrieveBytesResponse.BlockstoreData::class.java
                .getDeclaredConstructor(ByteArray::class.java, String::class.java).apply { isAccessible = true }
            val entries = keys.mapNotNull { key -> store[key]?.let { entry.newInstance(it.clone(), key) } }
            return RetrieveBytesResponse::class.java.getDeclaredConstructor(Bundle::class.java, List::class.java)
                .apply { isAccessible = true }.newInstance(Bundle(), entries)
        }
    }
}
