/*
 * Lets the user join a group by typing a code or by scanning a QR code with the camera. The camera
 * opens only once the preview surface exists: onResume opens it at once when a surface is already
 * there, or else registers for surfaceCreated, and onPause stops the CaptureHandler and closes the
 * camera. A decoded code is copied into the text field and submitted half a second later.
 * requestJoinGroup checks the code's length, posts a join request, and on success opens
 * WaitActivity as a non-host and finishes. Rejected codes, errors and cancels send restart_preview
 * to the handler, directly or when the alert closes, so scanning resumes.
 */
package com.belvira.phonestack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.StringUtil;
import com.belvira.phonestack.common.CommonKey;
import com.belvira.phonestack.io.GroupInfoRequest;
import com.belvira.phonestack.model.GroupInfo;
import com.belvira.phonestack.qrcode.CaptureCallback;
import com.belvira.phonestack.qrcode.CaptureHandler;
import com.belvira.phonestack.qrcode.ViewfinderView;
import com.belvira.phonestack.qrcode.camera.CameraManager;
import com.belvira.phonestack.util.AccountUtil;
import com.google.zxing.Result;

import java.io.IOException;

public class JoinActivity extends AdvancedActionBarActivity implements SurfaceHolder.Callback,
        CaptureCallback {

    /**
     * True from surfaceCreated until surfaceDestroyed; decides whether onResume can open the
     * camera now or must wait for the callback.
     */
    private boolean mHasSurface;
    private ViewfinderView mViewfinderView;
    private SurfaceView mPreviewView;
    private EditText mEditGroupCode;

    private CaptureHandler mCaptureHandler;
    private CameraManager mCameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the preview is scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_join);

        mEditGroupCode = (EditText) findViewById(R.id.edit_group_code);
        mEditGroupCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's Done action, or a hardware Enter key-down reported as
                // IME_NULL; event is read only in the IME_NULL case, and returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    requestJoinGroup();
                    return true;
                }

                return false;
            }
        });


        // This one CameraManager is shared by the viewfinder and by the CaptureHandler built in
        // initCamera.
        mCameraManager = new CameraManager(getApplicationContext());

        mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        mViewfinderView.setCameraManager(mCameraManager);
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = mPreviewView.getHolder();
        if (mHasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // The decoding handler is stopped before the camera driver closes, and cleared so that
        // initCamera builds a new one on the next resume.
        if (mCaptureHandler != null) {
            mCaptureHandler.quitSynchronously();
            mCaptureHandler = null;
        }
        mCameraManager.closeDriver();

        // When no surface arrived, the callback added in onResume is removed so it does not stay
        // registered while paused.
        if (!mHasSurface) {
            SurfaceHolder surfaceHolder = mPreviewView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps a repeated surfaceCreated from opening the camera a second time.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of using a surface that is
        // gone.
        mHasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        logi("handleDecode(): rawResult=" + rawResult + ", barcode=" + barcode
                + ", scaleFactor=" + scaleFactor);

        // draw preview bitmap
        mViewfinderView.drawResultBitmap(barcode);

        // set extracted group code to edit text and call join request
        mEditGroupCode.setText(rawResult.getText());
        mEditGroupCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestJoinGroup();
            }
        }, 500);
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // A camera that is already open is not opened again; only the error toast is shown.
        if (mCameraManager.isOpen()) {
            logw("initCamera() while already open -- late SurfaceView callback?");

            showToast(R.string.message_qrcode_scan_error);
            return;
        }
        // If opening fails with an IOException or a RuntimeException no handler is created, so
        // scanning stays off while typing a code still works.
        try {
            mCameraManager.openDriver(surfaceHolder);
            if (mCaptureHandler == null) {
                mCaptureHandler = new CaptureHandler(this, mViewfinderView, mCameraManager);
            }
        } catch (IOException ioe) {
            loge(ioe);

            showToast(R.string.message_qrcode_scan_error);
        } catch (RuntimeException e) {
            loge(e);

            showToast(R.string.message_qrcode_scan_error);
        }
    }

    private void requestJoinGroup() {
        // After StringUtil.getNumberOnlyString the code must be exactly 4 characters long; "123"
        // is rejected here without any request being sent.
        String groupCode = StringUtil.getNumberOnlyString(mEditGroupCode.getText().toString());

        // group code is not 4 digit
        if (groupCode.length() != 4) {
            // show error
            showToast(R.string.message_invalid_invitation_code);
            // restart preview, so a scanned code that is not a group code does not stop scanning
            if (mCaptureHandler != null) {
                mCaptureHandler.sendEmptyMessage(R.id.restart_preview);
            }
            return;
        }

        GroupInfoRequest.newJoinRequest(this, AccountUtil.getCurrentUser(this).googleId,
                groupCode, new FinishCallback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo result) {
                // On success WaitActivity opens as a non-host and this screen finishes, so going
                // back from there does not return here.
                logi("groupId=" + result.groupId);

                // start wait activity
                Intent intent = new Intent(getApplicationContext(), WaitActivity.class);
                intent.putExtra(CommonKey.GROUP_INFO, result);
                intent.putExtra(CommonKey.IS_USER_HOST, false);
                startActivity(intent);

                // finish join activity
                finish();
            }

            // A code the server does not know opens an alert, and the preview restarts once that
            // alert closes; any other error restarts it at once.
            @Override
            public void onError(ErrorReason reason) {
                // invitation code does not exist
                if (reason.type == ErrorReason.TYPE_INVITATION_CODE_NOT_EXIST) {
                    // show alert view
                    showInvitationCodeNotExistAlert();
                } else {
                    showNetworkErrorToast();

                    // restart preview
                    if (mCaptureHandler != null) {
                        mCaptureHandler.sendEmptyMessage(R.id.restart_preview);
                    }
                }
            }

            // A cancelled request also resumes scanning.
            @Override
            public void onCancel() {
                // restart preview
                if (mCaptureHandler != null) {
                    mCaptureHandler.sendEmptyMessage(R.id.restart_preview);
                }
            }
        }).execute();
    }

    private void showInvitationCodeNotExistAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both ways of closing restart the preview: the OK button goes through the click listener,
        // while back or a touch outside (enabled below) cancel the dialog and reach the cancel
        // listener.
        builder.setMessage(R.string.message_invitation_code_not_exist)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // restart preview
                        if (mCaptureHandler != null) {
                            mCaptureHandler.sendEmptyMessage(R.id.restart_preview);
                        }
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restart preview
                        if (mCaptureHandler != null) {
                            mCaptureHandler.sendEmptyMessage(R.id.restart_preview);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
