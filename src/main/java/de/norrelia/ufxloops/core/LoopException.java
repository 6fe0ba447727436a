/*
 * Checked exception for loop errors, with or without a message.
 */
package de.norrelia.ufxloops.core;

public final class LoopException extends Exception {

	public LoopException() {
		super();
	}

	public LoopException(String desc) {
		super(desc);
	}

}
