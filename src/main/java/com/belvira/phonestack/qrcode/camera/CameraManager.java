/*
 * Wraps the single hardware camera behind synchronized methods, since the main thread opens,
 * starts and stops it while the decode thread asks for the framing rectangle. The preview size
 * read at open sets both the dimensions reported with each frame and the cached framing rectangle,
 * which closeDriver clears along with the camera.
 */
package com.belvira.phonestack.qrcode.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the android.hardware.Camera. The framing rectangle is a centred square in preview
 * coordinates; the viewfinder draws it and the decoder crops frames to it.
 */
public class CameraManager {
	private Camera mCamera;
	private boolean mPreviewing;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private Rect mFramingRect;

	/**
	 * The context is taken for the caller's sake; the camera needs none.
	 */
	public CameraManager(Context context) {
	}

	/**
	 * Opens the camera and shows its preview on the holder. The camera counts as open even if the
	 * display cannot be set, so closeDriver still releases it.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// Opens the first back-facing camera and reads its current preview size once.
		mCamera = Camera.open();
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		mCamera.setPreviewDisplay(holder);
	}

	public synchronized boolean isOpen() {
		return mCamera != null;
	}

	public synchronized void closeDriver() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
			mPreviewing = false;
			mFramingRect = null;
		}
	}

	public synchronized void startPreview() {
		// mPreviewing makes start and stop idempotent.
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (mCamera != null && mPreviewing) {
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	/**
	 * Asks for the next preview frame. It reaches the handler as messageId with obj = the frame
	 * bytes (NV21), arg1 = width and arg2 = height.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int messageId) {
		// Does nothing while the camera is closed or not previewing, and a one-shot callback
		// delivers a single frame, so each frame needs its own request.
		if (mCamera != null && mPreviewing) {
			final int width = mPreviewWidth;
			final int height = mPreviewHeight;
			mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(messageId, width, height, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * Returns a centred square, three quarters of the preview's shorter side, or null while the
	 * camera is closed.
	 */
	public synchronized Rect getFramingRect() {
		if (mFramingRect == null && mCamera != null) {
			// Example: a 640x480 preview gives side 360, left 140 and top 60, so Rect(140, 60,
			// 500, 420); the result is cached until closeDriver.
			int side = Math.min(mPreviewWidth, mPreviewHeight) * 3 / 4;
			int left = (mPreviewWidth - side) / 2;
			int top = (mPreviewHeight - side) / 2;
			mFramingRect = new Rect(left, top, left + side, top + side);
		}
		return mFramingRect;
	}
}
