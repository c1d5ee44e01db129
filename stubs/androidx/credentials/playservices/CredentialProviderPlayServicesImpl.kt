// Stand-in for the Credential Manager provider that Play services gives a device (Google sign-in):
// androidx.credentials finds it through the app manifest's <service> meta-data
// `androidx.credentials.CREDENTIAL_PROVIDER_KEY`. For a request holding a GetGoogleIdOption it
// answers with a Google ID token credential for the device's Google account, set by the host in
// the system property `wesero.google.cuenta` ("EMAIL NAME"); with no account, NoCredentialException.
// The ID token is a JWT whose payload carries the account's sub, email and name (stubs/, see README).
package androidx.credentials.playservices

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val cuenta = System.getProperty(PROPIEDAD)?.trim().orEmpty()
        if (cuenta.isEmpty() || request.credentialOptions.none { it is GetGoogleIdOption }) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        val email = cuenta.substringBefore(' ')
        val nombre = cuenta.substringAfter(' ', "").trim()
        val carga = JSONObject()
            .put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email)
            .put("name", nombre)
        val token = listOf("""{"alg":"none"}""", carga.toString(), "")
            .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val credencial = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(token)
            .setDisplayName(nombre.ifEmpty { null })
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credencial)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** System property: the device's Google account, "EMAIL NAME". */
        private const val PROPIEDAD = "wesero.google.cuenta"
    }
}

/** The service the manifest declares only to carry the provider's class name in its meta-data. */
class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
