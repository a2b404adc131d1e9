// Stand-in for androidx.credentials.GetCredentialRequest (Credential Manager).
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = Collections.unmodifiableList(options);
    }

    public List<CredentialOption> getCredentialOptions() {
        return options;
    }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        /**
         * An empty option list still builds here, unlike Credential Manager, which throws
         * IllegalArgumentException.
         */
        public GetCredentialRequest build() {
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
