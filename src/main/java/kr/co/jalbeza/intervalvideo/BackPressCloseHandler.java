/*
 * Keeps the elapsed-realtime stamp of the last warning and its toast; each press is measured
 * against that stamp to decide between warning again and finishing.
 */
package kr.co.jalbeza.intervalvideo;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * The first Back press warns; a second one within 2 seconds finishes the activity.
 */
public class BackPressCloseHandler {
	private final Activity mActivity;
	private long mBackKeyPressedTime = 0;
	private Toast mToast;

	public BackPressCloseHandler(Activity activity) {
		mActivity = activity;
	}

	public void onBackPressed() {
		long now = SystemClock.elapsedRealtime();
		// A press 2100 ms after the last warning counts as a first press again, resets the stamp
		// and restarts the window.
		if (mToast == null || now > mBackKeyPressedTime + 2000) {
			mBackKeyPressedTime = now;
			mToast = Toast.makeText(mActivity, "Press Back once more to exit.", Toast.LENGTH_SHORT);
			mToast.show();
			return;
		}
		mToast.cancel();
		mActivity.finish();
	}
}
