/*
 * Masks the preview outside the camera manager's framing rectangle and outlines it in white; while
 * a result bitmap is set, that bitmap is shown scaled into the rectangle.
 */
package com.belvira.phonestack.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.belvira.phonestack.qrcode.camera.CameraManager;

/**
 * Draws over the preview in the same coordinates as the camera manager's framing rectangle.
 */
public class ViewfinderView extends View {
	private static final int MASK_COLOR = 0x60000000;
	private static final float BORDER_WIDTH = 4f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CameraManager mCameraManager;
	private Bitmap mResultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) {
		mCameraManager = cameraManager;
	}

	/**
	 * Shows the bitmap inside the frame; null goes back to the live preview.
	 */
	public void drawResultBitmap(Bitmap bitmap) {
		mResultBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setCameraManager has been called and the camera is open.
		Rect frame = mCameraManager == null ? null : mCameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// The one Paint is shared, so its style and colour are set again for each pass.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(MASK_COLOR);
		// Four bands cover everything outside the frame without overlapping: full-width strips
		// above and below, and side strips only between frame.top and frame.bottom.
		canvas.drawRect(0, 0, width, frame.top, mPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
		canvas.drawRect(0, frame.bottom, width, height, mPaint);

		if (mResultBitmap != null) {
			// A null source rect scales the whole bitmap into the frame.
			canvas.drawBitmap(mResultBitmap, null, frame, null);
		}

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(BORDER_WIDTH);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(frame, mPaint);
	}
}
