// Stand-in for androidx.credentials.exceptions.GetCredentialCancellationException (Credential Manager).
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
