/*
 * Carries a coin photo from the camera or the gallery, through a crop step, to an oval PNG file
 * that it hands to the PhotoHelperListener. For the camera, addPath records the capture file
 * before imageTaken runs. A gallery pick arrives through imageSelected, which copies the image
 * into a new PNG file. Both paths call cropImage, whose result comes back through imageCropped; on
 * KitKat and older the camera path skips cropping. fullSizeImageFile and croppedImageFile keep the
 * temporary files between these callbacks, and cleanup deletes them on cancel, on error and after
 * the final image is built.
 */
package de.talrafen.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.theartofdev.edmodo.cropper.CropImage;

import de.talrafen.R;
import de.talrafen.listener.PhotoHelperListener;
import de.talrafen.listener.PhotoListener;
import de.talrafen.view.MainActivity;
import de.talrafen.view.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoHelper implements PhotoListener {

	private final MainActivity mainActivity;
	private File fullSizeImageFile;
	private File croppedImageFile;
	private int coinPhotoSize;
	private final PhotoHelperListener photoHelperListener;

	public PhotoHelper(MainActivity mainActivity, int coinPhotoSize, PhotoHelperListener photoHelperListener) {
		this.mainActivity = mainActivity;
		this.coinPhotoSize = coinPhotoSize;
		this.photoHelperListener = photoHelperListener;
	}

	/**
	 * Writes the bitmap as PNG; PNG is lossless, so the quality value 90 does not change the
	 * output.
	 */
	public static void writeBitmapToFile(Bitmap bitmap, File imageFile) throws IOException {
		FileOutputStream fos = new FileOutputStream(imageFile);
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
		fos.flush();
		fos.close();
		Log.i("Eurocoins", "Written image to file " + imageFile.getAbsolutePath());
	}

	@Override
	public void imageTaken(int resultCode) {
		// A cancelled capture, or no recorded file, removes the temporary files and nothing
		// reaches the listener.
		if (resultCode != Activity.RESULT_OK || fullSizeImageFile == null) {
			cleanup();
		} else {
			CoinHelper.addImageToAndroidGallery(mainActivity, fullSizeImageFile);
			// On KitKat and older there is no crop step: the full-size file serves as the cropped
			// file, and imageCropped is called directly with the OK code.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				croppedImageFile = fullSizeImageFile;
				imageCropped(resultCode);
			} else {
				cropImage(CoinHelper.getUriForFile(mainActivity, fullSizeImageFile));
			}
		}
	}

	private void cropImage(Uri uriToUse) {
		try {
			// Any earlier crop target is deleted first, so each crop writes into a newly created
			// PNG file with coinPhotoSize on both sides.
			if (croppedImageFile != null) {
				croppedImageFile.delete();
				croppedImageFile = null;
			}
			croppedImageFile = CoinHelper.createFile(mainActivity, false, ".png");
			Log.i("eurocoins", "Target for crop photo: " + croppedImageFile.getAbsolutePath());
			ViewUtil.showCameraCropIntent(mainActivity, uriToUse, croppedImageFile, coinPhotoSize, coinPhotoSize);
		} catch (Exception e) {
			e.printStackTrace();
			NoteManager.getInstance().addNotification(e.getLocalizedMessage());
			NoteManager.getInstance().showNotification(R.string.image_load_error);
			cleanup();
		}
	}

	@Override
	public void imageCropped(int resultCode) {
		if (croppedImageFile == null) {
			Log.i("eurocoins", "croppedImageFile is null");
		} else {
			Log.i("eurocoins", "cropped resultCode: " + resultCode);
			Log.i("eurocoins", "croppedImageFile: " + croppedImageFile.getAbsolutePath());
			Log.i("eurocoins", "croppedImageFile exists: " + (croppedImageFile.exists()));
		}
		if (resultCode != Activity.RESULT_OK) {
			Log.i("eurocoins", "Photo cropped resultCode: " + resultCode);
			cleanup();
		} else {
			File circledCroppedImageFile;
			// The bitmap is loaded before cleanup deletes the crop file; the same path is then
			// reused for the oval image, so that image is the file left behind.
			Bitmap croppedBitmap = CoinHelper.loadBitmap(croppedImageFile);
			circledCroppedImageFile = new File(croppedImageFile.getAbsolutePath());
			cleanup();
			try {
				Bitmap ovalBitmap = CropImage.toOvalBitmap(croppedBitmap);
				if (ovalBitmap == null) {
					throw new Exception("Internal error");
				}
				writeBitmapToFile(ovalBitmap, circledCroppedImageFile);
				Log.i("eurocoins", "circledCroppedImageFile: " + circledCroppedImageFile.getAbsolutePath());
				Log.i("eurocoins", "circledCroppedImageFile exists: " + (circledCroppedImageFile.exists()));
			} catch (Exception e) {
				e.printStackTrace();
				NoteManager.getInstance().addNotification(e.getLocalizedMessage());
				NoteManager.getInstance().showNotification(R.string.image_load_error);
			}
			photoHelperListener.setImage(circledCroppedImageFile);
		}
	}

	@Override
	public void imageSelected(int resultCode, Uri imageUri) {
		if (imageUri == null || resultCode != Activity.RESULT_OK) {
			Log.w("eurocoins", "Take photo resultCode: " + resultCode);
			cleanup();
		} else {
			try {
				// The picked image is decoded and rewritten into an app-created PNG, so the crop
				// works on a file whose URI comes from CoinHelper.getUriForFile rather than on the
				// gallery URI.
				InputStream is = mainActivity.getContentResolver().openInputStream(imageUri);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if (fullSizeImageFile != null) {
					fullSizeImageFile.delete();
					fullSizeImageFile = null;
				}
				fullSizeImageFile = CoinHelper.createFile(mainActivity, false, ".png");
				writeBitmapToFile(bitmap, fullSizeImageFile);
				// do crop of the image from gallery
				cropImage(CoinHelper.getUriForFile(mainActivity, fullSizeImageFile));
			} catch (IOException e) {
				e.printStackTrace();
				NoteManager.getInstance().addNotification(e.getLocalizedMessage());
				NoteManager.getInstance().showNotification(R.string.image_load_error);
				cleanup();
			}
		}
	}

	@Override
	public void addPath(File imageFile) {
		// A previous capture file is removed from disk and from the media store before the new one
		// is recorded.
		if (fullSizeImageFile != null) {
			deleteGalleryFile(fullSizeImageFile);
			Log.i("Eurocoins", "delete " + fullSizeImageFile.getAbsolutePath());
			fullSizeImageFile.delete();
		}
		fullSizeImageFile = imageFile;
		fullSizeImageFile.mkdirs();
	}

	/**
	 * croppedImageFile is deleted but its reference is kept; cropImage deletes and replaces it at
	 * the next crop.
	 */
	public void cleanup() {
		if (fullSizeImageFile != null) {
			deleteGalleryFile(fullSizeImageFile);
			fullSizeImageFile = null;
		}
		if (croppedImageFile != null) {
			Log.i("Eurocoins", "delete " + croppedImageFile.getAbsolutePath());
			croppedImageFile.delete();
		}
	}

	private void deleteGalleryFile(File file) {
		file.delete();
		// On KitKat and newer the media store row with this file path is deleted. Older versions
		// instead broadcast a scan of the path so the gallery drops the missing file, and any
		// failure there is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mainActivity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
		} else {
			try {
				mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + file.getAbsolutePath())));
			} catch (Exception ignore) {}
		}
	}

}
