/*
 * Checks VideoActivity and its helpers with intents built by pressing Start in MainActivity:
 * drawing by real touch dispatch, the countdown shown on the grid and the recording after it,
 * orientation mismatch, early exits, pruning of old files by count and free space, and
 * CameraHelper's size choice. touch sends events through the decor view and idles the looper, so
 * taps pass through the overlays as a user's would; types turns the drawing list into its type
 * numbers.
 */
package kr.co.jalbeza.intervalvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	// The intent that MainActivity builds when Start is pressed with this countdown and length.
	static Intent startIntent(String countDown, String recordSec) {
		MainActivity main = MainActivityTest.launch().get();
		main.m_edtCountDown.setText(countDown);
		main.m_edtRecordSec.setText(recordSec);
		main.findViewById(R.id.btnStart).performClick();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	static void touch(Activity activity, int action, float x, float y) {
		// Coordinates are window pixels, matching the getLocationInWindow values that tap uses.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		ShadowLooper.idleMainLooper();
	}

	static void stroke(Activity activity) {
		// Down, move and up make one shape from (50, 50) that ends at (110, 130).
		touch(activity, MotionEvent.ACTION_DOWN, 50, 50);
		touch(activity, MotionEvent.ACTION_MOVE, 80, 90);
		touch(activity, MotionEvent.ACTION_UP, 110, 130);
	}

	// A tap where the button shows: it reaches the button only when the button lies above the overlays.
	static void tap(Activity activity, int id) {
		View button = activity.findViewById(id);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		touch(activity, MotionEvent.ACTION_DOWN, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
		touch(activity, MotionEvent.ACTION_UP, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
	}

	static List<Integer> types(DrawTopView view) {
		List<Integer> types = new ArrayList<Integer>();
		for (DrawObject o : view.getDrawObjects())
			types.add(o.type);
		return types;
	}

	@Test
	public void recordsAfterCountdownAndKeepsDrawings() throws Exception {
		MainActivityTest.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// A QUALITY_HIGH profile is registered for camera 0 so that a profile lookup during
		// recording finds one.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(10, 2, 1, 30, 640, 480, 2000000, 2, 1, 96000, 44100, 1));
		Intent intent = startIntent("1", "1");
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// secs starts with the number the grid shows right after setup and then collects each
		// change.
		List<Integer> secs = new ArrayList<Integer>(Arrays.asList(video.mGridView.onGetSec()));
		stroke(video);
		tap(video, R.id.btnChangeType);
		// The button reads CIRCLE only if the tap got past the drawing layer.
		assertEquals("CIRCLE", ((android.widget.Button) video.findViewById(R.id.btnChangeType)).getText().toString());
		stroke(video);
		assertEquals(Arrays.asList(1, 2), types(video.mDrawTopView));
		tap(video, R.id.btnUndo);
		assertEquals(Arrays.asList(1), types(video.mDrawTopView));
		// The long press clears all, then one more circle is drawn to be saved.
		video.findViewById(R.id.btnUndo).performLongClick();
		assertEquals(Arrays.asList(), types(video.mDrawTopView));
		stroke(video);

		// The countdown ticks on the grid; the recording then runs 5 s at least (wall-clock timers).
		long recordFrom = 0;
		// An upper bound of 20 s of real time makes a stalled activity fail the asserts instead of
		// hanging.
		long until = System.currentTimeMillis() + 20000;
		while (!video.isFinishing() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			// Each pass both sleeps real time and advances the looper by 50 ms, since the
			// recording timers follow the wall clock.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			int sec = video.mGridView.onGetSec();
			// Only changes are kept, so a countdown of 1 yields 1, 0, then -1 once recording
			// starts.
			if (secs.get(secs.size() - 1) != sec)
				secs.add(sec);
			// recordFrom stamps the first moment the grid shows no number.
			if (sec < 0 && recordFrom == 0)
				recordFrom = System.currentTimeMillis();
		}
		assertEquals(Arrays.asList(1, 0, -1), secs);
		assertTrue(System.currentTimeMillis() - recordFrom >= 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		// The OK result carries back the path the activity was started with.
		assertEquals(intent.getStringExtra("VIDEOPATH"), shadowOf(video).getResultIntent().getStringExtra("VIDEOPATH"));

		// The shapes come back in the next recording of the same orientation only.
		VideoActivity next = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// The kept shape is a circle, since the type stayed CIRCLE after the long-press clear.
		assertEquals(Arrays.asList(2), types(next.mDrawTopView));
		// Landscape qualifiers match the ORIENTATION extra, so the activity starts instead of
		// asking for a restart and reads the empty landscape key.
		RuntimeEnvironment.setQualifiers("+land");
		next = Robolectric.buildActivity(VideoActivity.class,
				new Intent(intent).putExtra("ORIENTATION", Configuration.ORIENTATION_LANDSCAPE)).setup().get();
		assertEquals(Arrays.asList(), types(next.mDrawTopView));
	}

	@Test
	public void orientationMismatchAsksForRestart() {
		MainActivityTest.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// The screen stays portrait while the intent says landscape.
		Intent intent = startIntent("1", "5").putExtra("ORIENTATION", Configuration.ORIENTATION_LANDSCAPE);
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
		assertTrue(shadowOf(video).getResultIntent().getBooleanExtra("RESTART", false));
		// It finishes before the grid view is made.
		assertNull(video.mGridView);
	}

	// Waits for the background prepare to finish the activity, and checks that it gives no result.
	static void assertFinishesWithoutResult(VideoActivity video) throws Exception {
		// A 5 s bound for the background prepare.
		long until = System.currentTimeMillis() + 5000;
		while (!video.isFinishing() && System.currentTimeMillis() < until) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(video.isFinishing());
		assertNull(shadowOf(video).getResultIntent());
	}

	@Test
	public void withoutCameraOrLeftBeforePrepareFinishes() throws Exception {
		// Camera feature and permissions but no cameras, so there is nothing to open.
		MainActivityTest.device();
		assertFinishesWithoutResult(Robolectric.buildActivity(VideoActivity.class, startIntent("5", "5")).setup().get());
		// Left before the prepare runs: it opens no camera that nothing would release.
		MainActivityTest.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		// pause() right after setup leaves before the prepare runs.
		assertFinishesWithoutResult(Robolectric.buildActivity(VideoActivity.class, startIntent("5", "5")).setup().pause().get());
	}

	static String[] names(File dir) {
		String[] names = dir.list();
		// dir.list gives no set order, so names are sorted before comparing.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void deleteOldFilesKeepsTheNewest() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntervalVideo");
		assertTrue(new File(dir, "sub").mkdirs());
		for (int i = 1; i <= 5; i++) {
			// Five 100-byte files named by number, so name order is age order.
			FileOutputStream out = new FileOutputStream(new File(dir, "VID_" + i + ".mp4"));
			out.write(new byte[100]);
			out.close();
		}
		String storage = Environment.getExternalStorageDirectory().getPath();
		// Plenty of free space here, so only the limit of 4 decides.
		ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
		VideoActivity.mMaxSaveCnt = 4;
		// Five files plus the folder make six entries; with a limit of 4 the two oldest, VID_1 and
		// VID_2, go.
		VideoActivity.deleteOldFiles(dir);
		// The folder counts toward the limit and stays.
		assertArrayEquals(new String[] {"VID_3.mp4", "VID_4.mp4", "VID_5.mp4", "sub"}, names(dir));

		// Less free space than twice the oldest file: two fewer than there are.
		ShadowStatFs.registerStats(storage, 1000, 0, 0);
		// Four entries remain and low space keeps two, so VID_3 and VID_4 go.
		VideoActivity.deleteOldFiles(dir);
		assertArrayEquals(new String[] {"VID_5.mp4", "sub"}, names(dir));

		ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
		// A limit of 0 removes every file but leaves the folder.
		VideoActivity.mMaxSaveCnt = 0;
		VideoActivity.deleteOldFiles(dir);
		assertArrayEquals(new String[] {"sub"}, names(dir));
	}

	@Test
	public void optimalVideoSizeRetriesSquareInPortrait() {
		// Only used to build Size objects, which are an inner class of Camera.
		Camera camera = Camera.open(0);
		List<Camera.Size> preview = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 960),
				camera.new Size(480, 480), camera.new Size(1280, 720));
		List<Camera.Size> video = Arrays.asList(camera.new Size(1920, 1080), camera.new Size(1280, 720),
				camera.new Size(640, 480), camera.new Size(1280, 960), camera.new Size(480, 480));
		// Portrait: the square is the closest ratio; the swapped retry gives the landscape size.
		assertEquals(camera.new Size(480, 480), CameraHelper.getOptimalVideoSize(video, preview, 720, 1280));
		// The landscape target 1280 / 720 = 1.778 matches 1280x720 exactly.
		assertEquals(camera.new Size(1280, 720), CameraHelper.getOptimalVideoSize(video, preview, 1280, 720));
		// Equal ratios: the height closest to h.
		assertEquals(camera.new Size(1280, 960), CameraHelper.getOptimalVideoSize(video, preview, 1024, 768));
		// Only preview sizes qualify; without video sizes the preview sizes alone decide.
		assertEquals(camera.new Size(640, 480), CameraHelper.getOptimalVideoSize(video.subList(0, 1), preview, 640, 480));
		// With no video sizes, 1280x720 matches 1920 / 1080 exactly.
		assertEquals(camera.new Size(1280, 720), CameraHelper.getOptimalVideoSize(null, preview, 1920, 1080));
	}
}
