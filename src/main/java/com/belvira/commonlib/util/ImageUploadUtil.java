/*
 * Lets the user pick an image with the camera or from the gallery, then resizes, rotates, crops,
 * writes or uploads it. The pick and crop methods start activities with fixed request codes. The
 * host activity must pass its results to onActivityResult, which maps each code to an
 * ImagePrepareCallback call. Camera and crop output go to two fixed temp files, resolved through
 * one FileCache that is created on first use and shared. Scaled images are saved as new
 * timestamped JPEG files. uploadImageFile posts a file as multipart on an AsyncTask behind a
 * loading dialog and reports the returned URL, an error or a cancel to a FinishCallback on the
 * main thread.
 */
package com.belvira.commonlib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.belvira.commonlib.advancedui.DialogShowable;
import com.belvira.phonestack.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageUploadUtil {
	static final String TAG = ImageUploadUtil.class.getName();
	/**
	 * onActivityResult claims only these three codes and returns false for any other, so the host
	 * can still use its own codes.
	 */
	public static final int REQUEST_PICK_FROM_CAMERA = 10000;
	public static final int REQUEST_PICK_FROM_ALBUM = 10001;
	public static final int REQUEST_CROP_FROM_CAMERA = 10002;
	
	/**
	 * Names are fixed, so each capture overwrites TEMP1 and each crop overwrites TEMP2.
	 */
	private static final String TEMP1_FILENAME = ImageUploadUtil.class.getSimpleName() + "_TEMP1";
	private static final String TEMP2_FILENAME = ImageUploadUtil.class.getSimpleName() + "_TEMP2";
	
	/**
	 * Set by getFile from the first Context it receives; later calls reuse it whatever context
	 * they pass.
	 */
	private static FileCache sFileCache = null;
	
	private ImageUploadUtil() {
	}

	/**
	 * Menu item 0 starts the camera and item 1 the gallery; any other index does nothing.
	 */
	public static void showPickImageMenu(final Activity activity, String header) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setItems(R.array.image_upload_util_array_pick_image_menu, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							pickFromCamera(activity);
							break;
						case 1:
							pickFromAlbum(activity);
							break;
						}
					}
				}).setCancelable(true);
		
		if (header != null) {
			builder.setTitle(header);
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	public static void pickFromCamera(Activity activity) {
		// The camera writes the full image to TEMP1 and returns no data, so onActivityResult
		// builds the same URI again to find it.
		Uri uri = Uri.fromFile(getFile(activity, TEMP1_FILENAME));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		activity.startActivityForResult(intent, REQUEST_PICK_FROM_CAMERA);
	}
	
	public static void pickFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		activity.startActivityForResult(intent, REQUEST_PICK_FROM_ALBUM);
	}
	
	/**
	 * A cancelled pick still returns true but calls no callback; data must be non-null for a
	 * successful album result, since its URI is read directly.
	 */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data, ImagePrepareCallback callback) {
		boolean isHanled = true;
		
		if (requestCode == REQUEST_PICK_FROM_ALBUM) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				if (callback != null) {
					callback.onPickImage(uri);
				}
			}
		} else if (requestCode == REQUEST_PICK_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = Uri.fromFile(getFile(activity, TEMP1_FILENAME));
				if (callback != null) {
					callback.onPickImage(uri);
				}
			}
		} else if (requestCode == REQUEST_CROP_FROM_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				String path = getFile(activity, TEMP2_FILENAME).getAbsolutePath();
				if (callback != null) {
					callback.onCropImage(path);
				}
			}
		} else {
			isHanled = false;
		}
		return isHanled;
	}
	
	/**
	 * aspectX and aspectY are only set when positive, so a size of 0 leaves that side free; the
	 * result lands in TEMP2 and reaches onCropImage.
	 */
	public static void cropFromCamera(Activity activity, final Uri uri, int cropW, int cropH) {
		LogUtil.i(TAG, "cropFromCamera(): inputUri=" + uri);
		Uri out = Uri.fromFile(getFile(activity, TEMP2_FILENAME));
		
		final Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		if (cropW > 0) {
			cropIntent.putExtra("aspectX", cropW);
		}
		if (cropH > 0) {
			cropIntent.putExtra("aspectY", cropH);
		}
		cropIntent.putExtra("scale", false);
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		
		activity.startActivityForResult(cropIntent, REQUEST_CROP_FROM_CAMERA);
	}
	
	/**
	 * 이미지 비율 축소
	 * 
	 * @param max
	 *            최대크기
	 * @param fromPath
	 *            원본이미지 경로
	 * @param allowEnlarge
	 *            확대 허용여부
	 */
	public static String getScaledImagePath(Context context, String fromPath, int max, boolean allowEnlarge, boolean isSquare) {
		Bitmap src = null;
		Bitmap dst = null;
		
		// On OutOfMemoryError the decode is retried with inSampleSize 1, 2, 4, then 8. If all four
		// fail, or the file does not decode, dst stays null and null is returned.
		int divisor = 1;
		for (int i = 0; i < 4; i++) {
			try {
				LogUtil.i(TAG, "imagePath=" + fromPath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = divisor;
				src = BitmapFactory.decodeFile(fromPath, options);
				// A missing or non-image file decodes to null, so dst stays null.
				if (src == null) {
					break;
				}
				int srcWidth = src.getWidth();
				int srcHeight = src.getHeight();
				LogUtil.d(TAG, "sourceBitmap width=" + srcWidth + ", height=" + srcHeight);
				// Trace with max 1000 and no square: 3000x2000 becomes 1000x666, since integer
				// division truncates, and 500x250 with allowEnlarge becomes 1000x500. isSquare
				// forces 1000x1000 whatever the shape. When both sides already fit and neither
				// flag is set, src is used as is.
				if (allowEnlarge || isSquare || srcWidth > max || srcHeight > max) {
					int tmpW = max;
					int tmpH = max;

					if (srcWidth > srcHeight) {
						if (isSquare) {
							tmpW = max;
							tmpH = max;
						} else {
							tmpW = max;
							tmpH = (srcHeight * max) / srcWidth;
						}
					} else {
						if (isSquare) {
							tmpW = max;
							tmpH = max;
						} else {
							tmpW = (srcWidth * max) / srcHeight;
							tmpH = max;
						}
					}

					dst = Bitmap.createScaledBitmap(src, tmpW, tmpH, true);
					
					// src is only recycled once the scaled copy exists; in the else branch dst is
					// src and must stay alive.
					src.recycle();
					src = null;
					
					LogUtil.i(TAG, "scaledBitmap width=" + dst.getWidth() + ", height=" + dst.getHeight());
				} else {
					dst = src;
				}
				break;
			} catch (OutOfMemoryError e) {
				if (src != null) {
					src.recycle();
					src = null;
				}
				if (dst != null) {
					dst.recycle();
					dst = null;
				}
				
				LogUtil.e(TAG, e);
				divisor *= 2;
				LogUtil.w(TAG, "retry to scale bitmap for 1/" + divisor + " sample size");
				continue;
			}
		}
		
		if (dst == null) {
			LogUtil.e(TAG, "failed to scale bitmap");
			return null;
		}
		
		// A new timestamped name per call means no earlier output is overwritten; the file is not
		// removed here, but deleteImageFile can remove it.
		File file = getFile(context, ImageUploadUtil.class.getSimpleName() + "_" + System.currentTimeMillis());
		boolean isWritten = writeBitmapToFile(dst, file);
		// dst is recycled whether or not the write worked; a failed write makes the method return
		// null.
		dst.recycle();
		return isWritten? file.getAbsolutePath() : null;
	}
	
	/**
	 * Turns the bitmap by 90 or -90 degrees and saves it over imagePath as JPEG. The passed bitmap
	 * is not recycled here. If the write fails, the rotated copy is recycled and null is returned.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, String imagePath, boolean isNegativeAngle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(isNegativeAngle?   -90 : 90);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (bitmap == null) {
			 return null;
		}
		
		if(!writeBitmapToFile(bitmap, new File(imagePath))) {
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Always returns true at once; the real outcome arrives later through callback as onSuccess
	 * with the URL, onError, or onCancel.
	 */
	public static boolean uploadImageFile(final Context context, final String reqUrl,
			final String targetFilePath, final String filename, final FinishCallback<String> callback) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private Dialog mLoadingDialog;
			
			// Cancelling the loading dialog cancels the task with interruption, so onCancelled
			// runs instead of onPostExecute.
			private OnCancelListener mOnCancelListener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			};
			
			@Override
			protected void onPreExecute() {
				// A DialogShowable context shows its own dialog; otherwise it is kept in
				// mLoadingDialog so it can be dismissed later.
				if (context instanceof DialogShowable) {
					((DialogShowable) context).showLoadingDialog(mOnCancelListener);
				} else {
					mLoadingDialog = DialogUtil.showLoadingDialog(context);
					mLoadingDialog.setOnCancelListener(mOnCancelListener);
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				InputStream inputStream = null;
				DataOutputStream outputStream = null;
				HttpURLConnection urlConnection = null;
				try {
					LogUtil.d(TAG, "REQ_URL=" + reqUrl);
					FileInputStream uploadFileReader = new FileInputStream(targetFilePath);
					inputStream = uploadFileReader;
					URL connectUrl = new URL(reqUrl);

					// open connection
					urlConnection = (HttpURLConnection) connectUrl.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Connection", "Keep-Alive");
					// The boundary "*****" must match the separator and closing lines written
					// below.
					urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

					// write data
					outputStream = new DataOutputStream(urlConnection.getOutputStream());
					outputStream.writeBytes("--*****\r\n");
					// The form field is named pto_path and the filename argument is inserted as
					// given.
					outputStream.writeBytes("Content-Disposition: form-data; name=\"pto_path\";filename=\"" + filename + "\"" + "\r\n");
					outputStream.writeBytes("\r\n");

					// Chunk size is min(available(), 1024); the loop ends when read returns 0 or
					// less, which also happens once available() reports 0 and the request size
					// drops to 0.
					int bytesAvailable = uploadFileReader.available();
					int maxBufferSize = 1024;
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer = new byte[bufferSize];

					// read image
					int bytesRead = uploadFileReader.read(buffer, 0, bufferSize);

					while (bytesRead > 0) {
						outputStream.write(buffer, 0, bufferSize);
						bytesAvailable = uploadFileReader.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = uploadFileReader.read(buffer, 0, bufferSize);
					}

					outputStream.writeBytes("\r\n");
					outputStream.writeBytes("--*****--\r\n");
					uploadFileReader.close();
					outputStream.flush();
					
					// 응답 처리
					{
						BufferedReader in = null;
						try {
							in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							char[] b = new char[1024];
							int length = 0;
							StringBuilder sb = new StringBuilder();
							while ((length = in.read(b)) >= 0) {
								sb.append(b, 0, length);
							}

							String resultData = sb.toString();
							LogUtil.i(TAG, "RES_DATA=" + resultData);

							JSONObject jObject = new JSONObject(resultData);
							String resultCode = jObject.getString("resultCode"); // resultCode
							String resultMessage = jObject.getString("resultMsg"); // resultMessage

							// Only a code starting with "1" gives a result, the pto_path of the
							// first resultData entry; every other prefix is just logged and falls
							// through to return null.
							if (resultCode.startsWith("9")) {
								LogUtil.e(this, "resultCode=" + resultCode);
								LogUtil.e(this, "resultMessage=" + resultMessage);
							} else if (resultCode.startsWith("0")) {
								LogUtil.e(this, "resultCode=" + resultCode);
								LogUtil.e(this, "resultMessage=" + resultMessage);
							} else if (resultCode.startsWith("3")) {
								LogUtil.i(this, "resultCode=" + resultCode);
								LogUtil.i(this, "resultMessage=" + resultMessage);
							} else if (resultCode.startsWith("1")) {
								JSONArray jArray = jObject.getJSONArray("resultData");

								// 이미지가 업로드 된 URL이다.
								JSONObject object = jArray.getJSONObject(0);
								String imageUrl = object.getString("pto_path");
								return imageUrl;
							} else {
								LogUtil.i(this, "resultCode=" + resultCode);
								LogUtil.i(this, "resultMessage=" + resultMessage);
							}
						} finally {
							if (in != null) {
								in.close();
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				} finally {
					// Also runs after the successful return, so the connection and both streams
					// are closed on every path.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {}
					}
					
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {}
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(final String result) {
				if (callback != null) {
					if (result != null) {
						callback.onSuccess(result);
					} else {
						// A null result cannot tell network faults from a rejected upload; both
						// use TYPE_SYSTEM_OR_NETWORK_ERROR.
						callback.onError(new FinishCallback.ErrorReason(FinishCallback.ErrorReason.TYPE_SYSTEM_OR_NETWORK_ERROR, null));
					}
				}				
				if (context instanceof DialogShowable) {
					((DialogShowable) context).dismissLoadingDialog(mOnCancelListener);
				} else {
					try {
						// Errors from dismissing are logged rather than thrown, so the callback
						// that already ran is not disturbed.
						mLoadingDialog.dismiss();
					} catch (Exception e) {
						LogUtil.e(this, e);
					} 
				}
			}

			@Override
			protected void onCancelled() {
				if (callback != null) {
					callback.onCancel();	
				}			
				if (context instanceof DialogShowable) {
					((DialogShowable) context).dismissLoadingDialog(mOnCancelListener);
				} else {
					try {
						mLoadingDialog.dismiss();
					} catch (Exception e) {
						LogUtil.e(this, e);
					} 
				}
			}
			
		};
		
		task.execute();
		
		return true;
	}
	
	/**
	 * Does nothing when the file is missing; the result of delete is ignored.
	 */
	public static void deleteImageFile(String imagePath) {
		File file = new File(imagePath);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Saves as JPEG at quality 80 and returns what compress reports; if the file cannot be opened,
	 * the IOException is logged and false is returned.
	 */
	private static boolean writeBitmapToFile(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			LogUtil.e(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return false;
	}
	
	/**
	 * onPickImage gets the gallery URI or the camera's TEMP1 URI; onCropImage gets the absolute
	 * path of TEMP2.
	 */
	public static interface ImagePrepareCallback {
		public abstract void onPickImage(Uri uri);
		public abstract void onCropImage(String path);
	}
	
	private static File getFile(Context context, String filename) {
		if (sFileCache == null) {
			sFileCache = new FileCache(context);
		}
		File file = sFileCache.getFileByFilename(filename);
		return file;
	}
}
