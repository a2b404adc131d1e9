// Stand-in for androidx.credentials.CredentialManager (Credential Manager): a device with one signed-in Google account.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Answers a Sign in with Google request the way the account picker does when the user picks the device's account:
 * a Google ID token credential for {@link #signedInAccount}. Settings: {@link #signedInAccount} (null: no Google
 * account on the device) and {@link #userBacksOut} (the user dismisses the picker).
 */
public class CredentialManager {
    /** The Google account signed in on the device; null or empty when there is none. */
    public static volatile String signedInAccount = "player@gmail.com";
    /** True: the user dismisses the account picker. */
    public static volatile boolean userBacksOut;

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = signedInAccount;
        boolean backOut = userBacksOut;
        executor.execute(() -> {
            GetSignInWithGoogleOption option = null;
            for (CredentialOption o : request.getCredentialOptions()) {
                if (o instanceof GetSignInWithGoogleOption) {
                    option = (GetSignInWithGoogleOption) o;
                }
            }
            if (backOut) {
                callback.onError(new GetCredentialCancellationException("activity is cancelled by the user."));
            } else if (option == null || account == null || account.isEmpty()) {
                callback.onError(new NoCredentialException("no credentials available"));
            } else {
                callback.onResult(new GetCredentialResponse(new CustomCredential(
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                        GoogleIdTokenCredential.bundleFor(account, option))));
            }
        });
    }

    /** Forgets the app's sign-in state; the device account stays. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
