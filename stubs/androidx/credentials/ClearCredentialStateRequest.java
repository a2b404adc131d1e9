// Stand-in for androidx.credentials.ClearCredentialStateRequest (Credential Manager).
package androidx.credentials;

public class ClearCredentialStateRequest {
}
