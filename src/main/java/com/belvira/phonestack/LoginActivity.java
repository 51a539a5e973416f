/*
 * Runs the sign-in screen: an intro pager, then a Google+ sign-in button, then registration of the
 * signed-in user with the server before moving to the home screen. The Google API client connects
 * on every start and disconnects on every stop, with the default account, so a user who signed in
 * before goes straight to onConnected without tapping anything. onConnected builds a UserInfo from
 * the Plus profile and passes it to requestJoin, whose success saves the user, registers GCM and
 * opens home with any redirect intent. mIsLoggingIn is set only by a button tap and decides
 * whether a failed connection starts its resolution now or is kept in mConnectionResult for the
 * next tap.
 */
package com.belvira.phonestack;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedActivity;
import com.belvira.commonlib.advancedui.AdvancedViewPager;
import com.belvira.commonlib.advancedui.PageControl;
import com.belvira.commonlib.util.AnimatorUtil;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.common.PhoneStackConfig;
import com.belvira.phonestack.io.UserInfoRequest;
import com.belvira.phonestack.model.UserInfo;
import com.belvira.phonestack.util.AccountUtil;
import com.belvira.phonestack.util.ActivityUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class LoginActivity extends AdvancedActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = LoginActivity.class.getName();
    
    /**
     * Request code for the sign-in resolution screen started from a failed connection.
     */
    private static final int REQUEST_GOOGLE_LOGIN = 1;
    /**
     * Request code for the Play Services error dialog. onActivityResult handles it the same way as
     * a sign-in result.
     */
    private static final int REQUEST_GET_GOOGLE_PLAY_SERVICES = 2;
    
    /**
     * Intent carried under CommonKey.REDIRECT_TO and passed to the home screen once login
     * succeeds. It may be null.
     */
    private Intent mRedirectIntent;
    
    private ViewGroup mLayoutGround;

    private AdvancedViewPager mIntroPager;
    private IntroPagerAdapter mIntroPagerAdapter;
    private ViewGroup mLayoutLogin;
    private SignInButton mBtnLogin;
    
    private GoogleApiClient mGoogleApiClient;
    /**
     * True from a login tap until the server join fails or is cancelled.
     */
    private boolean mIsLoggingIn;
    /**
     * Failed connection kept while no login tap was in progress. Only onConnectionFailed assigns
     * it, and loginClicked resolves it later.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Guards showLoginLayout so the reveal animation runs once per activity instance.
     */
    private boolean mIsLoginLayoutShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_login);
    	
    	Intent intent = getIntent();
    	if(intent != null) {
    		mRedirectIntent = intent.getParcelableExtra(CommonKey.REDIRECT_TO);
    	}
    	
    	// With useDefaultAccount a connection succeeds silently when an account was chosen before.
    	// Otherwise it fails with SIGN_IN_REQUIRED and the failure reaches onConnectionFailed.
    	mGoogleApiClient = new GoogleApiClient.Builder(this)
    				.addApi(Plus.API)
			    	.addScope(Plus.SCOPE_PLUS_LOGIN)
			    	.addConnectionCallbacks(this)
			    	.addOnConnectionFailedListener(this)
			    	.useDefaultAccount()
			    	.build();
    	
    	mLayoutGround = (ViewGroup)findViewById(R.id.layout_ground);
    	mLayoutLogin = (ViewGroup)findViewById(R.id.layout_login);
    	mIntroPager = (AdvancedViewPager)findViewById(R.id.view_pager);
    	PageControl pageControl = (PageControl)findViewById(R.id.page_control);
    	mIntroPager.setPageControl(pageControl);
    	mIntroPagerAdapter = new IntroPagerAdapter();
    	mIntroPager.setAdapter(mIntroPagerAdapter);
    	mIntroPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
			@Override public void onPageSelected(int position) {
				// With three intro pages this fires for position 2. Each selection of the last
				// page schedules the reveal again, and the flag in showLoginLayout absorbs the
				// repeats.
				if(position == mIntroPagerAdapter.getCount() - 1) {
					mIntroPager.postDelayed(new Runnable() {
						@Override public void run() {
							showLoginLayout();
						}
					}, 500);
				}
			}
		});
    	
    	
    	
    	mBtnLogin = (SignInButton)findViewById(R.id.btn_google_login);
    	mBtnLogin.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_DARK);
    	mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				loginClicked();
			}
		});

    	
    	   
    	// Terms and Privacy policy link.
    	SpannableString termsSpannable = new SpannableString(getString(R.string.message_piece_terms));
    	// The span covers the whole piece, from index 0 to its length, so every character of the
    	// terms text opens the terms screen.
    	termsSpannable.setSpan(
    			new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						ActivityUtil.moveToTermsOfService(getThis());
					}
				}
				, 0
				, termsSpannable.length()
				, 0);
    	
    	SpannableString privacySpannable = new SpannableString(getString(R.string.message_piece_privacy_policy));
    	privacySpannable.setSpan(
    			new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						ActivityUtil.moveToPrivacyPolicy(getThis());
					}
				}
				, 0
				, privacySpannable.length()
				, 0);
    	
    	TextView tvTermsPrivacyPolicy = (TextView)findViewById(R.id.tv_terms_privacy_policy);
    	// expandTemplate puts the two clickable pieces in place of ^1 and ^2 in the template
    	// string and keeps their spans.
    	tvTermsPrivacyPolicy.setText(TextUtils.expandTemplate(getString(R.string.message_joining_agree_to)
        		, termsSpannable
        		, privacySpannable));
    	// ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
    	tvTermsPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	
    	// INVISIBLE rather than GONE keeps the login layout measured, so showLoginLayout can read
    	// its height for the margin animation.
    	mLayoutGround.setVisibility(View.INVISIBLE);
    	mLayoutLogin.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	logd("onStart()");
    	// The loading dialog stays up until onConnected or onConnectionFailed dismisses it.
    	mGoogleApiClient.connect();
    	showLoadingDialog(null);
    }
    
    @Override
    protected void onStop() {
    	logd("onStop()");
    	mGoogleApiClient.disconnect();
    	super.onStop();
    }
    
	@Override
	public void onConnected(Bundle connectionHint) {
		dismissLoadingDialog(null);
		mLayoutGround.setVisibility(View.INVISIBLE);
		
		logd("onConnected(): connectionHint=" + connectionHint);
		Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		logi("person=" + person);
		// The profile can be null even while connected. Clearing the default account makes the
		// next connection ask which account to use.
		if(person == null) {
			mLayoutGround.setVisibility(View.VISIBLE);
			// No person data: reset the default account and reconnect.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			mGoogleApiClient.connect();
		} else {
			String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			final UserInfo userInfo = new UserInfo();
			userInfo.googleId = person.getId();
			userInfo.name = person.getDisplayName();
			userInfo.email = (email == null) ? "" : email;
			// Gender is stored as MALE 0, FEMALE 1, and any other value 2.
			userInfo.gender = (person.getGender() == Person.Gender.MALE) ? 0 :
								(person.getGender() == Person.Gender.FEMALE) ? 1 :
								2;
			userInfo.language = (person.getLanguage() == null) ? "" : person.getLanguage();
			userInfo.photoUrl = person.getImage().getUrl();
			
			requestJoin(userInfo);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once after a suspension instead of waiting for the next onStart.
		mGoogleApiClient.connect();
		logw("onConnectionSuspended(): cause=" + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		dismissLoadingDialog(null);
		mLayoutGround.setVisibility(View.VISIBLE);
		
		loge("onConnectionFailed(): result=" + result);
		// A resolution screen opens here only after a login tap and only for sign-in or resolution
		// errors. Any other failure is stored so that the next tap can resolve it.
		if(mIsLoggingIn && (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
				|| result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) && result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_GOOGLE_LOGIN);
			} catch(IntentSender.SendIntentException ex) {
				loge(ex);
				// When the resolution intent cannot be sent, it retries the connection and shows
				// the loading dialog again while the tap is still pending.
				mGoogleApiClient.connect();
				if(mIsLoggingIn) {
					showLoadingDialog(null);
				}
			}
		} else {
			mConnectionResult = result;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_GOOGLE_LOGIN || requestCode == REQUEST_GET_GOOGLE_PLAY_SERVICES) {
			logd("onActivityResult(): resultCode=" + resultCode);
			// A cancelled resolution leaves the screen idle. The connection is retried only on
			// RESULT_OK, and only when the client is neither connected nor already connecting.
			if(resultCode == RESULT_OK && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}
	
	
	
	private void loginClicked() {
		mIsLoggingIn = true;
		
		int api = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Play Services must be present before signing in. A recoverable error shows the platform
		// dialog, and any other error shows a plain message with no further action.
		if(api != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(api)) {
				GooglePlayServicesUtil.getErrorDialog(api, this, REQUEST_GET_GOOGLE_PLAY_SERVICES).show();
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.message_plus_generic_error)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok, null)
						.create()
						.show();
			}
		} else {
			if(mConnectionResult == null) {
				// With no stored failure the connection is still running, so the tap only waits
				// under the loading dialog for onConnected.
				showLoadingDialog(null);	
			} else {
				try {
					mConnectionResult.startResolutionForResult(this, REQUEST_GOOGLE_LOGIN);
				} catch(IntentSender.SendIntentException ex) {
					loge(ex);
					mGoogleApiClient.connect();
				}
			}
		}
	}
	
	
	private void requestJoin(final UserInfo userInfo) {
    	// The app version goes with the join request, read through the same call that MainActivity
    	// uses for its version check.
    	String version = PhoneStackConfig.getVersion(this, false);
    	UserInfoRequest.newJoinRequest(this, userInfo, version, 
    			new FinishCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				logd("login success");
				AccountUtil.setCurrentUser(getThis(), userInfo);
				GCMIntentService.registerGCM(getApplicationContext());
				moveNext();
			}
			@Override
			public void onError(FinishCallback.ErrorReason errorReason) {
				showNetworkErrorToast();
				// Clearing the flag and the default account makes the next connection fail with
				// SIGN_IN_REQUIRED. That failure is stored in mConnectionResult, so the next tap
				// opens the account chooser.
				mIsLoggingIn = false;
				if(mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.disconnect();
					mGoogleApiClient.connect();
				}
			}
			@Override
			public void onCancel() {
				mIsLoggingIn = false;
				if(mGoogleApiClient.isConnected()) {
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.disconnect();
					mGoogleApiClient.connect();
				}
			}
		}).execute();
	}
    
    
    private void showLoginLayout() {
    	if(mIsLoginLayoutShown) {
    		return;
    	}
    	mIsLoginLayoutShown = true;
    	mLayoutLogin.setVisibility(View.VISIBLE);
    	
    	View viewBottomMargin = findViewById(R.id.view_bottom_margin);
    	final int animDurationMillis = 800;
    	// The bottom margin grows from 0 to the login layout's height over 800 ms, and the layout
    	// fades in from alpha 0 to 1 over 1000 ms, starting 500 ms after the set begins.
    	Animator marginUpAnimator = AnimatorUtil.newHeightAnimator(viewBottomMargin, 0, mLayoutLogin.getHeight(), animDurationMillis);
    	Animator introDownAnimator = AnimatorUtil.newAlphaAnimator(mLayoutLogin, 0, 1, 1000);
    	AnimatorSet set = new AnimatorSet();
    	set.play(marginUpAnimator);
    	set.play(introDownAnimator).after(500);
    	set.start();
    	mLayoutLogin.setAlpha(0);
    }
    
    
    private void moveNext() {
    	// finish removes the login screen from the back stack once home has been opened.
    	ActivityUtil.moveToHome(this, mRedirectIntent);
    	finish();
    }
    

    /**
     * Serves the intro pages from three parallel arrays indexed by page position. getCount uses
     * the image array, so both text arrays need at least as many entries.
     */
    private class IntroPagerAdapter extends PagerAdapter {

    	private final int[] INTRO_IMAGES = { 
    			R.drawable.intro_01,
    			R.drawable.intro_02,
    			R.drawable.intro_03,
    			};
    	private final int[] INTRO_TEXTS1 = { 
    			R.string.message_intro_1_1,
    			R.string.message_intro_2_1,
    			R.string.message_intro_3_1,
    			};
    	private final int[] INTRO_TEXTS2= { 
    			R.string.message_intro_1_2,
    			R.string.message_intro_2_2,
    			R.string.message_intro_3_2,
    			};
    	
		@Override
		public int getCount() {
			return INTRO_IMAGES.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so a plain identity check
			// is enough.
			return view == object;
		}
    	@Override
	    public Object instantiateItem(ViewGroup container, int position) {
    		View view = getLayoutInflater().inflate(R.layout.layout_intro, container, false);
    		((ImageView)view.findViewById(R.id.iv_image)).setImageResource(INTRO_IMAGES[position]);
    		((TextView)view.findViewById(R.id.tv_text1)).setText(INTRO_TEXTS1[position]);
    		((TextView)view.findViewById(R.id.tv_text2)).setText(INTRO_TEXTS2[position]);
	        container.addView(view);
	        return view;
	    }
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object object) {
    		container.removeView((View)object);
    	}
    }
}
