// Stand-in for the image-cropper library (not served by any registry here), written from the
// app's calls: the request/error codes, getActivityResult, ActivityResult and toOvalBitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

public class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
	static final String EXTRA_RESULT_URI = "CROP_IMAGE_RESULT_URI";
	static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_RESULT_ERROR";

	/**
	 * Reads the answer of CropImageActivity; null when there is no data (a cancelled crop).
	 */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null) {
			return null;
		}
		return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI), (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
	}

	/**
	 * Keeps only the oval inscribed in the bitmap; outside it the result is transparent.
	 */
	public static Bitmap toOvalBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		canvas.drawOval(new RectF(0, 0, width, height), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();
		return output;
	}

	/**
	 * Carries only the result URI and the error, unlike the library's ActivityResult, which also
	 * gives the original image, the crop points and rectangle, the rotation, the sample size and
	 * isSuccessful.
	 */
	public static class ActivityResult {
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}
	}
}
