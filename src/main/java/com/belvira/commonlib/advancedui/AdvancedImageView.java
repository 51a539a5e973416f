/*
 * Extends ImageView so it can show a picture fetched by URL through a caller-supplied ImageLoader.
 * It can also set its height from the image's aspect ratio and clip drawing to a circle or rounded
 * rectangle. The flags come from XML attributes in initialize, or default to off when there are
 * none. setImageUrl clears the current drawable and hands the URL to the loader. onMeasure and
 * onDraw read the flags and the current drawable on every pass. The URL goes into saved instance
 * state; restoring it only sets the field and starts no download.
 */
package com.belvira.commonlib.advancedui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belvira.commonlib.util.ImageLoader;
import com.belvira.commonlib.util.LogUtil;
import com.belvira.phonestack.R;

public class AdvancedImageView extends ImageView {
	/**
	 * Keys are prefixed with the class name so they cannot collide with other entries in the saved
	 * bundle.
	 */
	private static final String KEY_SUPER_SAVED_STATE = AdvancedImageView.class.getName()
			+ ".SUPER_SAVED_STATE";
	
	private static final String KEY_IMAGE_URL = AdvancedImageView.class.getName()
			+ ".IMAGE_URL";

	private static final String KEY_PENDING_REFRESH = AdvancedImageView.class.getName()
			+ ".PENDING_REFRESH";

	/**
	 * When true and a drawable is set, onMeasure takes the height from the width and the
	 * drawable's aspect ratio.
	 */
	private boolean mResizeHeight;
	
	private String mImageUrl;
	
	private boolean mCirclize;
	/**
	 * Pixels, since getDimension converts the XML dimension. Zero means no rounding, and mCirclize
	 * takes precedence over any radius.
	 */
	private float mRoundRadiusPx;
	
	/**
	 * Allocated once in initialize and reused on every onDraw, so onDraw itself allocates none of
	 * these.
	 */
	private Xfermode mXfermode;
	private RectF mRectF;
	private Rect mRect;
	
	public AdvancedImageView(Context context) {
		super(context);
		initialize(null);
	}

	public AdvancedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

    //===========================================================
    // Implements/Overrides
    //===========================================================
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle outState = new Bundle();
		// The parent state is wrapped under its own key; onRestoreInstanceState casts the incoming
		// Parcelable to Bundle and expects exactly this layout.
		outState.putParcelable(KEY_SUPER_SAVED_STATE, super.onSaveInstanceState());
		
		outState.putString(KEY_IMAGE_URL, mImageUrl);
		
		LogUtil.d(this, "onSaveInstanceState");
		
		return outState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		final Bundle bundle = (Bundle)state;
		super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_SAVED_STATE));
		
		mImageUrl = bundle.getString(KEY_IMAGE_URL);
		
		bundle.getBoolean(KEY_PENDING_REFRESH);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		LogUtil.d(this, "onDetachedFromWindow");
	}
	
    //===========================================================
	// Public Methods
	//===========================================================

	private void initialize(final AttributeSet attrs) {
    	if (attrs != null) {
			// 속성
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AdvancedImageView);
	
			// Recycling in finally returns the TypedArray even if reading an attribute throws.
			try {
				mResizeHeight = ta.getBoolean(R.styleable.AdvancedImageView_resizeHeight, false);
				
				mCirclize = ta.getBoolean(R.styleable.AdvancedImageView_circlize, false);
				mRoundRadiusPx = ta.getDimension(R.styleable.AdvancedImageView_roundRadius, 0.0f);
			} finally {
				ta.recycle();
			}
    	} else {
    		mResizeHeight = false;
    		
    		mCirclize = false;
    		mRoundRadiusPx = 0.0f;
    	}
		
		// SRC_IN keeps source pixels only where the destination already has pixels, so the image
		// shows only inside the shape drawn first.
		mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		mRectF = new RectF();
		mRect = new Rect();
	}

	public boolean getResizeHeight() {
		return mResizeHeight;
	}

	// XXX: Only initialization is available.
	public void setResizeHeight(boolean resizeHeight) {
		mResizeHeight = resizeHeight;
	}
	
	public boolean getCirclize() {
		return mCirclize;
	}

	// XXX: Only initialization is available.
	public void setCirclize(boolean circlize) {
		mCirclize = circlize;
	}
	
	public float getRoundRadius() {
		return mRoundRadiusPx;
	}

	// XXX: Only initialization is available.
	public void setRoundRadius(float roundRadiusPx) {
		this.mRoundRadiusPx = roundRadiusPx;
	}
	
	public void setImageUrl(String imageUrl, ImageLoader imageLoader) {
		// A null URL is ignored, which leaves both the stored URL and the current image unchanged.
		if (imageUrl != null) {
			mImageUrl = imageUrl;
	
			// Clears the old image before the loader is asked for the new one; with no drawable,
			// onMeasure falls back to normal measuring.
			setImageDrawable(null);
			
			downloadImage(imageLoader);
		} // else ignore
	}
	
    //===========================================================
	// Overrides
	//===========================================================
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (mResizeHeight && d != null) {
			// Resize height to fit proportionality(mostly for networked web images)

			// Set height according to its width
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			
			// Example: width 300 with a 200x100 image gives 300*100/200 = 150. Width 301 gives
			// 150.5, which ceil rounds up to 151.
			int height = (int)(Math.ceil((float)(width) * d.getIntrinsicHeight() / d.getIntrinsicWidth()));
			
			// The width is taken from the spec size whatever its mode, so the view fills the width
			// it is offered.
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Needs a BitmapDrawable because the mask is drawn with that drawable's own Paint.
		if ((mCirclize || mRoundRadiusPx > 0.0f) && drawable instanceof BitmapDrawable) {
			canvas.getClipBounds(mRect);
			mRectF.set(mRect);

			Paint paint = ((BitmapDrawable)drawable).getPaint();

			// Draws into an offscreen layer so the xfermode composites the image against the mask
			// alone, not against what lies under the view.
			int saveCount = canvas.saveLayer(mRectF, paint, Canvas.ALL_SAVE_FLAG);

			paint.setAntiAlias(true);
			paint.setColor(0xFF000000);

			canvas.drawARGB(0, 0, 0, 0);

			if (mCirclize) {
				// The opaque black shape serves only as a mask; SRC_IN keeps the bitmap's colors,
				// so the black never shows.
				canvas.drawOval(mRectF, paint);
			} else {
				canvas.drawRoundRect(mRectF, mRoundRadiusPx, mRoundRadiusPx, paint);
			}

			// The Paint belongs to the drawable and super.onDraw draws the bitmap with it, so
			// SRC_IN is set only for that call. The previous mode is put back afterwards so later
			// draws are not masked.
			Xfermode savedXfermode = paint.getXfermode();
			paint.setXfermode(mXfermode);

			super.onDraw(canvas);

			paint.setXfermode(savedXfermode);

			// Restoring to the saved count composites the masked layer back onto the view's
			// canvas.
			canvas.restoreToCount(saveCount);
		} else {
			super.onDraw(canvas);
		}
	}

    //===========================================================
	// Privates
	//===========================================================

	private void downloadImage(ImageLoader imageLoader) {
		imageLoader.DisplayImage(mImageUrl, this);
	}
}
