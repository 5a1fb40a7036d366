// Stand-in for the kd.bos platform: one error reported by an operation.
package kd.bos.entity.operate.result;

/**
 * An error reported by an operation.
 */
public class OperateErrorInfo {

    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    /** The error text. */
    public String getMessage() {
        return message;
    }
}
