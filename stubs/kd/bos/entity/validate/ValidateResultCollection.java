// Stand-in for the kd.bos platform: the validation results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The validation results of one operation; only validations that found errors are included.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors;

    public ValidateResultCollection(List<ValidateResult> validateErrors) {
        this.validateErrors = Collections.unmodifiableList(new ArrayList<>(validateErrors));
    }

    /** The validations that found errors; empty when all passed. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
