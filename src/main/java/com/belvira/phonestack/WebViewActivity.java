/*
 * Shows a web page whose title and URL come from intent extras, using a WebView with JavaScript
 * enabled as the whole content view. The back key steps back through the page history first and
 * leaves the screen only when there is no history. The up button always closes the screen.
 */
package com.belvira.phonestack;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.phonestack.common.CommonKey;

public class WebViewActivity extends AdvancedActionBarActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String title = intent.getStringExtra(CommonKey.ACTIVITY_TITLE);
		String pageUrl = intent.getStringExtra(CommonKey.ACTIVITY_PAGE_URL);

		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(pageUrl);

		setContentView(mWebView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

}
