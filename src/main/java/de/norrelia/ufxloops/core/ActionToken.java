/*
 * Marker interface with no methods; PendingRunnable holds one as its token.
 */
package de.norrelia.ufxloops.core;

public interface ActionToken {

}
