/*
 * Reports the end of an app session to the server and then resets the shared session. run clears
 * the trial flag and posts an appStop request with the session count and total seconds. It then
 * calls AppSession.resetInstance whether or not the request succeeded.
 */
package de.norrelia.ufxloops;

import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class AppStopRunnable implements Runnable {
	
	final CommunityService service;
	
	
	AppStopRunnable(final CommunityService service_) {
		service = service_;
	}



	@Override
	public final void run() {
		AppSession.getInstance().isTrialActive = false;
	    try {
	        ApiClient client = ApiClient.getInstance();
	        int appSessionId = AppSession.getInstance().sessionCount;
	        int uptimeSeconds = AppSession.getInstance().totalSeconds;
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("appSessionId", "" +appSessionId));
	        params.add(new BasicNameValuePair("upTimeSeconds", "" +uptimeSeconds));
	        String user = null;
	        // The user field prefers the email over the id and is left out when both are null.
	        if (AppSession.getInstance().userEmail != null) {
		        user = AppSession.getInstance().userEmail;
	        } else  if (AppSession.getInstance().userId != null) {
		        user = AppSession.getInstance().userId;
	        }
	        if (user != null) {
		        params.add(new BasicNameValuePair("user", user));
	        }
	        
	        client.postRequest("appStop", params, false);

	    } catch (Exception e) {
	    }
		// This sits outside the try, so the session is reset even when the post throws. Any such
		// exception is dropped.
		AppSession.resetInstance();
	}
	
}
