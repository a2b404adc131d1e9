// Stand-in for androidx.credentials.CredentialOption (Credential Manager).
package androidx.credentials;

/** One kind of credential a request asks for. */
public abstract class CredentialOption {
}
