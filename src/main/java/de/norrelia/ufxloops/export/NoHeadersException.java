/*
 * Thrown when a data file has no header line, so ordinary IOException handling catches it.
 */
package de.norrelia.ufxloops.export;

import java.io.IOException;

/**
 * Exception for Datafile.
 */
public final class NoHeadersException extends IOException {
    /**
     * Constructor.
     */
    public NoHeadersException() {
        super("No headers found in Datafile.");
    }
}
