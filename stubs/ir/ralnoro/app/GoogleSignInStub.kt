// Stands in for Google's sign-in service behind Credential Manager: answers "Sign in with Google"
// with an ID token (an unsigned JWT whose aud is the client id asked), or as a user who cancels.
package ir.ralnoro.app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.*
import androidx.credentials.exceptions.*
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.concurrent.Executor

class GoogleSignInStub(@Suppress("UNUSED_PARAMETER") ctx: Context) : CredentialProvider {
    companion object {
        @Volatile var cancel = false

        /** A phone without the framework's credential service, where credentials takes the provider named on an app service. */
        fun install(ctx: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(ctx.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = ctx.packageName; name = GoogleSignInStub::class.java.name
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
            })
        }

        private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        private fun idToken(aud: String) = b64("""{"alg":"none"}""") + "." + b64(JSONObject().put("aud", aud).toString()) + "."
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                                 executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        val opt = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (cancel) callback.onError(GetCredentialCancellationException("cancelled by user"))
            else if (opt == null) callback.onError(NoCredentialException())
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId("user@gmail.com").setIdToken(idToken(opt.serverClientId)).build()))
        }
    }

    /**
     * Saving or clearing a credential throws here, where a real provider answers through the
     * callback.
     */
    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
                                    executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) =
        throw UnsupportedOperationException()

    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
                                   executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) =
        throw UnsupportedOperationException()
}
