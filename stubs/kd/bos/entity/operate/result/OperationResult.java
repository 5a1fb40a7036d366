// Stand-in for the kd.bos platform: outcome of an operation on a batch of records.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Outcome of an operation: the pks that succeeded, the validation errors of the ones that did
 * not, and a summary message. The operation counts as successful only when nothing failed.
 */
public class OperationResult {

    private final List<Object> successPkIds;

    private final ValidateResultCollection validateResult;

    private final String message;

    public OperationResult(List<Object> successPkIds, ValidateResultCollection validateResult, String message) {
        this.successPkIds = Collections.unmodifiableList(new ArrayList<>(successPkIds));
        this.validateResult = validateResult;
        this.message = message;
    }

    /** True when no record failed. */
    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    /** Pks of the records the operation succeeded on, in input order. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** A summary of the operation. */
    public String getMessage() {
        return message;
    }

    /** The validation errors of the records that failed. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
