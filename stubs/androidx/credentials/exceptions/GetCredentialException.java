// Stand-in for androidx.credentials.exceptions.GetCredentialException (Credential Manager).
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
