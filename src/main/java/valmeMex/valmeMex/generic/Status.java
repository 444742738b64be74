/*
 * Two-valued outcome; isSuccess is true only for Success.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure;

    public boolean isSuccess() {
        return this == Success;
    }
}
