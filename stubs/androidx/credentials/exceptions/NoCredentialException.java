// Stand-in for androidx.credentials.exceptions.NoCredentialException (Credential Manager).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
