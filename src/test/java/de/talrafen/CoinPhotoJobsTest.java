/*
 * Drives the app's coin-photo paths under Robolectric with native graphics. Each test opens the
 * coin dialog or the custom-coin creator and answers the camera or gallery request by hand. It
 * then runs the crop activity on the intent MainActivity started and hands its result back. Every
 * source picture is the same 400 by 200 striped bitmap, so each stored or shown result can be
 * checked against one expected green 300 square with an oval mask. Saving finishes in the
 * background, so waitFor keeps idling until the entry holds its file, and the collection file on
 * disk is then read back.
 */
package de.talrafen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import de.talrafen.model.Coin;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.CoinHelper;
import de.talrafen.view.CoinSetView;
import de.talrafen.view.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coin photos (jobs 4, 5, 9): the camera and the gallery are played by the test as the host would,
 * the crop runs in the crop activity, and the result goes back through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoinPhotoJobsTest {
	/**
	 * Recreated in setUp for every test, so no dialog or entry state carries over between tests.
	 */
	private MainActivity activity;
	private User user;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the folders of the first test that used it; every test has its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The permissions are granted after start-up, so the photo buttons below go straight to
		// their intents rather than stopping at a permission request.
		activity = AppTestSupport.startApp();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.setModeLocked(false);
		user = activity.getCurrentUser();
		// The host's media store: it holds no rows for the app's own photo files.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String s, String[] a) { return 0; }
			@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	@Test
	public void cameraPhotoIsCroppedToAnOvalShownAndKeptWithTheCoin() throws Exception {
		// The host reports mounted storage with a state string of its own.
		ShadowEnvironment.setExternalStorageState(new String(Environment.MEDIA_MOUNTED));
		Coin coin = activity.getCurrentCountry().getCoinSets(2010).get(0).getCoins()[7];
		user.addCoin(coin, new UserCoinData(coin.getCountry(), 1));
		final UserCoinData data = user.getOrCreateUserCoinDatas(coin).get(0);
		activity.getDialogHelper().showDlgUserCoinData(coin, true, null, 0, null);
		AlertDialog dialog = AppTestSupport.latestAlert();
		// The empty step lets the upload finish with the dialog still on this coin.
		photograph(dialog, () -> { });

		// waitFor returns as soon as the entry's file is non-null, that is, once the background
		// save has attached it.
		File photo = waitFor(data::getCoinImageFile);
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		assertOvalOfMiddleStripe(BitmapFactory.decodeFile(photo.getPath()));
		assertOvalOfMiddleStripe(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.coin_image)).getDrawable()).getBitmap());
		// The semicolons on both sides make the name match only as a whole field of the saved
		// line, not as part of a longer name.
		assertTrue(savedCollection().contains(";" + photo.getName() + ";"));
	}

	@Test
	public void photoStaysWithItsEntryWhenTheDialogMovesOnDuringTheUpload() throws Exception {
		Coin coin = activity.getCurrentCountry().getCoinSets(2010).get(0).getCoins()[5];
		user.addCoin(coin, new UserCoinData(coin.getCountry(), 1));
		// Two separate entries for one coin: the photo is started from entry 0 while the dialog
		// then moves on.
		user.addCoin(coin, new UserCoinData(coin.getCountry(), 1));
		final UserCoinData first = user.getOrCreateUserCoinDatas(coin).get(0);
		activity.getDialogHelper().showDlgUserCoinData(coin, true, null, 0, null);
		AlertDialog dialog = AppTestSupport.latestAlert();
		// Clicking next coin before the looper is idled changes what the dialog shows while the
		// upload is still pending.
		photograph(dialog, () -> dialog.findViewById(R.id.btn_next_coin).performClick());

		File photo = waitFor(first::getCoinImageFile);
		// Entry 1 must stay without a photo, so the finished upload went to the entry it was
		// started for, not to the one now shown.
		assertNull(user.getOrCreateUserCoinDatas(coin).get(1).getCoinImageFile());
		assertTrue(savedCollection().contains(";" + photo.getName() + ";"));
	}

	@Test
	public void deletedPhotoIsDetachedFromTheCoin() throws Exception {
		Coin coin = activity.getCurrentCountry().getCoinSets(2010).get(0).getCoins()[6];
		user.addCoin(coin, new UserCoinData(coin.getCountry(), 1));
		final UserCoinData data = user.getOrCreateUserCoinDatas(coin).get(0);
		// The file is created by the app's own helper, so it lies where the app keeps its photos,
		// and the delete path sees it as its own.
		File photo = CoinHelper.createFile(activity, false, ".png");
		try (OutputStream out = new FileOutputStream(photo)) {
			stripes().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		data.setCoinImageFile(photo);
		activity.getDialogHelper().showDlgUserCoinData(coin, true, null, 0, null);
		AlertDialog dialog = AppTestSupport.latestAlert();
		View delete = dialog.findViewById(R.id.btn_delete_photo);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting asks for confirmation first, and the second alert is that question.
		AppTestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// waitFor stops on any non-null value, so the condition is inverted: true once the file is
		// gone, null while it is still attached.
		waitFor(() -> data.getCoinImageFile() == null ? true : null);
		assertEquals(View.GONE, delete.getVisibility());
		// The coin itself must stay in the saved collection; only the photo name disappears.
		assertTrue(savedCollection().contains(coin.getSerString()));
		assertFalse(savedCollection().contains(photo.getName()));
	}

	@Test
	public void customCoinWithGalleryPhotoShowsInItsCountrysColumn() throws Exception {
		// The picture sits in the cache dir so that FileProvider can hand out a content URI for
		// it, as a gallery app would.
		File picked = new File(activity.getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(picked)) {
			stripes().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Slot 10 of the common coin set opens the creator for a custom coin rather than an
		// existing one.
		activity.findViewById(R.id.common_coin_set).findViewById(CoinSetView.imageViewIds[10]).performClick();
		AlertDialog creator = AppTestSupport.latestAlert();
		creator.findViewById(R.id.btn_add_photo_gallery).performClick();
		AppTestSupport.idle();
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.MY_REQUEST_PIC_GALLERY_PICTURE, gallery.requestCode);
		Uri pickedUri = FileProvider.getUriForFile(activity, "de.talrafen.provider", picked);
		// Gallery replies carry the picked picture as the intent's data URI, unlike the camera,
		// which writes to its output extra.
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
		crop();
		assertOvalOfMiddleStripe(((BitmapDrawable) ((ImageView) creator.findViewById(R.id.custom_coin_image)).getDrawable()).getBitmap());

		((EditText) creator.findViewById(R.id.custom_name)).setText("Own coin");
		creator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();

		Coin own = null;
		// Only the first set of the current year is searched, which is where a new custom coin is
		// expected to land. Null slots in the coin array are skipped.
		for (Coin c : activity.getCurrentCountry().getCoinSets(CalendarHelper.getCurrentYear()).get(0).getCoins()) {
			if (c != null && "Own coin".equals(c.getCoinTitle())) {
				own = c;
			}
		}
		assertNotNull(own);
		assertOvalOfMiddleStripe(BitmapFactory.decodeFile(own.getCoinImageFile().getPath()));
		// The text must start with the title followed by a line break, so only a label whose first
		// line is the title matches.
		assertNotNull(findText(activity.findViewById(R.id.hscrollview), "Own coin\n"));
	}

	/** Job 4 from the coin dialog: the camera's picture, then the crop; the step runs before the upload can end. */
	private void photograph(AlertDialog dialog, Runnable beforeUploadEnds) throws Exception {
		dialog.findViewById(R.id.btn_add_photo).performClick();
		AppTestSupport.idle();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent carries the target URI in EXTRA_OUTPUT, and the picture is written
		// there just as a camera app would.
		try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			stripes().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera result has no data intent, because the picture already lies at the output
		// URI.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(beforeUploadEnds);
	}

	/** Plays the crop activity on the intent MainActivity started and hands its answer back. */
	private void crop() {
		crop(() -> { });
	}

	private void crop(Runnable beforeUploadEnds) {
		// Idling first lets MainActivity start the crop intent after the previous result. Without
		// it there is no next started activity.
		AppTestSupport.idle();
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
		// The crop activity must finish inside create with RESULT_OK. Its result intent is what
		// MainActivity receives next.
		assertTrue(cropper.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The step runs after the crop result is delivered but before the looper is idled again,
		// so it happens while the upload is still under way.
		beforeUploadEnds.run();
		AppTestSupport.idle();
	}

	/** 400 x 200: red, green and blue bands of 100, 200 and 100 px; the centred square is green. */
	private static Bitmap stripes() {
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// Boundaries 0, 100, 300 and 400 give red, green and blue bands 100, 200 and 100 px wide.
		// The centred 200 by 200 square, x 100 to 300, is all green.
		int[] edges = { 0, 100, 300, 400 };
		for (int i = 0; i < 3; i++) {
			paint.setColor(colors[i]);
			canvas.drawRect(edges[i], 0, edges[i + 1], 200, paint);
		}
		return bitmap;
	}

	/** The photo size (300) square, transparent in the corners, green up to the oval's edges. */
	private static void assertOvalOfMiddleStripe(Bitmap bitmap) {
		assertEquals(300, bitmap.getWidth());
		assertEquals(300, bitmap.getHeight());
		// Pixel (2, 2) lies outside the ellipse inscribed in the 300 square, so it must be fully
		// transparent.
		assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
		assertEquals(Color.GREEN, bitmap.getPixel(150, 150));
		// At y = 150 the ellipse reaches almost to x = 0 and x = 300, so x = 4 and x = 295 are
		// just inside it and green.
		assertEquals(Color.GREEN, bitmap.getPixel(4, 150));
		assertEquals(Color.GREEN, bitmap.getPixel(295, 150));
	}

	private String savedCollection() throws Exception {
		File file = new File(activity.getFilesDir(), "euro_coin_list_" + user.getName() + ".txt");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Lets the main looper and the app's background requests run until the value is there. */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		// 500 rounds with 20 ms sleeps give about ten seconds of waiting plus the idling before
		// AssertionError.
		for (int i = 0; i < 500; i++) {
			AppTestSupport.idle();
			T result = value.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static TextView findText(View view, String prefix) {
		// The search is depth-first and returns the first TextView in child order whose text
		// starts with the prefix, or null.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
