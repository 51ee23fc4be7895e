// Stand-in for Google sign-in through Credential Manager (the device's account picker and Google's
// ID-token service), which can't be had here: what it is, a Credential Manager provider that
// androidx.credentials finds the way it finds the Play services one (a service of the app's package
// whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY names the provider class), answering
// a GetGoogleIdOption with a GoogleIdTokenCredential for one account. The ID token is an unsigned
// JWT whose payload carries that account's email, which the Supabase stand-in's id_token grant reads.
// Installed by the tests and the start, not by the app: install() registers the service in
// Robolectric's package manager and marks the platform's credential service (API 34+) as absent, so
// the library falls back to the provider it finds in the package.
package app.gartevia.android.stubs.device

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Built by androidx.credentials' CredentialProviderFactory through its (Context) constructor. */
class GoogleSignInStub(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException())
            } else {
                val email = account
                val token = GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setIdToken(idToken(email, option.serverClientId))
                    .build()
                callback.onResult(GetCredentialResponse(token))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialNoCreateOptionException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The Google account the picker hands over. */
        @Volatile var account = "google.user@example.com"

        /** Makes Credential Manager in [context]'s package answer with [email]'s Google account. */
        fun install(context: Context, email: String = account) {
            account = email
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = context.packageName
                name = GoogleSignInStub::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStub::class.java.name)
                }
            })
        }

        private fun idToken(email: String, audience: String): String {
            val claims = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", audience)
                .put("sub", UUID.nameUUIDFromBytes(email.toByteArray()).toString())
                .put("email", email)
                .put("email_verified", true)
            return "${part("""{"alg":"none","typ":"JWT"}""")}.${part(claims.toString())}."
        }

        private fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    }
}
