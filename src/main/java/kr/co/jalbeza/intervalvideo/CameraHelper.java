package kr.co.jalbeza.intervalvideo;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Camera and output file helpers for VideoActivity and MainActivity.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Picks a video size that is also a preview size (the preview sizes alone when videoSizes is
	 * null): the aspect ratio closest to w/h first, then the height closest to h.
	 */
	public static Size getOptimalVideoSize(List<Size> videoSizes, List<Size> previewSizes, int w, int h) {
		double targetRatio = (double) w / h;
		Size optimalSize = null;
		double minRatioDiff = Double.MAX_VALUE;
		int minHeightDiff = Integer.MAX_VALUE;
		for (Size size : previewSizes) {
			if (videoSizes != null && !videoSizes.contains(size))
				continue;
			double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
			int heightDiff = Math.abs(size.height - h);
			if (ratioDiff < minRatioDiff || (ratioDiff == minRatioDiff && heightDiff < minHeightDiff)) {
				optimalSize = size;
				minRatioDiff = ratioDiff;
				minHeightDiff = heightDiff;
			}
		}
		// No video size is a preview size: the preview sizes alone decide.
		if (optimalSize == null && videoSizes != null)
			return getOptimalVideoSize(null, previewSizes, w, h);
		return optimalSize;
	}

	public static Camera getDefaultFrontFacingCameraInstance() {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static Camera getDefaultBackFacingCameraInstance() {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	// Opens the first camera of the given facing, or gives null when there is none.
	private static Camera getDefaultCamera(int facing) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing)
				return Camera.open(i);
		}
		return null;
	}

	/**
	 * A new file in DCIM/IntervalVideo, made when missing. Its name holds MainActivity.GetDate()'s
	 * timestamp, so names sort by time as deleteOldFiles expects. Null when the folder can't be made.
	 */
	public static File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntervalVideo");
		if (type != MEDIA_TYPE_VIDEO || (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()))
			return null;
		return new File(mediaStorageDir, "VID_" + MainActivity.GetDate() + ".mp4");
	}
}
