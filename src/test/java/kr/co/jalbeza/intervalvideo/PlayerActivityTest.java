/*
 * Runs PlayerActivity with intents that MainActivity itself builds: playerIntent presses Start,
 * answers the VideoActivity request with OK and a path, and takes the player intent that follows.
 * One test checks the path, mirroring, speed, the repeat loop, and that a drawn stroke is saved on
 * pause and loaded by the next player. The other checks that the intent from VideoPlay ends after
 * a single play and that Back gives a cancel.
 */
package kr.co.jalbeza.intervalvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	static Intent playerIntent(MainActivity main, String path) {
		main.findViewById(R.id.btnStart).performClick();
		Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(video, Activity.RESULT_OK, new Intent().putExtra("VIDEOPATH", path));
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	@Test
	public void playsRepeatCntTimesSlowedFlippedUnderSavedShapes() {
		// A circle stored under the portrait key before launch must appear in the player's
		// DrawTopView.
		RuntimeEnvironment.getApplication().getSharedPreferences("PlayerActivity", Context.MODE_PRIVATE).edit()
				.putString("drawPort", new Gson().toJson(Arrays.asList(new DrawObject(2, 10, 10)))).commit();
		MainActivityTest.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = MainActivityTest.launch().get();
		main.m_chkFlip.setChecked(true);
		main.m_rdoSpeed2.setChecked(true);
		// Flip and speed option 2 are set before Start, so the intent MainActivity builds carries
		// FLIPMODE true and SLOWMODE 2.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, playerIntent(main, "clip.mp4")).setup();
		PlayerActivity player = controller.get();
		ShadowVideoView video = shadowOf(player.mVideoView);
		assertEquals("clip.mp4", video.getVideoPath());
		assertEquals(-1f, player.mVideoView.getScaleX(), 0);
		final PlaybackParams[] params = new PlaybackParams[1];
		// The MediaPlayer subclass only catches the params, so the speed set by the prepare
		// listener can be read: SLOWMODE 2 gives 0.5f.
		video.getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public void setPlaybackParams(PlaybackParams playbackParams) {
				params[0] = playbackParams;
			}
		});
		assertEquals(0.5f, params[0].getSpeed(), 0);
		assertEquals(Arrays.asList(2), VideoActivityTest.types(player.mDrawTopView));
		// The stroke adds a line, the player's default type, after the loaded circle.
		VideoActivityTest.stroke(player);

		// REPEATCNT is 2: the first end plays again, the second ends the player.
		video.getOnCompletionListener().onCompletion(null);
		assertFalse(player.isFinishing());
		// The completion listener restarted the view, so its state is START.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// Pausing writes the shapes, and the next player reads both of them back in order.
		controller.pause();
		player = Robolectric.buildActivity(PlayerActivity.class, playerIntent(main, "clip.mp4")).setup().get();
		assertEquals(Arrays.asList(2, 1), VideoActivityTest.types(player.mDrawTopView));
	}

	@Test
	public void lastPlayPlaysOnceAndBackCancels() {
		MainActivityTest.device(Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity main = MainActivityTest.launch().get();
		main.VideoPlay("clip.mp4");
		Intent last = shadowOf(main).getNextStartedActivityForResult().intent;
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, last).setup().get();
		// A single completion finishes this intent with RESULT_OK.
		shadowOf(player.mVideoView).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

		player = Robolectric.buildActivity(PlayerActivity.class, last).setup().get();
		// Back gives RESULT_CANCELED, the result an activity returns when it sets none before
		// finishing.
		player.onBackPressed();
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
	}
}
