// Stand-in for com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption (Sign in with Google).
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Asks Credential Manager for a Google ID token for the app's server client id. */
public class GetSignInWithGoogleOption extends CredentialOption {
    final String serverClientId;
    final String nonce;

    private GetSignInWithGoogleOption(String serverClientId, String nonce) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
    }

    public static class Builder {
        private final String serverClientId;
        private String nonce;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(serverClientId, nonce);
        }
    }
}
