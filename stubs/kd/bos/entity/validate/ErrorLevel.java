// Stand-in for the kd.bos platform: severity of a validation error.
package kd.bos.entity.validate;

/**
 * Severity of a validation error.
 */
public enum ErrorLevel {
    Error
}
