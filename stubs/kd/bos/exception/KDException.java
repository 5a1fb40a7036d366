// Stand-in for the kd.bos platform: base unchecked platform exception.
package kd.bos.exception;

/**
 * Unchecked exception raised by the platform.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
