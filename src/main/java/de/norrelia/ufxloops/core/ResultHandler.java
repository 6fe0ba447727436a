/*
 * Delivers a LoopSettings to a ResultCallback on the Handler's looper thread through one reused
 * ResultPoster. detach clears the callback so posts still queued deliver nothing.
 */
package de.norrelia.ufxloops.core;

import android.os.Handler;

public final class ResultHandler extends Handler {
	protected ResultCallback callback;
	private ResultPoster pendingPost = new ResultPoster(this);
	
	public ResultHandler(ResultCallback callBack) {
		super();
		this.callback = callBack;
	}
	
	public final boolean postResult(LoopSettings result){
		// The single poster is shared, so two posts made before it runs both deliver the later
		// result.
		pendingPost.result = result;
		return super.post(this.pendingPost);		
	}

	public final void detach() {
		this.callback = null;
	}
}
