// Stand-in for the image-cropper library's crop screen, written from the app's calls: no UI, it
// takes the centred square of the source image, scales it to the asked size, writes a PNG to the
// output file and answers at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
	public static final String EXTRA_OUTPUT = "CROP_IMAGE_OUTPUT";
	public static final String EXTRA_WIDTH = "CROP_IMAGE_WIDTH";
	public static final String EXTRA_HEIGHT = "CROP_IMAGE_HEIGHT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra(EXTRA_OUTPUT);
		Intent data = new Intent();
		data.putExtra(CropImage.EXTRA_RESULT_URI, output);
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			Bitmap source = BitmapFactory.decodeStream(in);
			in.close();
			if (source == null) {
				throw new IOException("Cannot decode image " + intent.getData());
			}
			int side = Math.min(source.getWidth(), source.getHeight());
			Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
			Bitmap scaled = Bitmap.createScaledBitmap(square, intent.getIntExtra(EXTRA_WIDTH, side), intent.getIntExtra(EXTRA_HEIGHT, side), true);
			// Writes to the URI's path as a plain file, so only file URIs work here; the library
			// writes through the content resolver, which also takes content URIs.
			FileOutputStream out = new FileOutputStream(output.getPath());
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			setResult(RESULT_OK, data);
		} catch (Exception e) {
			data.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
			setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
		}
		finish();
	}
}
