// Stand-in for the kd.bos platform: the errors found by one validation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The errors found by one validation.
 */
public class ValidateResult {

    private final List<OperateErrorInfo> errorInfos;

    public ValidateResult(List<OperateErrorInfo> errorInfos) {
        this.errorInfos = Collections.unmodifiableList(new ArrayList<>(errorInfos));
    }

    /** All errors of this validation. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
