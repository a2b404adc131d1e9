// Stand-in for androidx.credentials.exceptions.ClearCredentialException (Credential Manager).
package androidx.credentials.exceptions;

/**
 * Concrete and typeless here; Credential Manager's is abstract with a type.
 */
public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
