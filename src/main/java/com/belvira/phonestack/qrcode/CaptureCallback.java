/*
 * Declares the callback that receives a decoded barcode result, its bitmap and a scale factor.
 */
package com.belvira.phonestack.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface CaptureCallback {
	public void handleDecode(Result rawResult, Bitmap barcode,
			float scaleFactor);
}
