/*
 * Static helpers for MainActivity. They switch the locale of a context's resources and start the
 * camera, gallery and crop screens, whose results come back to MainActivity under its request
 * codes. They also make a view blink briefly.
 */
package de.talrafen.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.talrafen.R;
import de.talrafen.listener.PhotoListener;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.NoteManager;

import java.io.File;
import java.util.Locale;

/**
 * Language, camera, gallery and crop intents, and the blink of a coin.
 */
public class ViewUtil {

	/**
	 * Sets both the JVM default locale and the locale of the given context's resources, updating a
	 * copy of the configuration instead of the current one.
	 */
	public static void setLanguage(Context context, String languageCode) {
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * The photo file is created first and handed to the listener; the camera writes into it
	 * through the FileProvider uri.
	 */
	public static void showCameraIntent(MainActivity activity, PhotoListener photoListener) {
		// Any failure, from creating the file to starting the camera, is logged and shown as
		// image_load_error; if only the start fails, the file has already been handed to the
		// listener.
		try {
			File file = CoinHelper.createFile(activity, false, ".jpg");
			photoListener.addPath(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CoinHelper.getUriForFile(activity, file));
			// The camera app needs write access to the uri to store the picture in the file.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(intent, MainActivity.MY_REQUEST_CAMERA);
		} catch (Exception e) {
			Log.e("Eurocoins", "Camera not started", e);
			NoteManager.getInstance().showNotification(R.string.image_load_error);
		}
	}

	public static void showGalleryIntent(MainActivity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, MainActivity.MY_REQUEST_PIC_GALLERY_PICTURE);
	}

	/**
	 * The crop activity writes a width x height image to exactly the output file.
	 */
	public static void showCameraCropIntent(MainActivity activity, Uri source, File output, int width, int height) {
		Intent intent = new Intent(activity, CropImageActivity.class);
		intent.setData(source);
		// A plain file uri, unlike the FileProvider uri given to the camera, since
		// CropImageActivity is started by its class in this app.
		intent.putExtra(CropImageActivity.EXTRA_OUTPUT, Uri.fromFile(output));
		intent.putExtra(CropImageActivity.EXTRA_WIDTH, width);
		intent.putExtra(CropImageActivity.EXTRA_HEIGHT, height);
		activity.startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Fades the view out and in three times; it ends fully visible.
	 */
	public static void blinkView(View view) {
		// Alpha goes from 1 to 0.2 in 150 ms; five repeats in REVERSE mode make six passes, 900 ms
		// in all, alternating down and up, so the last pass ends at 1.
		Animation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(150);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(5);
		view.startAnimation(animation);
	}
}
