// Stand-in for the kd.bos platform: an operation error raised by validation.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A validation error. Only the message is kept; the location and code arguments are accepted
 * for call compatibility and not stored.
 */
public class ValidationErrorInfo extends OperateErrorInfo {

    /**
     * @param billPkId the bill id as text
     * @param pkValue the record pk
     * @param dataEntityIndex index of the record in the operation
     * @param rowIndex index of the entry row
     * @param errorCode the error code
     * @param title the error title
     * @param message the error text
     * @param level the severity
     */
    public ValidationErrorInfo(String billPkId, Object pkValue, int dataEntityIndex, int rowIndex,
        String errorCode, String title, String message, ErrorLevel level) {
        super(message);
    }
}
