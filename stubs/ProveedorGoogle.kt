// Stand-in: Google's sign-in, as the credential provider that androidx.credentials reaches when
// the system's Credential Manager is not there. It answers a GetSignInWithGoogleOption with an ID
// token made for the clientId asked, cancels when the user is set to cancel, and fails with no
// account.
package cl.zaltarex.caja.stubs

import android.content.Context
import android.os.CancellationSignal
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
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject

class ProveedorGoogle(@Suppress("UNUSED_PARAMETER") ctx: Context) : CredentialProvider {

    companion object {
        /** The Google account on the device; null when it has none. */
        var cuenta: String? = null
        /** The user closes the sign-in sheet. */
        var cancelar = false
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        // Only a GetSignInWithGoogleOption is served; a GetGoogleIdOption, which Google's provider
        // also answers, ends here as NoCredentialException.
        val opcion = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val correo = cuenta
        // cancellationSignal is never checked, so a cancelled request still gets its callback,
        // unlike a provider that honours the signal.
        executor.execute {
            when {
                cancelar -> callback.onError(GetCredentialCancellationException("El usuario cerró la ventana."))
                opcion == null || correo == null -> callback.onError(NoCredentialException("No hay cuenta de Google."))
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(correo).setIdToken(idToken(opcion.serverClientId, correo)).build()))
            }
        }
    }

    /** A JWT-shaped token: audience the clientId, subject the account, signed with random bytes. */
    private fun idToken(clientId: String, correo: String): String {
        val b64 = { b: ByteArray -> Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val ahora = System.currentTimeMillis() / 1000
        val datos = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", correo).put("email", correo).put("iat", ahora).put("exp", ahora + 3600)
        val firma = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return b64("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." + b64(datos.toString().toByteArray()) + "." + b64(firma)
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) { executor.execute { callback.onError(CreateCredentialUnsupportedException()) } }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) { executor.execute { callback.onResult(null) } }
}
