// Stand-in for the kd.bos platform: unchecked exception for business rule failures.
package kd.bos.exception;

/**
 * Raised when a business rule is broken; the message is meant for the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
