/*
 * Runnable posted by ResultHandler that passes its result to the owner's current callback, doing
 * nothing if the callback was detached or the result is null.
 */
package de.norrelia.ufxloops.core;

final class ResultPoster implements Runnable {

	public LoopSettings result;

	final ResultHandler owner;

	ResultPoster(ResultHandler resultHandler) {
		this.owner = resultHandler;
	}

	public final void run() {
		if (invalid())
			return;
		this.owner.callback.onResult(this.result);
	}

	private boolean invalid() {
		return (this.owner.callback == null) || (!this.validate());
	}

	private boolean validate() {
		return this.result != null;
	}

}
