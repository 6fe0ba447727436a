package de.norrelia.ufxloops.core;

/**
 * An exception carrying an error code.
 */
public final class ErrorCodeException extends RuntimeException {
    private int code;

    /**
     * The code is kept for the caller to read through getCode().
     */
    public ErrorCodeException(int code) {
        super();
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
