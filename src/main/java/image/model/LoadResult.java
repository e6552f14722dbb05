/*
 * Carries the category of a failed load as one ErrorType value, fixed at construction and read
 * through getErrorType.
 */
package image.model;

public class LoadResult {
    public enum ErrorType { IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN }

    private final ErrorType errorType;

    public LoadResult(ErrorType errorType, Throwable throwable) {
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
