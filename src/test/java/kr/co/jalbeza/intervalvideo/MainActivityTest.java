/*
 * Drives MainActivity under Robolectric: device sets the camera feature, permissions and camera
 * facings, launch builds and resumes the activity and runs the main looper, and each test then
 * reads the widgets or the intents and results passed through the shadow activity. The tests cover
 * start-up with and without permission or camera, settings kept across stop and relaunch, the
 * intents for VideoActivity and PlayerActivity, the record and play loop driven by results, the ad
 * cadence, the file chooser, double Back, the camera switch and OverlapActivity's layout.
 */
package kr.co.jalbeza.intervalvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Granted all at once by device; a test that skips device runs without them, which is how the
	 * denied start is reached.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

	// The device as the app expects it: a camera feature, the given cameras (facings), all permissions.
	static void device(int... facings) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(PERMISSIONS);
		// Each index becomes a camera id, so device(BACK, FRONT) gives id 0 back-facing and id 1
		// front-facing; device() with no facings adds none.
		for (int id = 0; id < facings.length; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facings[id];
			ShadowCamera.addCameraInfo(id, info);
		}
	}

	static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs work posted to the main looper during start-up before the test looks at the
		// activity.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	// Countdown, record seconds, repeat count and max saves, as the widgets show them.
	static void assertCounts(MainActivity main, String... counts) {
		assertArrayEquals(counts, new String[] {text(main.m_edtCountDown), text(main.m_edtRecordSec),
				text(main.m_edtRepeatCnt), text(main.m_edtMaxSaveCnt)});
	}

	@Test
	public void startGrantedFillsWidgetsAndShowsHint() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = launch().get();
		assertFalse(main.isFinishing());
		// Default settings with nothing stored; with a single back camera the front choice is
		// disabled.
		assertCounts(main, "7", "10", "2", "20");
		assertTrue(main.m_rdoSpeed1.isChecked());
		assertTrue(main.m_rdoBack.isChecked());
		assertFalse(main.m_rdoFront.isEnabled());
		assertTrue(ShadowToast.showedToast("Press Volume Up Key to Start"));
	}

	@Test
	public void startDeniedOrWithoutCameraFinishes() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Only the feature is set and no permission was granted, so this launch takes the denied
		// path.
		assertTrue(launch().get().isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission Denied"));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertTrue(launch().get().isFinishing());
		// showedToast looks at every toast shown so far, so this needs the no-camera toast to have
		// appeared, not to be the latest one.
		assertTrue(ShadowToast.showedToast("No camera found!"));
	}

	@Test
	public void settingsSavedOnStopComeBack() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		main.m_edtCountDown.setText("3");
		main.m_edtRecordSec.setText("6");
		main.m_edtRepeatCnt.setText("4");
		main.m_edtMaxSaveCnt.setText("9");
		main.m_rdoFront.setChecked(true);
		main.m_rdoSpeed4.setChecked(true);
		main.m_chkFlip.setChecked(true);
		// Pause, stop and destroy run the lifecycle in which the settings get stored; the new
		// launch must read them back.
		controller.pause().stop().destroy();

		controller = launch();
		main = controller.get();
		assertCounts(main, "3", "6", "4", "9");
		assertTrue(main.m_rdoFront.isChecked());
		assertTrue(main.m_rdoSpeed4.isChecked());
		assertTrue(main.m_chkFlip.isChecked());
		// Grid was never checked, so it comes back unchecked next to the changed values.
		assertFalse(main.m_chkGrid.isChecked());

		// A field left empty keeps its saved number.
		main.m_edtCountDown.setText("");
		controller.pause().stop().destroy();
		assertCounts(launch().get(), "3", "6", "4", "9");
	}

	@Test
	public void startAndVolumeUpOpenVideoActivityWithSettings() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		MainActivity main = launch().get();
		main.m_edtCountDown.setText("4");
		main.m_rdoFront.setChecked(true);
		main.m_rdoSpeed3.setChecked(true);
		main.m_chkGrid.setChecked(true);
		// The click reads the fields at this moment: countdown 4, the untouched record 10 and max
		// 20, the front camera and speed option 3.
		main.findViewById(R.id.btnStart).performClick();
		Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// FRONTCAMERA is an int, 1 when the front camera is chosen.
		assertEquals(1, video.getIntExtra("FRONTCAMERA", -1));
		assertEquals(4, video.getIntExtra("COUNT", -1));
		assertEquals(10, video.getIntExtra("RECORDSEC", -1));
		assertEquals(20, video.getIntExtra("MAXSAVECNT", -1));
		assertEquals(3, video.getIntExtra("SLOWMODE", -1));
		assertTrue(video.getBooleanExtra("SHOWGRID", false));
		// Flip was left unchecked, so FLIPMODE is false; the default of true passed to
		// getBooleanExtra would show a missing extra.
		assertFalse(video.getBooleanExtra("FLIPMODE", true));
		File path = new File(video.getStringExtra("VIDEOPATH"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntervalVideo"), path.getParentFile());
		assertTrue(path.getName().endsWith(".mp4"));

		// Volume Up starts a recording the same way as the Start button and reports the key as
		// handled.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(VideoActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// An empty field is refused.
		main.m_edtRecordSec.setText("");
		main.findViewById(R.id.btnStart).performClick();
		// getNextStartedActivityForResult takes intents off a queue, so null here means no start
		// after the two consumed above.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals("Please enter a number in each field", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordPlayLoop() throws Exception {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = launch().get();
		main.findViewById(R.id.btnStart).performClick();
		Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
		String path = video.getStringExtra("VIDEOPATH");
		// receiveResult delivers the result to MainActivity as if VideoActivity had returned this
		// path.
		shadowOf(main).receiveResult(video, MainActivity.RESULT_OK, new Intent().putExtra("VIDEOPATH", path));
		assertEquals(path, text(main.m_txtPath));
		// A finished recording moves straight into playback, with REPEATCNT carrying the default
		// repeat count of 2.
		Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(path, player.getStringExtra("VIDEOFILE"));
		assertEquals(2, player.getIntExtra("REPEATCNT", -1));

		// A played loop records again; a cancelled player ends the loop.
		shadowOf(main).receiveResult(player, MainActivity.RESULT_OK, null);
		video = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// receiveResult finds the request from the intent it is given, so the earlier player
		// intent serves again to deliver a cancel.
		shadowOf(main).receiveResult(player, MainActivity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// A recording that failed leaves no file; RESTART records again; REPEATCNT 0 skips the player.
		File unfinished = new File(video.getStringExtra("VIDEOPATH"));
		assertTrue(unfinished.createNewFile());
		shadowOf(main).receiveResult(video, MainActivity.RESULT_CANCELED, null);
		assertFalse(unfinished.exists());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		shadowOf(main).receiveResult(video, MainActivity.RESULT_CANCELED, new Intent().putExtra("RESTART", true));
		video = shadowOf(main).getNextStartedActivityForResult().intent;
		// mRepeatCnt is set directly on the activity; with 0, an OK recording leads to
		// VideoActivity instead of PlayerActivity.
		main.mRepeatCnt = 0;
		shadowOf(main).receiveResult(video, MainActivity.RESULT_OK, new Intent().putExtra("VIDEOPATH", path));
		assertEquals(VideoActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void lastPlayNeedsAVideo() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = launch().get();
		main.findViewById(R.id.btnLastPlay).performClick();
		// With no recording or chosen file yet, Last Play only shows this toast.
		assertEquals("VideoPath is not found!!!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	// Ends one record-play loop as Back in the player does.
	static void endLoop(MainActivity main) {
		// The clip name need not exist; only the started intent is needed to deliver the cancel.
		main.VideoPlay("clip.mp4");
		IntentForResult player = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(player.intent, MainActivity.RESULT_CANCELED, null);
	}

	@Test
	public void interstitialOnCadenceLeavesStartEnabled() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = launch().get();
		// From the stored 1, the third ended loop shows the loaded ad.
		endLoop(main);
		endLoop(main);
		assertEquals(3, main.m_nSwitchADbar);
		endLoop(main);
		assertEquals(0, main.m_nSwitchADbar);
		// Start stays enabled after the ad, so a new recording is not blocked.
		assertTrue(main.m_btnStart.isEnabled());
		// The one ad is spent: the next turn of the cadence has none to show.
		for (int i = 0; i < 4; i++)
			endLoop(main);
		assertEquals(0, main.m_nSwitchADbar);
		assertTrue(main.m_btnStart.isEnabled());
		// Start still launches a recording after a turn of the cadence that had no ad to show.
		main.m_btnStart.performClick();
		assertEquals(VideoActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void chooseVideoInDirectory() throws Exception {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// The folder, a subfolder and a file are made before launch so the chooser lists them.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntervalVideo");
		assertTrue(new File(dir, "sub").mkdirs());
		File clip = new File(dir, "a.mp4");
		assertTrue(clip.createNewFile());
		MainActivity main = launch().get();
		main.findViewById(R.id.btnDirOpen).performClick();
		// The chooser's ListView is the one child of the dialog's content frame, since FileChooser
		// sets it as the content view.
		ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The parent row plus two entries; Arrays.sort on File orders by path, so a.mp4 comes
		// before sub, which gets a trailing slash as a folder.
		assertEquals(3, list.getCount());
		assertEquals("..", list.getItemAtPosition(0));
		assertEquals("a.mp4", list.getItemAtPosition(1));
		assertEquals("sub/", list.getItemAtPosition(2));
		// Opening the empty sub folder leaves only the ".." row; tapping that row returns to the
		// parent's three rows.
		list.performItemClick(null, 2, 2);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(3, list.getCount());
		// Tapping the file dismisses the dialog and MainActivity shows its absolute path.
		list.performItemClick(null, 1, 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(clip.getAbsolutePath(), text(main.m_txtPath));

		main.m_chkFlip.setChecked(true);
		main.m_rdoSpeed2.setChecked(true);
		// Last Play uses the chosen file with the current flip and speed settings, and SHOWGRID is
		// false because grid was not checked.
		main.findViewById(R.id.btnLastPlay).performClick();
		Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(clip.getAbsolutePath(), player.getStringExtra("VIDEOFILE"));
		assertTrue(player.getBooleanExtra("LASTPLAY", false));
		assertTrue(player.getBooleanExtra("FLIPMODE", false));
		assertFalse(player.getBooleanExtra("SHOWGRID", true));
		assertEquals(2, player.getIntExtra("SLOWMODE", -1));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = launch().get();
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// Under Robolectric SystemClock.sleep moves the clock forward, so 2100 ms pass at once and
		// the next press is a new first press.
		SystemClock.sleep(2100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// Within the window opened by the press before, this one finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void changeCamSwitchesOnlyToAnEnabledFront() {
		device(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		MainActivity main = launch().get();
		View change = main.findViewById(R.id.btnChangeCam);
		change.performClick();
		assertTrue(main.m_rdoFront.isChecked());
		change.performClick();
		assertTrue(main.m_rdoBack.isChecked());
		// With the front choice disabled, the switch leaves back checked.
		main.m_rdoFront.setEnabled(false);
		change.performClick();
		assertTrue(main.m_rdoBack.isChecked());
	}

	@Test
	public void overlapActivityShowsItsLayout() {
		OverlapActivity overlap = Robolectric.buildActivity(OverlapActivity.class).setup().get();
		// The content frame must hold exactly one child, the activity's layout.
		assertEquals(1, ((ViewGroup) overlap.findViewById(android.R.id.content)).getChildCount());
	}
}
