/*
 * Stand-in for Google Play services sign-in (SignInButton), written for this project; not the real
 * library.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain button labelled "Sign in with Google". setStyle only keeps its values.
 */
public class SignInButton extends Button {

	public static final int SIZE_WIDE = 1;
	public static final int COLOR_DARK = 0;

	private int mSize = SIZE_WIDE;
	private int mColorScheme = COLOR_DARK;

	public SignInButton(Context context) {
		this(context, null);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Sign in with Google");
	}

	public void setStyle(int size, int colorScheme) {
		// Nothing reads these values, so unlike the real button, its look never changes.
		mSize = size;
		mColorScheme = colorScheme;
	}
}
