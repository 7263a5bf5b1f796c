/*
 * Records one timed clip from the front or back camera behind a countdown and a drawing overlay,
 * then returns the file path to the calling activity. onCreate reads settings from the intent,
 * starts MediaPrepareTask to open the camera and prepare the MediaRecorder in the background, and
 * runs a countdown drawn by GridView. When the countdown ends and isReady is set, recordingCam
 * starts recording and trims the storage folder. A timer then calls recordingCam again to stop,
 * save the overlay drawings to SharedPreferences and finish with RESULT_OK. onPause and
 * prepareVideoRecorder share the activity's monitor and the isPaused flag.
 */
package kr.co.jalbeza.intervalvideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class VideoActivity extends Activity {
	private static final String TAG = "VideoActivity";

	/**
	 * Facing constant from the intent, front-facing when the extra is absent; prepareVideoRecorder
	 * uses it to pick the CameraHelper opener.
	 */
	int m_nFrontCamera = 0;
	/**
	 * Counts how often the output path toast has been shown; it stops at 3 per activity instance.
	 */
	int m_nSaveAlert = 0;
	String m_sVideoPath = "";
	/**
	 * Recording length in milliseconds, recomputed from mRecordSec each time recording starts, so
	 * this initial value is overwritten before use.
	 */
	int m_nRecordSec = 3000;

	public static Toast mToast;
	private TextureView mPreview;
	private Button mBtnChangeType;
	DrawTopView mDrawTopView;

	private Camera mCamera;

	private MediaRecorder mMediaRecorder;
	private boolean isRecording = false;
	/**
	 * Written by the background prepare and read by the countdown on the UI thread, hence
	 * volatile.
	 */
	private volatile boolean isReady = false;
	private boolean isPaused = false;

	/**
	 * Requested clip length in seconds from the intent; recordingCam raises anything below 5 to 5.
	 */
	int mRecordSec = 0;
	boolean mShowGrid = false;
	int mOrientation = 0;
	int mCountDown = 5;
	int mChangeType = 1; // 1 draw line, 2 draw circle

	GridView mGridView = null;
	TextView mTextView = null;

	/**
	 * Static because the static deleteOldFiles reads it; each onCreate overwrites it from the
	 * intent.
	 */
	static int mMaxSaveCnt = 20;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Window win = getWindow();
		setContentView(R.layout.activity_video);

		mContext = VideoActivity.this;
		mToast = Toast.makeText(VideoActivity.this, "null", Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);

		mBtnChangeType = findViewById(R.id.btnChangeType);
		mPreview = findViewById(R.id.surface_view);

		Intent i = getIntent();
		if(i != null) {
			m_nFrontCamera = i.getIntExtra("FRONTCAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
			mCountDown = i.getIntExtra("COUNT", 5);
			mMaxSaveCnt = i.getIntExtra("MAXSAVECNT", 20);
			mOrientation = i.getIntExtra("ORIENTATION", Configuration.ORIENTATION_PORTRAIT);
			mShowGrid = i.getBooleanExtra("SHOWGRID", false);
			mRecordSec = i.getIntExtra("RECORDSEC",10);
			mChangeType = i.getIntExtra("CHANGETYPE", 1);
			m_sVideoPath = i.getStringExtra("VIDEOPATH");
		}
		
		// 오리엔테이션이 변경 된 경우 처리
		int curOr = getResources().getConfiguration().orientation;
		// When the device orientation differs from the requested one, the activity finishes at
		// once with RESTART; nothing below runs, including the timers.
		if( mOrientation != curOr) {
			Intent intent = new Intent();
			intent.putExtra("RESTART", true);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();

			return;
		}		

		if( mOrientation == Configuration.ORIENTATION_PORTRAIT )
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		LayoutParams dParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mGridView = new GridView(this);
		mGridView.onShowGrid(mShowGrid);
		// The grid starts at mCountDown+1 and each tick lowers it by one, matching the countdown
		// length below.
		mGridView.onSetSec(mCountDown+1);
		win.addContentView(mGridView, dParams);
		
		mTextView = findViewById(R.id.txtRec);

		class PrepareTask extends TimerTask {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						new MediaPrepareTask().execute(null,null,null);
					}
				});
			}
		};
		
    	// The prepare is delayed 100 ms and launched from the UI thread, where AsyncTask.execute
    	// is called; the camera work then runs in doInBackground.
    	TimerTask prepareTask = new PrepareTask();
   	 	Timer pTimer = new Timer();
   	 	pTimer.schedule(prepareTask, 100);
		
		// One extra second over mCountDown: with COUNT 5 the timer lasts 6000 ms and ticks about
		// once per second.
		int countDownMillis = (mCountDown+1) * 1000;
		
		CountDownTimer countDown = new CountDownTimer(countDownMillis, 1000) {

			public void onTick(long millisUntilFinished) {
				int sec = mGridView.onGetSec();				
				mGridView.onSetSec(--sec);
				mGridView.invalidate();
				
			}

			public void onFinish() {
				// If the path is empty or the prepare has not succeeded by now, this countdown
				// starts no recording.
				if(m_sVideoPath.isEmpty() || isReady == false)
					return;
				mGridView.onSetSec(-1);
				mGridView.invalidate();
				mTextView.setText("READY");
				
				class RecordCams extends TimerTask {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if(mCamera == null)
									return;
								
								recordingCam();
							}
						});
					}
				};
				
		    	// Recording starts 100 ms later on the UI thread, and only if the camera is still
		    	// held, since onPause sets mCamera to null.
		    	TimerTask recordTask = new RecordCams();
		   	 	Timer rTimer = new Timer();
		   	 	rTimer.schedule(recordTask, 100);
			}
		}.start();

		setTextChangeType();
		mDrawTopView = new DrawTopView(this);
		LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		win.addContentView(mDrawTopView, topParams);
		onLoadData();

		Button mBtnUndo = findViewById(R.id.btnUndo);
		mBtnUndo.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mDrawTopView.deleteAllObject();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		if(mGridView != null) {
			((ViewManager)mGridView.getParent()).removeView(mGridView);
		}
		// timer is created with the instance, so it can be cancelled even when onCreate returned
		// early.
		timer.cancel();

		super.onDestroy();
	}

	/**
	 * Toggles recording: the first call starts the recorder and schedules a second call after
	 * m_nRecordSec, which stops it and returns the result.
	 */
	public void recordingCam() {
		if (isRecording) {

			try {
				stopTimerTask();
				mMediaRecorder.stop();
			} catch(RuntimeException re) {
				Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
				// Nothing usable was recorded: the recorder and camera are freed, and finishing
				// without a result makes MainActivity delete the file.
				releaseMediaRecorder();
				isRecording = false;
				releaseCamera();
				finish();
				return;
			}

			// releaseMediaRecorder already relocks the camera before it is released; the camera is
			// freed before the media scan and the result.
			releaseMediaRecorder();
			mCamera.lock();

			isRecording = false;
			releaseCamera();

			// The scan broadcast makes the new file visible to gallery apps; drawings are saved
			// before finish so the next launch loads them.
			galleryAddPic();
			onSaveSharedData();
			Intent intent = new Intent();
			intent.putExtra("VIDEOPATH", m_sVideoPath);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// Example: RECORDSEC 3 becomes 5 and then 5000 ms; RECORDSEC 10 becomes 10000 ms.
			m_nRecordSec = mRecordSec;
			if(m_nRecordSec < 5) {
				m_nRecordSec = 5;
			}
			m_nRecordSec *= 1000;
			
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			dir = new File(dir, "IntervalVideo");
			// Old clips are trimmed before this clip starts writing.
			deleteOldFiles(dir);

			if(mCamera == null)
				return;

			try {
				// If start fails, the recorder is released and isRecording stays false, so no stop
				// is scheduled.
				mMediaRecorder.start();
			} catch (IllegalStateException e) {
				Log.d(TAG, "IllegalStateException starting MediaRecorder: " + e.getMessage());
				releaseMediaRecorder();
				return;
			}

			isRecording = true;

			class StopRecordCams extends TimerTask {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if(mCamera == null)
								return;
							recordingCam();
						}
					});
				}
			};
			
	    	// The stop runs on the UI thread through recordingCam's recording branch and is
	    	// skipped if onPause already released the camera.
	    	TimerTask stopTask = new StopRecordCams();
	   	 	Timer sTimer = new Timer();
	   	 	sTimer.schedule(stopTask, m_nRecordSec);
	   	 	
	   	 	// Drives the REC counter shown while recording.
	   	 	startTimerTask();
		}
	}

	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(m_sVideoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}
	
	@Override
	protected synchronized void onPause() {
		stopTimerTask();
		// The recorder is released first because that relocks the camera, which releaseCamera then
		// frees. The lock waits out a prepare running in the background, and once paused no later
		// prepare opens the camera.
		isPaused = true;
		releaseMediaRecorder();
		releaseCamera();
		super.onPause();
	}

	/**
	 * Resets and frees the recorder, then locks the camera back to this process; this relies on
	 * mCamera being set whenever a recorder exists, which holds because prepareVideoRecorder
	 * creates the recorder only after the camera is opened.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mCamera.lock();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Only reports whether CAMERA is granted; it does not request the permission.
	 */
	private boolean checkCAMERAPermission(){

		int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

		if(cameraPermission != PackageManager.PERMISSION_GRANTED) {
			return false;

		} else {

			return true;
		}

	}
	
	@SuppressLint("NewApi")
	private synchronized boolean prepareVideoRecorder() {
		if(isPaused)
			return false;
		if(Build.VERSION.SDK_INT >= 23) {
			checkCAMERAPermission();
		}

		try {
			if(m_nFrontCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = CameraHelper.getDefaultFrontFacingCameraInstance();
			} else {
				mCamera = CameraHelper.getDefaultBackFacingCameraInstance();
			}
		}catch(RuntimeException re){
			// A RuntimeException while opening ends the activity after the toast.
			mToast.setText("Camera could not be launched.\n\nPlease reboot this machine.");
			mToast.show();
			finish();
			return false;

		}


		if (mCamera == null) {
			mToast.setText("Camera could not be launched.\n\nPlease reboot this machine.");
			mToast.show();
			return false;
		}

		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(m_nFrontCamera, camInfo);


		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setRecordingHint(true);

		if( parameters != null) {
			// Supported picture and preview sizes are only logged.
			List<Size> picList = parameters.getSupportedPictureSizes();
			for(Size s : picList) {
				Log.d("##PictureSize##","width: " + s.width + "height :" + s.height);
			}

			List<Size> previewList = parameters.getSupportedPreviewSizes();
			for(Size s : previewList) {
				Log.d("##previewSize##","width: " + s.width + "height :" + s.height);
			}
		}

		List<Size> preList = parameters.getSupportedPreviewSizes();
		List<Size> sizeList = parameters.getSupportedVideoSizes();
		// The video size is matched to the TextureView's current size; if CameraHelper returns a
		// square size in portrait, the search is repeated with width and height swapped.
		Size optimalSize = CameraHelper.getOptimalVideoSize(sizeList,
				preList, mPreview.getWidth(), mPreview.getHeight());

		if(optimalSize.width == optimalSize.height) {
			if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				optimalSize = CameraHelper.getOptimalVideoSize(sizeList,
						preList, mPreview.getHeight(), mPreview.getWidth());
			} else {
				optimalSize = CameraHelper.getOptimalVideoSize(sizeList,
						preList, mPreview.getWidth(), mPreview.getHeight());
			}
		}
		
		// The high-quality profile supplies codecs and bitrates while its frame size is replaced
		// by the chosen size, which also becomes the preview size so preview and recording match.
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

		profile.videoFrameWidth = optimalSize.width;
		profile.videoFrameHeight = optimalSize.height;

		parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

		try {
			mCamera.setParameters(parameters);
			// An IOException here ends the activity.
			mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
			finish();
			return false;
		}

		mMediaRecorder = new MediaRecorder();

		// In portrait the preview is rotated 90 degrees and the file gets an orientation hint of
		// 270 for a front camera or 90 for a back one; landscape sets no hint.
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamera.setDisplayOrientation(90);
			if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mMediaRecorder.setOrientationHint(270);
			} else {
				mMediaRecorder.setOrientationHint(90);
			}
		}

		// The camera must be unlocked before the recorder takes it; sources are set before
		// setProfile and the output file before prepare, the order MediaRecorder's state machine
		// requires.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setProfile(profile);

		if(m_nSaveAlert < 3) {
			// The toast is posted to the UI thread since this method runs in the background.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoActivity.this, "Path:" + m_sVideoPath, Toast.LENGTH_SHORT).show();
				}
			});
			m_nSaveAlert ++;
		}
		mMediaRecorder.setOutputFile(m_sVideoPath);

		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * Prepares on a worker thread, publishes success through isReady, and finishes the activity on
	 * the UI thread when preparation fails.
	 */
	class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			if (prepareVideoRecorder()) {
				isReady = true;
				return true;
			} else {
				// Releases anything the prepare left behind; it does nothing when mMediaRecorder
				// is already null.
				releaseMediaRecorder();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				finish();
			}
		}
	}

	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free space in bytes on the primary external storage; both factors are long, so the product
	 * is computed in long.
	 */
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			
			File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    return availableBlocks*blockSize;
		} else {
			// With no mounted storage this returns 0, so the low-space rule in deleteOldFiles
			// always applies.
			return 0;
		}
	}
	  /**
	   * Deletes entries of dir in ascending name order until at most maxCnt remain or the list
	   * runs out; directories count toward the total but are never deleted. It returns true in
	   * every case.
	   */
	  public static boolean deleteOldFiles(File dir) {
		    if (dir.exists()) {

			      File[] fileList = dir.listFiles();		      
			      Arrays.sort(fileList); // 오름차순 정렬

			      int leng = 0;
			      int delCount = 0;
			      
			      leng = fileList.length;
			      
			      int maxCnt = mMaxSaveCnt;
			      long freeSize = getAvailableExternalMemorySize();
			      // If free space is under twice the first sorted file's size, only leng-2 are
			      // kept. Example: 10 files with too little space give maxCnt 8, so 2 are deleted.
			      if(leng > 0 && freeSize < (fileList[0].length()*2) ) { // 여유 공간이 첫 파일 크기의 2배보다 적을때 최대 갯수를 파일 갯수 -2 로 계산
			    	  maxCnt = leng - 2;
			      }

			      if(maxCnt < 0) {
			    	  maxCnt = 0;
			      }
			      
			      // delCount starts at 1, so the break test looks at the count left after the next
			      // deletion. Example: 22 files and maxCnt 20 delete files 0 and 1, then 22-3 = 19
			      // < 20 stops the loop, leaving 20.
			      if(leng > maxCnt) { // 최대 저장 갯수 보다 크다면
			    	  delCount++;
				      for (int i = 0; i < leng; i++) {
				    	  if(leng-delCount < maxCnt) { // 현재 갯수가 최대 저장갯수보다 적을때
				    		  break;
				    	  }
				       	  if(!fileList[i].isDirectory()) { // 폴더 인경우 무시 처리
							  fileList[i].delete();
							  delCount++;
				       	  }
				      }
			      }	    	  
		    }
		    
		    return true;
		  }
	  
	/**
	 * Restores overlay drawings saved for the current orientation, with separate keys for portrait
	 * and landscape; the change type is applied to the view only when saved data exists.
	 */
	public void onLoadData() {
		SharedPreferences pref = getSharedPreferences("PlayerActivity", MODE_PRIVATE);	
		ArrayList<DrawObject> arrayList = null;
		
		String key = "drawLand";
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			key = "drawPort";
		} 
		String json = pref.getString(key, "");
		Gson gson = new Gson();

		Type type = new TypeToken<ArrayList<DrawObject>>(){}.getType();
		arrayList = gson.fromJson(json, type);
		if(arrayList != null) {
			mDrawTopView.setDrawObjects(arrayList);
			mDrawTopView.setChangeType(mChangeType);
		}
	}

	@Override	
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Writes the view's drawings as JSON under the orientation key; commit writes synchronously,
	 * so the data is stored before finish.
	 */
	public void onSaveSharedData() {		
		ArrayList<DrawObject> dataList = null;

		SharedPreferences pref = getSharedPreferences("PlayerActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String key = "drawLand";
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			key = "drawPort";
		}
		Gson gson = new Gson();
		
        Type type = new TypeToken<ArrayList<DrawObject>>(){}.getType();
        dataList = mDrawTopView.getDrawObjects();
        String json = gson.toJson(dataList, type);
        editor.putString(key, json);			
			
		editor.commit();
	}	
		
	/**
	 * Removes only the most recent drawing; the long click on btnUndo set in onCreate clears all
	 * of them.
	 */
	public void onUndoLine(View v) {
		mDrawTopView.deleteLastObject();		
	}	
	
	/**
	 * Any value other than LINE switches to LINE.
	 */
	public void onChangeType(View v) {
		if(mChangeType == DrawObject.LINE)
			mChangeType = DrawObject.CIRCLE;
		else
			mChangeType = DrawObject.LINE;
		
		mDrawTopView.setChangeType(mChangeType);
		setTextChangeType();
	}	
	
	public void setTextChangeType() {
		if(mChangeType == DrawObject.CIRCLE)
			mBtnChangeType.setText("CIRCLE");
		else
			mBtnChangeType.setText("LINE");	
	}	
	
	TimerTask timerTask;
	/**
	 * Shared timer for the REC counter; onDestroy cancels it, which also stops any pending counter
	 * task.
	 */
	Timer timer = new Timer();

	/**
	 * Replaces any running counter: the first tick comes after 500 ms and then one follows each
	 * second, with the count raised on the timer thread and shown through mTextView.post.
	 */
	private void startTimerTask() {
		stopTimerTask();
		timerTask = new TimerTask() {
			int count = 0;
			@Override
			public void run() {
				count++;
				mTextView.post(new Runnable() {
					@Override
					public void run() {
						mTextView.setText("REC : " + count);
					}
				});
			}
		};
		timer.schedule(timerTask, 500, 1000); //Timer 실행
	}

	private void stopTimerTask() {
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}	
}
