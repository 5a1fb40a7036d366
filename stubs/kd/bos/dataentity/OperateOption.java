// Stand-in for the kd.bos platform: options passed along with an operation.
package kd.bos.dataentity;

/**
 * Options for an operation. The stand-in carries no options.
 */
public class OperateOption {

    private OperateOption() {
    }

    /** Returns a new, empty option set. */
    public static OperateOption create() {
        return new OperateOption();
    }
}
