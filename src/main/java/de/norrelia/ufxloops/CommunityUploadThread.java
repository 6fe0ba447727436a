/*
 * Runs CommunityActivity.requestPasswordReset off the UI thread with the activity and both zip
 * file names. It then posts message 1 to the activity's uiHandler once that call returns.
 */
package de.norrelia.ufxloops;

final class CommunityUploadThread extends Thread {
    final CommunityActivity activity;
	private final String zipFilename;
	private final String zipFilename2;

    CommunityUploadThread(CommunityActivity activity, String zipFilename, String zipFilename2) {
        this.activity = activity;
		this.zipFilename = zipFilename;
		this.zipFilename2 = zipFilename2;
	}

	@Override
	public void run() {
		CommunityActivity.requestPasswordReset(activity, zipFilename, zipFilename2);
		activity.uiHandler.sendEmptyMessage(1);
	}		
}
