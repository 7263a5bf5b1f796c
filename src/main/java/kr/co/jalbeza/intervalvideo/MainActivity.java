/*
 * Runs the settings screen of an interval recording loop. It collects countdown, record length,
 * repeat, save limit, flip, grid, speed and camera choices, stores them in SharedPreferences, and
 * passes them as Intent extras to VideoActivity for recording and to PlayerActivity for playback.
 * Settings are loaded only after TedPermission grants the requested permissions, and they are
 * saved on each onStop once loaded. A cycle runs PreStartVideo, then StartVideo, then
 * VideoActivity; an OK result goes through ShowMedia either straight back to recording or to
 * PlayerActivity, whose OK result records again. Cancelling playback unlocks orientation and
 * counts toward an interstitial ad, which disables Start until the ad closes or fails.
 */
package kr.co.jalbeza.intervalvideo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "CAMERA";
    /**
     * Request codes that onActivityResult uses to tell a recording result from a playback result.
     */
    private static final int VIDEO_ACTIVITY = 100;
    private static final int PLAY_ACTIVITY = 300;
    Context mContext;
    /**
     * The output file for the current recording; StartVideo takes a new one from CameraHelper on
     * each call.
     */
    private File mOutputFile;
    private AdView adView;
    private InterstitialAd interstitialAd;
    Button m_btnStart;
    RadioButton m_rdoBack, m_rdoFront;
    RadioButton m_rdoSpeed1, m_rdoSpeed2, m_rdoSpeed3, m_rdoSpeed4;
    EditText m_edtCountDown;
    EditText m_edtRecordSec;
    EditText m_edtRepeatCnt;
    EditText m_edtMaxSaveCnt;
    TextView m_txtPath;
    CheckBox m_chkFlip, m_chkGrid;
    /**
     * Holds a Camera.CameraInfo facing constant (CAMERA_FACING_BACK or CAMERA_FACING_FRONT) taken
     * from the back radio button, not a 0/1 flag.
     */
    int m_nFrontCamera = 0;
    /**
     * m_sLastVideoPath is the clip that is shown and played back, set by a finished recording or
     * by the file chooser; m_sRecVideoPath is the file handed to the running VideoActivity,
     * deleted if that recording is not kept.
     */
    String m_sLastVideoPath = "";
    String m_sRecVideoPath = "";

    /**
     * Persisted counters: m_nSwitchADbar paces interstitials in addInterstitialAd, and m_nShowDesc
     * limits how often the volume-key hint appears.
     */
    int m_nSwitchADbar, m_nShowDesc;
    /**
     * One shared toast reused through setText, so a new message replaces the one on screen instead
     * of queueing another.
     */
    public static Toast mToast;
    /**
     * Speed choice 1 to 4, matching rdoSpeed1 to rdoSpeed4; it keeps its value when no speed radio
     * is checked.
     */
    int mSlowMode = 1;
    int mCountDown = 0;
    int mRecordSec = 0;
    int mRepeatCnt = 0;
    int mMaxSaveCnt = 0;
    /**
     * Read from and saved to preferences and passed on as CHANGETYPE; nothing in this class
     * changes it.
     */
    int mChangeType = 1;
    boolean mFlipMode = false;
    boolean mShowGrid = false;
    /**
     * A Configuration orientation constant, compared in onAdLoaded and sent to both activities.
     */
    int mOrientation = 0;
    /**
     * Stays false until onLoadData runs, so onStop cannot overwrite stored settings with the
     * layout's initial widget values.
     */
    boolean m_bDataLoaded = false;
    private BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws;
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this activity is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        adView = findViewById(R.id.adView);

        // The completion listener is empty, so the ad loading below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        loadAd();

        mContext = this;
        backPressCloseHandler = new BackPressCloseHandler(this);

        // checking camera exists or not
        if (!checkCameraHardware(getApplicationContext())) {
            // finish() only asks for the activity to close; the rest of onCreate still runs in
            // this call.
            finish();
        }

        // get Instance of Button
        m_btnStart = findViewById(R.id.btnStart);
        m_rdoBack = findViewById(R.id.rdoBackup);
        m_rdoFront = findViewById(R.id.rdoFront);
        m_edtCountDown = findViewById(R.id.edtCountDown);
        m_edtRecordSec = findViewById(R.id.edtRecordSec);
        m_edtRepeatCnt = findViewById(R.id.edtRepeatCnt);
        m_edtMaxSaveCnt = findViewById(R.id.edtMaxSaveCnt);
        m_txtPath = findViewById(R.id.txtPath);
        m_chkFlip = findViewById(R.id.chkFlip);
        m_chkGrid = findViewById(R.id.chkGrid);
        m_rdoSpeed1 = findViewById(R.id.rdoSpeed1);
        m_rdoSpeed2 = findViewById(R.id.rdoSpeed2);
        m_rdoSpeed3 = findViewById(R.id.rdoSpeed3);
        m_rdoSpeed4 = findViewById(R.id.rdoSpeed4);

        // Placeholder text; every later use calls setText before show.
        mToast = Toast.makeText(mContext, "null", Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);

        // Permission
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                onLoadData();

                m_edtCountDown.setText(String.valueOf(mCountDown));
                m_edtRecordSec.setText(String.valueOf(mRecordSec));
                m_edtRepeatCnt.setText(String.valueOf(mRepeatCnt));
                m_edtMaxSaveCnt.setText(String.valueOf(mMaxSaveCnt));
                m_chkFlip.setChecked(mFlipMode);
                m_chkGrid.setChecked(mShowGrid);
                m_txtPath.setText(m_sLastVideoPath);
                // A stored value outside 1 to 4 leaves every speed radio as the layout set it.
                if (mSlowMode == 1) m_rdoSpeed1.setChecked(true);
                else if (mSlowMode == 2) m_rdoSpeed2.setChecked(true);
                else if (mSlowMode == 3) m_rdoSpeed3.setChecked(true);
                else if (mSlowMode == 4) m_rdoSpeed4.setChecked(true);

                // camera init
                init();

                // Starting from the default of 1, the hint appears on six launches (values 1 to
                // 6), because onStop saves the incremented count.
                if (m_nShowDesc < 7) {
                    m_nShowDesc++;
                    mToast.setText("Press Volume Up Key to Start");
                    mToast.show();
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
        TedPermission.create()
                .setPermissionListener(permissionListener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.DISABLE_KEYGUARD,
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET)
                .check();

    }

    /**
     * The banner and the interstitial share one AdRequest; only the interstitial result is kept,
     * in the interstitialAd field.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Stored before addInterstitialAd runs, because that call may show the ad
                        // at once.
                        MainActivity.this.interstitialAd = interstitialAd;
                        // A load counts toward an interstitial only when the current orientation
                        // equals the stored mOrientation. The current value is then stored, so a
                        // load that follows an orientation change is not counted.
                        int curOrientation = getResources().getConfiguration().orientation;
                        if (mOrientation == curOrientation)
                            addInterstitialAd();
                        mOrientation = curOrientation;
                        Log.i(TAG, "onAdLoaded");
                        // Each callback re-enables Start, which addInterstitialAd disabled before
                        // showing. Dismissed and failed also clear the field, so a used ad is not
                        // shown again.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                MainActivity.this.interstitialAd = null;
                                Log.d("TAG", "The ad was dismissed.");
                                m_btnStart.setEnabled(true);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                MainActivity.this.interstitialAd = null;
                                Log.d("TAG", "The ad failed to show.");
                                m_btnStart.setEnabled(true);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("TAG", "The ad was shown.");
                                m_btnStart.setEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error

                        Log.i(TAG, loadAdError.getMessage());
                        // This assigns the activity field, so showInterstitial falls back to only
                        // re-enabling Start.
                        interstitialAd = null;

                        String error = String.format("domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Toast.makeText(
                                        MainActivity.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            // No ad to show: nothing else would enable Start again.
            m_btnStart.setEnabled(true);
        }
    }

    /**
     * m_nSwitchADbar runs from 0 to 3. A call at 0, 1 or 2 only increments it; a call at 3
     * disables Start, shows the ad or skips it, and resets the counter to 0. From the stored
     * default of 1, the third call shows the ad.
     */
    public void addInterstitialAd() {
        // Show an interstitial on every fourth call
        if (m_nSwitchADbar < 3) m_nSwitchADbar++;
        else {
            // Disabled before the ad is shown, so PreStartVideo ignores both the Start button and
            // the volume key until an ad callback or showInterstitial enables it again.
            m_btnStart.setEnabled(false);
            showInterstitial();
            m_nSwitchADbar = 0;
        }
    }

    private boolean checkCameraHardware(Context context) {
        // The camera count is only logged; the result rests on the FEATURE_CAMERA system feature
        // alone.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            int cntCam = Camera.getNumberOfCameras();
            Log.i(TAG, "Number of available camera : " + cntCam);
            return true;
        } else {
            // no camera on this device
            Toast.makeText(context, "No camera found!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Runs after permission is granted and settings are loaded.
     */
    private void init() {
        // Get the number of cameras
        int cntCam = Camera.getNumberOfCameras();
        // if the device has only one camera, disable front-camera button
        if (cntCam == 1) {
            m_rdoFront.setEnabled(false);
        }
    }

    /**
     * Called after a kept recording. A repeat count below 1 goes straight to the next recording;
     * for example, 0 records again at once, while 2 opens PlayerActivity with REPEATCNT 2 and the
     * display settings, and its result returns as PLAY_ACTIVITY.
     */
    public void ShowMedia() {
        if (mRepeatCnt < 1) {
            StartVideo();
        } else {
            Intent iPlayer = new Intent(MainActivity.this, PlayerActivity.class);
            iPlayer.putExtra("VIDEOFILE", m_sLastVideoPath);
            iPlayer.putExtra("FRONTCAM", m_nFrontCamera);
            iPlayer.putExtra("REPEATCNT", mRepeatCnt);
            iPlayer.putExtra("ORIENTATION", mOrientation);
            iPlayer.putExtra("CHANGETYPE", mChangeType);
            iPlayer.putExtra("FLIPMODE", mFlipMode);
            iPlayer.putExtra("SHOWGRID", mShowGrid);
            iPlayer.putExtra("SLOWMODE", mSlowMode);
            startActivityForResult(iPlayer, PLAY_ACTIVITY);
        }
    }

    /**
     * Click handler from the layout; changeCamera toggles between the two camera radios.
     */
    public void changeCam(View view) {
        changeCamera();
    }

    public void changeCamera() {
        // The front camera is chosen only when it is enabled; init() disables it with one camera.
        if (m_rdoBack.isChecked() && m_rdoFront.isEnabled()) m_rdoFront.setChecked(true);
        else m_rdoBack.setChecked(true);
    }

    public void onBackCam(View v) {
    }

    public void onFrontCam(View v) {
    }

    /**
     * Returns seventeen digits, from the year down to milliseconds, in the default time zone. A
     * new formatter on each call means callers never share SimpleDateFormat state.
     */
    public static String GetDate() {
        long mNow = System.currentTimeMillis();
        Date mReDate = new Date(mNow);
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return mFormat.format(mReDate);
    }

    public void OnRec(View v) {
        PreStartVideo();
    }

    /**
     * Shared entry point for the Start button and the volume-up key.
     */
    public void PreStartVideo() {
        // Start is disabled only while an interstitial is pending, so a start request made in that
        // window is dropped.
        if (m_btnStart.isEnabled() == false)
            return;

        // The fields are parsed here, not on each edit. If one fails, the fields parsed before it
        // keep their new values; for example, a bad record field leaves mCountDown already
        // updated.
        m_nFrontCamera = m_rdoBack.isChecked() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            mCountDown = Integer.parseInt(m_edtCountDown.getText().toString());
            mRecordSec = Integer.parseInt(m_edtRecordSec.getText().toString());
            mRepeatCnt = Integer.parseInt(m_edtRepeatCnt.getText().toString());
            mMaxSaveCnt = Integer.parseInt(m_edtMaxSaveCnt.getText().toString());
        } catch (NumberFormatException e) {
            // An empty field (or a number too long for an int) is refused and nothing starts.
            mToast.setText("Please enter a number in each field");
            mToast.show();
            return;
        }
        mFlipMode = m_chkFlip.isChecked();
        mShowGrid = m_chkGrid.isChecked();
        // With no speed radio checked, mSlowMode keeps its previous value.
        if (m_rdoSpeed1.isChecked()) mSlowMode = 1;
        else if (m_rdoSpeed2.isChecked()) mSlowMode = 2;
        else if (m_rdoSpeed3.isChecked()) mSlowMode = 3;
        else if (m_rdoSpeed4.isChecked()) mSlowMode = 4;

        // Start Video Function
        StartVideo();
    }

    /**
     * Also called from onActivityResult for follow-up recordings, so it relies on the fields
     * already set by PreStartVideo or onLoadData.
     */
    public void StartVideo() {
        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        // Without an output file nothing starts, and the orientation stays unlocked.
        if (mOutputFile == null) {
            return;
        }

        mOrientation = getResources().getConfiguration().orientation;
        // Locks the current orientation for the whole cycle and passes it as ORIENTATION; an
        // undefined orientation locks nothing. onActivityResult releases the lock with
        // SCREEN_ORIENTATION_SENSOR on cancel.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Speed is read again because follow-up calls from onActivityResult skip PreStartVideo.
        if (m_rdoSpeed1.isChecked()) mSlowMode = 1;
        else if (m_rdoSpeed2.isChecked()) mSlowMode = 2;
        else if (m_rdoSpeed3.isChecked()) mSlowMode = 3;
        else if (m_rdoSpeed4.isChecked()) mSlowMode = 4;

        // Start VideoActivity Function
        m_sRecVideoPath = mOutputFile.getPath();
        Intent iCapture = new Intent(this, VideoActivity.class);
        iCapture.putExtra("FRONTCAMERA", m_nFrontCamera);
        iCapture.putExtra("COUNT", mCountDown);
        iCapture.putExtra("ORIENTATION", mOrientation);
        iCapture.putExtra("FLIPMODE", mFlipMode);
        iCapture.putExtra("SHOWGRID", mShowGrid);
        iCapture.putExtra("RECORDSEC", mRecordSec);
        iCapture.putExtra("MAXSAVECNT", mMaxSaveCnt);
        iCapture.putExtra("SLOWMODE", mSlowMode);
        iCapture.putExtra("CHANGETYPE", mChangeType);
        iCapture.putExtra("VIDEOPATH", m_sRecVideoPath);

        startActivityForResult(iCapture, VIDEO_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result is expected to carry VIDEOPATH; that path becomes the last video before
        // ShowMedia decides what runs next.
        if (requestCode == VIDEO_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                m_sLastVideoPath = data.getStringExtra("VIDEOPATH");
                m_txtPath.setText(m_sLastVideoPath);
                ShowMedia();
            } else {
                // Any other result discards the file handed to VideoActivity.
                File file2Delete = new File(m_sRecVideoPath);
                if (file2Delete.exists()) {
                    file2Delete.delete();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // A RESTART extra starts a fresh recording with a new output file; data can be
                // null here, as on a plain back press.
                if (data != null && data.getBooleanExtra("RESTART", false))
                    StartVideo();
            }

        } else if (requestCode == PLAY_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // Also reached after a "last play" from VideoPlay, so returning OK from that
                // player starts recording.
                StartVideo();
            } else {
                // Cancelled playback ends the loop: orientation is freed and the ad counter
                // advances.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                addInterstitialAd();
            }
        }

    }

    public void onDirOpen(View v) {
        // Browsing starts in DCIM/IntervalVideo on shared storage; picking a file only sets the
        // path, and playback waits for OnLastPlay.
        final File videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntervalVideo");
        FileChooser fc = new FileChooser(this);
        fc.refresh(videoDir);
        fc.setFileListener(new FileChooser.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                m_sLastVideoPath = file.getAbsolutePath();
                m_txtPath.setText(m_sLastVideoPath);
            }

        }).showDialog();

    }

    public void OnLastPlay(View v) {
        VideoPlay(m_sLastVideoPath);
    }

    /**
     * Opens the player on a saved clip. Unlike ShowMedia, it sends LASTPLAY and no REPEATCNT, and
     * it reads the flip, grid and speed widgets itself because no recording has set them.
     */
    public void VideoPlay(String strPath) {
        // Only an empty path is refused; a path to a file that no longer exists still goes to the
        // player.
        if ("".equals(strPath)) {
            mToast.setText("VideoPath is not found!!!");
            mToast.show();
        } else {
            mFlipMode = m_chkFlip.isChecked();
            mShowGrid = m_chkGrid.isChecked();
            if (m_rdoSpeed1.isChecked()) mSlowMode = 1;
            else if (m_rdoSpeed2.isChecked()) mSlowMode = 2;
            else if (m_rdoSpeed3.isChecked()) mSlowMode = 3;
            else if (m_rdoSpeed4.isChecked()) mSlowMode = 4;

            Intent iPlayer = new Intent(MainActivity.this, PlayerActivity.class);
            iPlayer.putExtra("VIDEOFILE", strPath);

            iPlayer.putExtra("FRONTCAM", m_nFrontCamera);
            iPlayer.putExtra("LASTPLAY", true);
            iPlayer.putExtra("ORIENTATION", mOrientation);
            iPlayer.putExtra("CHANGETYPE", mChangeType);
            iPlayer.putExtra("FLIPMODE", mFlipMode);
            iPlayer.putExtra("SHOWGRID", mShowGrid);
            iPlayer.putExtra("SLOWMODE", mSlowMode);


            startActivityForResult(iPlayer, PLAY_ACTIVITY);
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Returning true consumes volume-up, so the stream volume does not change; other keys keep
        // the default handling.
        if (key == KeyEvent.KEYCODE_VOLUME_UP) {
            // Start Video Function
            PreStartVideo();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to BackPressCloseHandler instead of closing the activity directly.
        backPressCloseHandler.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Settings are saved on every stop, including while VideoActivity or PlayerActivity is in
        // front, once they were loaded: a denial never touches stored values.
        if (m_bDataLoaded)
            onSaveSharedData();
        super.onStop();
    }

    /**
     * The number in a field, or nOld when the field is empty or holds no int.
     */
    private int parseCount(EditText edt, int nOld) {
        try {
            return Integer.parseInt(edt.getText().toString());
        } catch (NumberFormatException e) {
            return nOld;
        }
    }

    /**
     * Widget values are read back into the fields first, so what is saved is what the screen
     * shows; a field without a number keeps its last value.
     */
    public void onSaveSharedData() {
        m_nFrontCamera = m_rdoBack.isChecked() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCountDown = parseCount(m_edtCountDown, mCountDown);
        mRecordSec = parseCount(m_edtRecordSec, mRecordSec);
        mRepeatCnt = parseCount(m_edtRepeatCnt, mRepeatCnt);
        mMaxSaveCnt = parseCount(m_edtMaxSaveCnt, mMaxSaveCnt);
        mFlipMode = m_chkFlip.isChecked();
        mShowGrid = m_chkGrid.isChecked();
        if (m_rdoSpeed1.isChecked()) mSlowMode = 1;
        else if (m_rdoSpeed2.isChecked()) mSlowMode = 2;
        else if (m_rdoSpeed3.isChecked()) mSlowMode = 3;
        else if (m_rdoSpeed4.isChecked()) mSlowMode = 4;

        // Writes under the same preferences name and keys that onLoadData reads; commit writes
        // synchronously, so the values are stored before onStop continues.
        SharedPreferences.Editor editor = getSharedPreferences("IntervalVideo", MODE_PRIVATE).edit();
        editor.putInt("FRONTCAM", m_nFrontCamera);
        editor.putInt("ORIENTATION", mOrientation);
        editor.putInt("ADBARCOUNT", m_nSwitchADbar);
        editor.putInt("SHOWDESC", m_nShowDesc);
        editor.putInt("COUNTDOWN", mCountDown);
        editor.putInt("RECORDSEC", mRecordSec);
        editor.putInt("REPEATCNT", mRepeatCnt);
        editor.putInt("MAXSAVECNT", mMaxSaveCnt);
        editor.putInt("CHANGETYPE", mChangeType);
        editor.putBoolean("FLIPMODE", mFlipMode);
        editor.putBoolean("SHOWGRID", mShowGrid);
        editor.putString("LASTVIDEO", m_sLastVideoPath);
        editor.putInt("SLOWMODE", mSlowMode);
        editor.commit();
    }

    /**
     * First-run defaults: back camera, countdown 7, record 10, repeat 2, up to 20 saves, speed 1,
     * no flip or grid, and an empty last path.
     */
    public void onLoadData() {
        SharedPreferences pref = getSharedPreferences("IntervalVideo", MODE_PRIVATE);
        // Sets the camera radio directly, because the permission callback does not set it.
        m_nFrontCamera = pref.getInt("FRONTCAM", Camera.CameraInfo.CAMERA_FACING_BACK);
        if (m_nFrontCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) m_rdoFront.setChecked(true);
        else m_rdoBack.setChecked(true);
        mOrientation = pref.getInt("ORIENTATION", Configuration.ORIENTATION_UNDEFINED);
        m_nSwitchADbar = pref.getInt("ADBARCOUNT", 1);
        m_nShowDesc = pref.getInt("SHOWDESC", 1);
        mCountDown = pref.getInt("COUNTDOWN", 7);
        mRecordSec = pref.getInt("RECORDSEC", 10);
        mRepeatCnt = pref.getInt("REPEATCNT", 2);
        mMaxSaveCnt = pref.getInt("MAXSAVECNT", 20);
        mChangeType = pref.getInt("CHANGETYPE", 1);
        mFlipMode = pref.getBoolean("FLIPMODE", false);
        mShowGrid = pref.getBoolean("SHOWGRID", false);
        mSlowMode = pref.getInt("SLOWMODE", 1);
        m_sLastVideoPath = pref.getString("LASTVIDEO", "");
        // Set last, so onStop saves only after every field holds a loaded value.
        m_bDataLoaded = true;
    }

    public void onSpeed1(View view) {

    }

    public void onSpeed2(View view) {

    }

    public void onSpeed3(View view) {

    }

    public void onSpeed4(View view) {

    }
}
