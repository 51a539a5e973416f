/*
 * Runs QR scanning as a loop between two threads: this handler on the main looper and a private
 * HandlerThread that decodes. The camera manager delivers one preview frame per request to the
 * decode handler. decode answers with decode_failed, which asks for the next frame, or with
 * decode_succeeded, which hands the result, a thumbnail and its scale to the callback and pauses
 * the loop until restart_preview. At most one frame is being decoded at a time.
 */
package com.belvira.phonestack.qrcode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belvira.phonestack.R;
import com.belvira.phonestack.qrcode.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Main-thread handler of the scan loop. Each requested preview frame goes to the decode thread;
 * a miss asks for the next frame, a hit is passed to the callback and scanning waits for
 * R.id.restart_preview.
 */
public class CaptureHandler extends Handler {
	private static final String KEY_BITMAP = "bitmap";
	private static final String KEY_SCALE_FACTOR = "scale_factor";

	private final CaptureCallback mCallback;
	private final ViewfinderView mViewfinderView;
	private final CameraManager mCameraManager;
	private final HandlerThread mDecodeThread;
	private final Handler mDecodeHandler;

	public CaptureHandler(CaptureCallback callback, ViewfinderView viewfinderView,
			CameraManager cameraManager) {
		// Bound to the main looper whatever thread constructs it, so callbacks and view updates
		// run on the UI thread.
		super(Looper.getMainLooper());
		mCallback = callback;
		mViewfinderView = viewfinderView;
		mCameraManager = cameraManager;

		mDecodeThread = new HandlerThread("DecodeThread");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};

		// The preview must be running before the first request, since requestPreviewFrame does
		// nothing otherwise.
		mCameraManager.startPreview();
		mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode_succeeded) {
			Bundle bundle = message.getData();
			// No new frame is requested here; scanning resumes only when restart_preview arrives.
			mCallback.handleDecode((Result) message.obj,
					(Bitmap) bundle.getParcelable(KEY_BITMAP), bundle.getFloat(KEY_SCALE_FACTOR));
		} else if (message.what == R.id.decode_failed) {
			mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
		} else if (message.what == R.id.restart_preview) {
			// The last result bitmap gives way to the live preview again.
			mViewfinderView.drawResultBitmap(null);
			mCameraManager.requestPreviewFrame(mDecodeHandler, R.id.decode);
		}
	}

	/**
	 * Stops the preview, ends the decode thread and waits for it, then drops pending messages.
	 */
	public void quitSynchronously() {
		mCameraManager.stopPreview();
		mDecodeThread.quit();
		try {
			// Joining before the messages are removed matters: a decode still running could
			// otherwise post a result after the queue was cleared.
			mDecodeThread.join();
		} catch (InterruptedException e) {
			// The thread has been told to quit; nothing more to wait for.
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}

	/**
	 * Runs on the decode thread. Looks for a QR code inside the framing rectangle of an NV21 frame.
	 */
	private void decode(byte[] data, int width, int height) {
		Rect rect = mCameraManager.getFramingRect();
		// With the camera closed nothing is posted back, so no further frame is requested.
		if (rect == null) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				rect.left, rect.top, rect.width(), rect.height(), false);
		Result result = null;
		try {
			// HybridBinarizer turns luminance into black and white, and only QR codes are read
			// from the cropped square.
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No QR code in this frame.
		}

		if (result == null) {
			sendEmptyMessage(R.id.decode_failed);
			return;
		}

		int thumbnailWidth = source.getThumbnailWidth();
		int thumbnailHeight = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), 0, thumbnailWidth,
				thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_BITMAP, bitmap);
		// ZXing renders the thumbnail at half the crop size, so a crop 360 pixels wide gives 180
		// and a scale factor of 0.5.
		bundle.putFloat(KEY_SCALE_FACTOR, (float) thumbnailWidth / source.getWidth());
		Message message = obtainMessage(R.id.decode_succeeded, result);
		message.setData(bundle);
		message.sendToTarget();
	}
}
