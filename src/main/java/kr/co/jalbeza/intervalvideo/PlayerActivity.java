/*
 * Reads its settings from the intent in onCreate, locks the orientation, then wires the
 * VideoView's prepare and completion callbacks before setting the path and starting. The two
 * overlays are added to the window after the layout, grid first and drawings second. The drawing
 * list is read from the PlayerActivity preferences in onCreate and written back as JSON in
 * onPause, under the key chosen by the orientation extra.
 */
package kr.co.jalbeza.intervalvideo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Plays VIDEOFILE REPEATCNT times at 1/SLOWMODE speed, mirrored with FLIPMODE, under the grid and
 * the drawings of that orientation; then RESULT_OK. Back leaves with RESULT_CANCELED.
 */
public class PlayerActivity extends Activity {
	VideoView mVideoView;
	DrawTopView mDrawTopView;
	private Button mBtnChangeType;

	/**
	 * mRepeatCnt is the total number of plays; mPlayCnt counts the plays that have ended so far.
	 */
	int mRepeatCnt = 1;
	int mPlayCnt = 0;
	int mSlowMode = 1;
	int mOrientation = 0;
	int mChangeType = 1; // 1 draw line, 2 draw circle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player);

		Intent i = getIntent();
		// A last play sends LASTPLAY and no REPEATCNT: it plays once.
		mRepeatCnt = i.getIntExtra("REPEATCNT", 1);
		mSlowMode = i.getIntExtra("SLOWMODE", 1);
		mOrientation = i.getIntExtra("ORIENTATION", Configuration.ORIENTATION_PORTRAIT);
		mChangeType = i.getIntExtra("CHANGETYPE", 1);

		// Anything other than portrait, including an orientation value of 0, locks the screen to
		// landscape.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mVideoView = findViewById(R.id.videoView);
		// A negative X scale mirrors the video left to right.
		if (i.getBooleanExtra("FLIPMODE", false))
			mVideoView.setScaleX(-1);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Speed is applied once the media is prepared; SLOWMODE 2 gives 1f / 2 = 0.5f.
				mp.setPlaybackParams(new PlaybackParams().setSpeed(1f / mSlowMode));
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The pre-increment counts the play that just ended: with REPEATCNT 2 the first
				// end makes mPlayCnt 1 < 2 and restarts, the second makes it 2 and finishes;
				// REPEATCNT 0 or 1 finishes on the first end.
				if (++mPlayCnt < mRepeatCnt) {
					mVideoView.start();
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		mVideoView.setVideoPath(i.getStringExtra("VIDEOFILE"));

		Window win = getWindow();
		GridView gridView = new GridView(this);
		gridView.onShowGrid(i.getBooleanExtra("SHOWGRID", false));
		win.addContentView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mDrawTopView = new DrawTopView(this);
		mDrawTopView.setChangeType(mChangeType);
		// An empty or missing entry makes Gson return null, which the next check skips so the view
		// keeps its own empty list.
		ArrayList<DrawObject> drawObjects = new Gson().fromJson(
				getSharedPreferences("PlayerActivity", MODE_PRIVATE).getString(getDrawKey(), ""),
				new TypeToken<ArrayList<DrawObject>>(){}.getType());
		if (drawObjects != null)
			mDrawTopView.setDrawObjects(drawObjects);
		win.addContentView(mDrawTopView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mBtnChangeType = findViewById(R.id.btnChangeType);
		setTextChangeType();
		// A long press on Undo clears every shape at once.
		findViewById(R.id.btnUndo).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mDrawTopView.deleteAllObject();
				return true;
			}
		});

		mVideoView.start();
	}

	// Drawings are kept per orientation, under the keys that VideoActivity uses.
	private String getDrawKey() {
		return mOrientation == Configuration.ORIENTATION_PORTRAIT ? "drawPort" : "drawLand";
	}

	@Override
	protected void onPause() {
		// commit writes at once rather than later, so a player or recorder created right after
		// reads the latest shapes.
		getSharedPreferences("PlayerActivity", MODE_PRIVATE).edit()
				.putString(getDrawKey(), new Gson().toJson(mDrawTopView.getDrawObjects()))
				.commit();
		super.onPause();
	}

	public void onUndoLine(View v) {
		mDrawTopView.deleteLastObject();
	}

	public void onChangeType(View v) {
		// Any value other than LINE, including an unexpected CHANGETYPE, switches to LINE.
		mChangeType = mChangeType == DrawObject.LINE ? DrawObject.CIRCLE : DrawObject.LINE;
		mDrawTopView.setChangeType(mChangeType);
		setTextChangeType();
	}

	public void setTextChangeType() {
		// Any type other than CIRCLE shows as LINE, matching how DrawTopView draws anything that
		// is not a circle.
		mBtnChangeType.setText(mChangeType == DrawObject.CIRCLE ? "CIRCLE" : "LINE");
	}
}
