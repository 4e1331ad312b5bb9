/*
 * Main screen of the coin-collection app. It holds the current collection (User), the country on
 * display and the edit lock, and draws that country's coin sets as horizontally scrolled columns,
 * built one year at a time. Lifecycle order matters: onStart creates the BackupManager, then
 * onResume checks the dsgvo flag and calls processOnResume, which starts the periodic cloud timer
 * and runs load(). load() reads the "global" shared preferences, picks a collection and calls
 * switchToUser, which leads through buildScreen, buildNextYear and buildScreenYear to
 * buildScreenFinish. Coin changes come back through collectionChanged and updateStatistics,
 * editing is gated by setModeLocked, and save() writes global and per-user preferences only once
 * the dsgvo flag is set.
 */
package de.talrafen.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;

import de.talrafen.R;
import de.talrafen.listener.BuildScreenListener;
import de.talrafen.listener.ClickListener;
import de.talrafen.listener.CoinListener;
import de.talrafen.listener.MyAdd2EuroClickListener;
import de.talrafen.listener.MyClickListener;
import de.talrafen.listener.PhotoListener;
import de.talrafen.listener.SelectTextListener;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.CoinSetMintGroup;
import de.talrafen.model.CoinSetViewHolderData;
import de.talrafen.model.CollectedCoin;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.CollectingPreferencesGlobal;
import de.talrafen.model.CompareUser;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.HistoryItem;
import de.talrafen.model.MultiUser;
import de.talrafen.model.SharedCollectionsDiff;
import de.talrafen.model.StatisticCoinData;
import de.talrafen.model.UIMintGroupSetting;
import de.talrafen.model.UISettings;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinDatas;
import de.talrafen.util.AndroidHelper;
import de.talrafen.util.BackupManager;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.CloudSynchronizer;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.DialogHelper;
import de.talrafen.util.HttpHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.PdfHelper;
import de.talrafen.util.StatisticHelper;
import de.talrafen.util.TradingHelper;
import de.talrafen.util.UserHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements CoinListener {

	/**
	 * Same key string as KEY_GLOBAL_DSGVO_1. save() and checkDsgvo() read this flag, and nothing
	 * is persisted until it is true.
	 */
	public final static String dsgvoPrefKey = "dsgvo_1";

	public static final String KEY_GLOBAL_DSGVO_AGREED_DATE = "dsgvo_agreed_date";
	public static final String KEY_GLOBAL_DSGVO_AGREED_STORED = "dsgvo_agreed_stored";
	/**
	 * Session id and expiry are written by save() and read back in load(), which hands them to
	 * BackupManager.updateSessionId.
	 */
	private static final String KEY_GLOBAL_SESSION_EXPIRE = "session_expire";
	private static final String KEY_GLOBAL_SESSION_ID = "session_id";
	private static final String KEY_GLOBAL_CURRENT_USER = "username";
	private static final String KEY_GLOBAL_CURRENT_COUNTRY = "countrycode";
	private static final String KEY_GLOBAL_EU_VIEW_AS_YEAR_VIEW = "eu_view_as_year_view";
	private static final String KEY_GLOBAL_LAST_SHOWN_VERSION_INFO = "last_shown_version_info";
	private static final String KEY_GLOBAL_UUID = "uuid";
	public static final String KEY_GLOBAL_EMAIL = "pref_email";
	public static final String KEY_GLOBAL_EMAIL_CONFIRMED = "pref_email_confirmed";
	public static final String KEY_GLOBAL_DSGVO_1 = "dsgvo_1";

	/**
	 * Request codes that come back through onActivityResult. Their values overlap with the
	 * permission codes below, but those arrive through onRequestPermissionsResult, so the two
	 * never collide.
	 */
	public static final int MY_REQUEST_CAMERA = 1;
	public static final int MY_REQUEST_CAMERA_CROP = 2;
	public static final int MY_REQUEST_PIC_GALLERY_PICTURE = 3;

	/**
	 * Workflow codes kept in nextWorkflow while a permission request is pending; continueWorkflow
	 * dispatches on them and then resets the field to 0.
	 */
	public static final int WORKFLOW_IMPORT = 1;
	public static final int WORKFLOW_EXPORT = 2;
	public static final int WORKFLOW_CREATE_PDF = 3;
	public static final int WORKFLOW_TAKE_PHOTO = 4;
	public static final int WORKFLOW_SELECT_IMAGE = 5;
	/**
	 * Permission request codes passed to ActivityCompat.requestPermissions; isMyPermissionRequest
	 * recognises only these two.
	 */
	public static final int MY_PERMISSIONS_REQUEST_SD = 1;
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	public static final String KEY_PREF_SHOW_STATISTICS = "pref_show_statistics";
	public static final String KEY_PREF_TEXT_SIZE_1 = "pref_text_size_1";
	public static final String KEY_PREF_TEXT_SIZE_2 = "pref_text_size_2";
	public static final String KEY_PREF_TEXT_SIZE_3 = "pref_text_size_3";
	public static final String KEY_PREF_SIZE = "pref_size";
	public static final String KEY_PREF_SHOW_ONLY_MISSING_COINS = "pref_show_only_missing_coins";
	public static final String KEY_PREF_LANGUAGE = "pref_language";
	public static final String KEY_PREF_HIDE_NOT_EXISTING_COINS = "pref_hide_not_existing_coins";

	public static final String KEY_PREF_COLLECT_COMMEMORATIVE_COINS = "pref_collect_commemorative_coins";
	public static final String KEY_PREF_COLLECT_GERMAN_MINTS = "pref_collect_german_mints";
	public static final String KEY_PREF_COLLECT_GREENCE_2002_FOREIGN_MINTS = "pref_collect_greece_2002_foreign_mints";
	public static final String KEY_PREF_COLLECT_SERIES = "pref_collect_series";
	public static final String KEY_PREF_COLLECT_YEARS = "pref_collect_years";
	public static final String KEY_PREF_COLLECT_OTHER_SPECIAL_COINS = "pref_other_special_coins";
	public static final String KEY_PREF_COUNTRY_RESIDENCE = "pref_country_residence";
	public static final String KEY_PREF_COUNTRY_RESIDENCE_STORED = "pref_country_residence_stored";
	public static final String KEY_TRADING_COINS_TO_KEEP = "pref_trading_coins_to_keep";
	public static final String KEY_PREF_TRADING_PARTNERS_FROM_MY_COUNTRY_ONLY = "pref_trading_partners_from_my_country_only";
	public static final String KEY_PREF_COIN_PHOTO_SIZE = "pref_coin_photo_size";

	public static final String KEY_PREF_SHOW_OFFICIAL_COIN_SET_MARKER = "pref_show_official_coin_set_marker";
	public static final String KEY_PREF_COLLECT_TWO_EURO_ONLY = "pref_collect_two_euro_only";
	public static final String KEY_PREF_USE_CLOUD_FEATURES = "pref_use_cloud_features";

	/**
	 * String resource shown by the dsgvo dialog in checkDsgvo.
	 */
	private int dsgvoTextId = R.string.dsgvo_1;

	private BackupManager backupManager;
	private Database database;
	private String uuid;
	private Country currentCountry;
	private CollectingPreferences currentPrefs;
	private CollectingPreferencesGlobal globalPrefs;
	private User currentUser;

	private Menu actionBarMenu;
	private int imgSizeSmall;
	private int imgSizeMedium;
	private int imgSizeLarge;
	/**
	 * Starts locked, so every edit first needs setModeLocked(false) to succeed; prepareOptionsMenu
	 * picks the lock or edit icon from this flag.
	 */
	private boolean modeLocked = true;
	private ArrayList<CoinSetView> coinSetViews;
	private LayoutInflater vi;
	private LinearLayout commonCoinSetViewView;
	private PhotoListener photoListener;
	private RecyclerView recyclerView;
	/**
	 * Set by checkPermissions before any permission request so that continueWorkflow can resume
	 * the action after the user grants access.
	 */
	private int nextWorkflow;
	private MultiUser multiUser;
	private CoinSetView commonCoinSetView;
	private LinearLayout countryStatisticsView;
	private StatisticCoinData countryStatData;
	/**
	 * Mirror of the current user's edit token. A non-null value means the server granted editing
	 * of an online collection, and locking must release it first.
	 */
	private Date editToken;
	private DialogHelper dialogHelper;
	private CloudSynchronizer cloudSynchronizer = new CloudSynchronizer();
	/**
	 * Earliest time for the next full cloud sync. load() sets it to now, and synchronizeShares
	 * pushes it 30 s ahead on each call.
	 */
	private Date nextCloudSyncTime;
	private boolean euViewAsYearView = false;
	/**
	 * Highest coin slot index that any column shows; buildNextYear uses it to pad the first
	 * column.
	 */
	private int maxVisibleCoinIndex;

	private String lastShownVersionInfo = null;
	private String email = "";
	private boolean emailConfirmed = false;
	private long lastHowToUnlockTime = 0;
	private boolean loadImageErrorShown = false;
	/**
	 * Back-navigation stack of previous users, countries and EU view modes; onBackPressed pops
	 * from it.
	 */
	private Stack<HistoryItem> historyItems = new Stack<>();
	/**
	 * True while onBackPressed replays a history item, so the switch it triggers does not push a
	 * new entry.
	 */
	private boolean backPressedMode = false;
	private NoteManager noteManager;
	/**
	 * Guards buildScreen against starting while another build is running; onStart resets it so
	 * that a build cut short by a pause cannot block later builds.
	 */
	private AtomicBoolean buildingScreen = new AtomicBoolean(false);

	private LinearLayout coinListTop;
	private LinearLayout coinListBottom;
	/**
	 * Cleared after the first successful shared-collection listing in synchronizeShares.
	 */
	private AtomicBoolean notSynchronized = new AtomicBoolean(true);
	/**
	 * True between processOnResume and onPause. The sync runnable and the year-by-year build stop
	 * early when it is false.
	 */
	private AtomicBoolean activityIsResumed = new AtomicBoolean(false);
	private Handler syncCloudHandler = new Handler();
	/**
	 * Periodic cloud task on the main thread. It first runs 3 s after processOnResume and then
	 * every 10 s. A full sync runs only once nextCloudSyncTime has passed, which synchronizeShares
	 * keeps at least 30 s away.
	 */
	private Runnable syncCloudRunnable = new Runnable() {

		@Override
		public void run() {
			// Returning here skips the postDelayed below, so the loop stops until the next
			// processOnResume posts it again.
			if( !activityIsResumed.get() || currentPrefs == null ) {
				Log.i("Eurocoins", "drop handleMessage");
				return;
			}
			postCheckUploadDirtyCollections();
			checkSession();
			// Example: if synchronizeShares ran at t=0, nextCloudSyncTime is t=30 s, so the ticks
			// at 10 s and 20 s only check uploads and the session, and the first tick at or after
			// 30 s syncs again.
			if( System.currentTimeMillis() >= nextCloudSyncTime.getTime() ) {
				cloudSynchronizer.checkCloudSyncData(MainActivity.this);
				synchronizeShares(false);
			}
			// Re-posts itself, which is what keeps the 10-second cycle going while the activity is
			// resumed.
			syncCloudHandler.postDelayed(this, 10000);
		}
	};
	/**
	 * Edge length of the expand/collapse buttons, the same value as imgSizeSmall.
	 */
	private int expandCollapsImageSize;
	private boolean showFullStatFormat;
	/**
	 * Attached to the version-history dialog so that closing it records the current version, and
	 * the dialog is then not shown again.
	 */
	private DialogInterface.OnClickListener lastShownVersionListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateLastShownVersionInfo();
		}
	};
	/**
	 * Handler on the main looper. Background threads and network callbacks post UI work through
	 * it.
	 */
	private Handler mainUIHandler;

	/**
	 * Posted rather than run inline, so the upload check always runs on the main thread; it is
	 * skipped while no collection is loaded.
	 */
	private void postCheckUploadDirtyCollections() {
		mainUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (currentUser == null) {
					return;
				}
				UserHelper.getInstance(uuid).uploadDirtyCollections(null);
			}
		});
	}

	/**
	 * Stores the running versionName both in the field and in the "global" preferences, so that
	 * buildScreenFinish treats this version as already shown.
	 */
	private void updateLastShownVersionInfo() {
		lastShownVersionInfo = getText(R.string.versionName).toString();
		SharedPreferences global = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = global.edit();
		edit.putString(KEY_GLOBAL_LAST_SHOWN_VERSION_INFO, lastShownVersionInfo);
		edit.apply();
	}

	/**
	 * Called by the sync runnable and on every connectivity broadcast. It does nothing until
	 * onStart has created backupManager.
	 */
	private void checkSession() {
		if( backupManager == null ) return;
		// Only once the stored session expiry has passed is a new session created.
		if (System.currentTimeMillis() < backupManager.getSessionExpires().getTime()) return;
		backupManager.createEcSession(null);
	}

	/**
	 * Sets up everything that does not depend on stored user data: global preferences, the
	 * language, the layout, the singletons, the image sizes and the horizontal RecyclerView. User
	 * data is loaded later in load(), from onResume. Any Throwable is logged and shown as a
	 * notification instead of crashing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Eurocoins", "onCreate called");

		// Built from the device locale's language code; load() later overwrites it from the
		// "global" preferences through syncCollectingPrefsGlobal.
		globalPrefs = new CollectingPreferencesGlobal(getDefaultLanguageCode());
		mainUIHandler = new Handler(Looper.getMainLooper());
		try {
			// A language passed in the launching intent takes precedence over the stored
			// KEY_PREF_LANGUAGE. An empty or missing value leaves the locale unchanged.
			String language = getIntent().getStringExtra("language");
			if( language == null ) language = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE).getString(KEY_PREF_LANGUAGE, null);
			if( language != null && !language.isEmpty() ) {
				ViewUtil.setLanguage(getBaseContext(), language);
			}
			// Must come after setLanguage so that the layout inflates with the chosen locale.
			setContentView(R.layout.activity_album);

			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			noteManager = NoteManager.getInstance(this);

			MessagesDialog.getInstance().setContext(this);

			database = Database.getInstance(this, noteManager, globalPrefs);

			dialogHelper = DialogHelper.getInstance(this, database);

			// start with default coin set
			currentCountry = Countries.getDefaultCountry();
			// Germany is the fallback when Countries has no default; load() replaces this from the
			// stored country code anyway.
			if( currentCountry == null ) {
				currentCountry = Countries.country_germany;
			}

			multiUser = new MultiUser(globalPrefs, getString(R.string.multi_collection_view), null);

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Coin image sizes derive from the longer screen side. Example: on 1920x1080 the side
			// is 1920/12 = 160 px, giving small 160, medium 240 and large 320.
			int maxSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 12;
			imgSizeSmall = maxSize;
			imgSizeMedium = (int) (maxSize * 1.5);
			imgSizeLarge = maxSize * 2;

			expandCollapsImageSize = maxSize;
			// Inflater exposed through getVi() for other view classes.
			vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			recyclerView = findViewById(R.id.hscrollview);

			// Coin set columns scroll horizontally; the vertical scrolling handled in
			// scrollToCoinIndex comes from the surrounding ScrollView.
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);
			layoutManager.setOrientation(RecyclerView.HORIZONTAL);
			recyclerView.setLayoutManager(layoutManager);

			// Explicit restore call when the system recreated the activity.
			if (savedInstanceState != null) {
				onRestoreInstanceState(savedInstanceState);
			}
		}
		catch( Throwable e ) {
			// noteManager can still be null if the failure happened before
			// NoteManager.getInstance, so only the log is written then.
			if( noteManager != null ) {
				noteManager.showNotification("Error: " + e.getLocalizedMessage());
			}
			Log.e("Eurocoins", "Internal Error", e);
		}
	}

	/**
	 * Creates and persists a random device id the first time load() finds none, and announces it
	 * together with its short form.
	 */
	private void createUuid() {
		uuid = UUID.randomUUID().toString();
		SharedPreferences settings = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_GLOBAL_UUID, uuid);
		editor.apply();
		noteManager.addNotification(R.string.id_created);
		noteManager.addNotification("ID=" + UserHelper.getInstance(uuid).getShortUuid());
	}

	/**
	 * Stores the new address and resets the confirmed flag. A non-empty address is then registered
	 * through BackupManager, and the server's trimmed reply is shown on success. An empty address
	 * is stored without any registration.
	 */
	public void changeEmail(String emailAddress) {
		SharedPreferences settings = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_GLOBAL_EMAIL, emailAddress);
		editor.putBoolean(KEY_GLOBAL_EMAIL_CONFIRMED, false);
		editor.apply();
		email = emailAddress;
		// Clearing the email only stores the empty value; synchronizeShares returns at once while
		// email is empty, so cloud sharing stops.
		if( ! emailAddress.isEmpty() ) {
			backupManager.registerEmail(emailAddress, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if( ! response.success ) {
						noteManager.addNotification("Error: " + response.output);
						noteManager.showNotification(R.string.register_mail_error);
					}
					else {
						String message = response.output.trim();
						noteManager.showNotification(R.string.email_sent_confirm, message);
					}
				}
			});
		}
	}

	/**
	 * Records the pending workflow, then either asks for missing permissions and returns
	 * (onRequestPermissionsResult resumes later) or, when everything needed is granted, runs the
	 * workflow at once.
	 */
	public void checkPermissions(int requestCode, int nextWorkflow) {
		this.nextWorkflow = nextWorkflow;

		switch(requestCode) {
			case MY_PERMISSIONS_REQUEST_SD:
				// For the SD code, a request is made here only when both read and write storage
				// are denied. Otherwise control falls into the camera case below.
				if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ) {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
					return;
				}
				// falls through to the camera check
			case MY_PERMISSIONS_REQUEST_CAMERA:
				// Requests all three permissions if any one of them is missing, under the original
				// request code so that the result handler picks the right message.
				if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ) {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, requestCode);
					return;
				}
				break;
		}
		// Reached only when no request was needed.
		continueWorkflow();
	}

	/**
	 * Runs the action saved in nextWorkflow. Unknown codes, including 0, are only logged.
	 */
	private void continueWorkflow() {
		switch( nextWorkflow ) {
			case WORKFLOW_IMPORT:
				importUser();
				break;
			case WORKFLOW_EXPORT:
				exportUser();
				break;
			case WORKFLOW_CREATE_PDF:
				createPdf();
				break;
			case WORKFLOW_TAKE_PHOTO:
				// A photo workflow without a registered PhotoListener is dropped silently, and
				// nextWorkflow keeps its value.
				if( photoListener == null ) {
					return;
				}
				ViewUtil.showCameraIntent(this, photoListener);
				break;
			case WORKFLOW_SELECT_IMAGE:
				ViewUtil.showGalleryIntent(this);
				break;
			default:
				Log.e("Eurocoins", "Invalid workflow: " + nextWorkflow);
		}
		// Cleared so that a later permission result cannot replay the same action.
		nextWorkflow = 0;
	}

	/**
	 * For this activity's requests, the pending workflow runs only if every permission was
	 * granted; any denial shows a message that depends on the request code, and the workflow is
	 * dropped. Other request codes go straight to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if( isMyPermissionRequest(requestCode) ) {
			// An empty result array, for example when the request dialog was interrupted, gets the
			// generic permission message.
			if( grantResults.length == 0 ) {
				noteManager.showNotification(R.string.permission_error);
				return;
			}
			// A single denied entry out of three is enough to abort.
			for( int i = 0; i < grantResults.length; i++ ) {
				if( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
					int msg = R.string.permission_error;
					switch(requestCode) {
						case MY_PERMISSIONS_REQUEST_SD:
							msg = R.string.no_external_storage_permission;
							break;
						case MY_PERMISSIONS_REQUEST_CAMERA:
							msg = R.string.no_camera_permission;
							break;
					}
					noteManager.showNotification(msg);
					return;
				}
			}
			continueWorkflow();
		}

		// Reached for all request codes that did not return early.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean isMyPermissionRequest(int requestCode) {
		return requestCode == MY_PERMISSIONS_REQUEST_SD || requestCode == MY_PERMISSIONS_REQUEST_CAMERA;
	}

	/**
	 * When the dsgvo flag is not yet set, the rest of resume processing waits; the dialog's accept
	 * handler calls processOnResume itself.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("Eurocoins", "onResume called");

		if( !checkDsgvo() ) return;
		processOnResume();
	}

	/**
	 * Installs the preference-change hook, marks the activity resumed, starts the sync timer,
	 * registers for connectivity changes, checks dirty uploads and then runs load().
	 */
	public void processOnResume() {
		AppPreferenceActivity.setListener(new SharedPreferencesChangeListener() {
			@Override
			public void sharedPreferencesChanged(SharedPreferences sharedPreferences, String key) {
				// Only the trading keep-count preference is handled here. Its change is marked for
				// cloud sync, copied into the current user's preferences and saved.
				if( !key.equals(KEY_TRADING_COINS_TO_KEEP) ) return;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("data_is_dirty_sync", true);
				editor.apply();
				UserHelper.getInstance(uuid).syncCollectingPrefs(currentUser.getCollectingPreferences(), sharedPreferences, ! currentUser.isLinkedCollection());
				currentUser.setDirty(true, null, Action.CHANGED);
				save();
			}
		});
		// Must be set before load(), because buildNextYear aborts when it reads false.
		activityIsResumed.set(true);
		syncCloudHandler.removeCallbacksAndMessages(syncCloudRunnable);
		// First tick after 3 s; the runnable reschedules itself every 10 s after that.
		syncCloudHandler.postDelayed(syncCloudRunnable, 3000);
		// Registration failures are ignored, so the activity still works without session refresh
		// on connectivity changes.
		try {
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch( Exception e ) {
			// ignore
		}

		postCheckUploadDirtyCollections();
		load();
	}

	/**
	 * Stops the sync loop, because the runnable checks activityIsResumed, and any in-progress
	 * year-by-year build. The receiver is unregistered, and the exception thrown when it was never
	 * registered is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i("Eurocoins", "onPause called");

		activityIsResumed.set(false);
		syncCloudHandler.removeCallbacksAndMessages(syncCloudRunnable);
		try {
			unregisterReceiver(connectivityReceiver);
		}
		catch( Exception e ) {
			// ignore
		}
	}

	/**
	 * Resets the build guard before anything can call buildScreen, so a build left unfinished by a
	 * pause does not block this one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		buildingScreen.set(false);

		Log.i("Eurocoins", "onStart called");
		processOnStart();
	}

	/**
	 * BackupManager is created once, here, before onResume's load() calls updateUuid and
	 * updateSessionId on it. uuid may still be null on first start; load() passes the real id
	 * afterwards.
	 */
	private void processOnStart() {
		UserHelper.getInstance(uuid);
		if( backupManager == null ) {
			backupManager = BackupManager.getInstance(this, database, uuid);
		}
	}

	/**
	 * Restores global state from the "global" preferences, refreshes every user's preferences,
	 * chooses the collection to show and switches to it, which builds the screen.
	 */
	private void load() {
		SharedPreferences global = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		String currentUserName = global.getString(KEY_GLOBAL_CURRENT_USER, "");

		//noinspection ConstantConditions
		uuid = global.getString(KEY_GLOBAL_UUID, null);
		// First start: a fresh uuid is created and stored before it is handed to BackupManager and
		// UserHelper below.
		if( uuid == null ) {
			createUuid();
		}
		// Both holders get the final uuid, including one just created.
		backupManager.updateUuid(uuid);
		UserHelper.updateUuid(uuid);
		String sessionId = global.getString(KEY_GLOBAL_SESSION_ID, null);
		// A missing expiry defaults to now, so checkSession treats such a session as already
		// expired.
		Date sessionTimeout = new Date(global.getLong(KEY_GLOBAL_SESSION_EXPIRE, System.currentTimeMillis()));

		// Fallback chain: stored country code, else Spain's code, and if that lookup yields null,
		// Countries' default country.
		currentCountry = Countries.getCountryByCountryCode(global.getString(KEY_GLOBAL_CURRENT_COUNTRY, Countries.country_spain.getCountryCode()));
		if( currentCountry == null ) {
			currentCountry = Countries.getDefaultCountry();
		}

		euViewAsYearView = global.getBoolean(KEY_GLOBAL_EU_VIEW_AS_YEAR_VIEW, false);
		lastShownVersionInfo = global.getString(KEY_GLOBAL_LAST_SHOWN_VERSION_INFO, null);
		email = global.getString(KEY_GLOBAL_EMAIL, "");
		emailConfirmed = global.getBoolean(KEY_GLOBAL_EMAIL_CONFIRMED, false);

		// Due immediately, so the first sync tick after resume performs a full sync.
		nextCloudSyncTime = new Date(System.currentTimeMillis());

		UserHelper.getInstance(uuid).syncCollectingPrefsGlobal(globalPrefs, getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE), true);

		// Every collection gets the global preferences copied into its own preferences and its
		// stored flags and metadata loaded. It also gets this activity as a coin listener.
		// setDirtySave(false) then clears any dirty state set while loading.
		for (User user : database.getUsers()) {
			SharedPreferences settings = UserHelper.getInstance(uuid).getSharedPrefs(getApplicationContext(), user);

			// Re-reads the email from the same "global" key when the field is still empty.
			if( email.isEmpty() ) {
				String s = global.getString(KEY_GLOBAL_EMAIL, "");
				if( ! s.isEmpty() ) {
					email = s;
				}
			}

			UserHelper.getInstance(uuid).fillUserPrefsFromGlobalPrefs(settings, global);
			fillUserPrefsFromSharedPrefs(user, settings);
			// Loading preferences counts as a change, so the flag is reset to avoid a needless
			// save.
			user.setDirtySave(false);
			user.addCoinListener(this);
		}

		User user;
		// The stored current-user value is compared with the multi-collection view's name first,
		// case-insensitively. Otherwise it is looked up as a ucid, then falls back to the first
		// collection, and finally a default collection is created when none exist.
		if( currentUserName.equalsIgnoreCase(multiUser.getName()) ) {
			user = multiUser;
		} else {
			user = database.getUserByUcid(currentUserName);
			if( user == null ) {
				if( ! database.getUsers().isEmpty() ) {
					user = database.getUsers().get(0);
				} else {
					String name = getString(R.string.default_collection_name);
					user = database.createUser(name);
				}
			}
		}

		// Cloud sync data is checked after the session update only when the email is confirmed
		// (isAccountActive).
		backupManager.updateSessionId(sessionId, sessionTimeout, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response response) {
				if( isAccountActive() ) {
					cloudSynchronizer.checkCloudSyncData(MainActivity.this);
				}
			}
		});

		// Runs the full build; on the first resume this is what draws the screen.
		switchToUser(user, true, null);
	}

	/**
	 * Copies one collection's stored state into its User object: preferences, dirty flags, shared
	 * emails, sync and server timestamps, last known name, trading flags and UI settings.
	 */
	private void fillUserPrefsFromSharedPrefs(User user, SharedPreferences prefs) {
		UserHelper.getInstance(uuid).syncCollectingPrefs(user.getCollectingPreferences(), prefs, ! user.isLinkedCollection() );
		user.setDirtySync(prefs.getBoolean("data_is_dirty_sync", false));
		// Backup dirtiness defaults to true, so a collection without the stored key is treated as
		// needing a backup.
		user.setDirtyBackup(prefs.getBoolean("data_is_dirty_backup", true));

		// Semicolon-separated list with blanks skipped. Example: " x ;; y" adds "x" and "y".
		String emails = prefs.getString("data_shared_emails", "");
		String[] split = emails.split(";");
		for (String eMail : split) {
			eMail = eMail.trim();
			if( eMail.isEmpty() ) continue;
			user.addSharedEMail(eMail);
		}

		// 0 means never stored, and the date is then left unset.
		long synchronizedMillis = prefs.getLong("data_syncronized", 0);
		if( synchronizedMillis != 0 ) {
			user.setSynchronizedDate(new Date(synchronizedMillis));
		}

		long serverTimestamp = prefs.getLong("server_timestamp", 0);
		if( serverTimestamp != 0 ) {
			user.setServerTimestamp(new Date(serverTimestamp));
		}

		user.setLastKnownOrigName(prefs.getString("data_last_known_orig_name", null));

		if( user.isTradingUser() ) {
			boolean executed = prefs.getBoolean("trade_executed", false);
			user.asTradingUser().setExecuted(executed);

			boolean confirmedButEditable = prefs.getBoolean("trade_confirmed_but_editable", false);
			user.asTradingUser().setConfirmedButEditable(confirmedButEditable);
		}

		// A null parse result keeps the user's current UI settings and only shows a message naming
		// the collection.
		UISettings uiSettings = CoinHelper.getUISettingsFromString(prefs.getString("coin_set_ui_settings", ""));
		if( uiSettings == null ) {
			noteManager.showNotification("Error loading UI settings for user '" + user.getName() + "'");
		}
		else {
			user.setUiSettings(uiSettings);
		}

	}

	/**
	 * Writes all collections, the global state and every user's preferences. It returns false when
	 * singletons are missing, before the dsgvo flag is set, or when saveAllUsers reported an
	 * error; in that last case the preferences are still written.
	 */
	private boolean save() {
		if( ! checkSingletons() ) {
			Log.i("Eurocoins", "Drop save");
			return false;
		}
		SharedPreferences globalShared = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);

		// Nothing is persisted before the dsgvo flag is set.
		if( ! globalShared.getBoolean(dsgvoPrefKey, false) ) {
			return false;
		}

		// A non-null string is the error text; it is shown and later turns the result into false.
		String errorMsg = database.saveAllUsers();
		if( errorMsg != null ) {
			noteManager.showNotification(errorMsg);
		}

		SharedPreferences.Editor editor = globalShared.edit();
		// Stored by ucid, which load() resolves back through getUserByUcid (or by the multi-user
		// name check).
		editor.putString(KEY_GLOBAL_CURRENT_USER, currentUser.getUcid());
		editor.putString(KEY_GLOBAL_UUID, uuid);

		editor.putString(KEY_GLOBAL_SESSION_ID, backupManager.getSessionId());
		editor.putLong(KEY_GLOBAL_SESSION_EXPIRE, backupManager.getSessionExpires().getTime());

		editor.putString(KEY_GLOBAL_CURRENT_COUNTRY, currentCountry.getCountryCode());
		editor.putBoolean(KEY_GLOBAL_EU_VIEW_AS_YEAR_VIEW, euViewAsYearView);

		editor.putString(KEY_GLOBAL_LAST_SHOWN_VERSION_INFO, lastShownVersionInfo);
		editor.putString(KEY_GLOBAL_EMAIL, email);

		editor.putBoolean(KEY_GLOBAL_EMAIL_CONFIRMED, emailConfirmed);
		editor.apply();

		// Each collection's own preferences file is written after the global one.
		for (User user : database.getUsers()) {
			UserHelper.getInstance(uuid).savePrefs(getApplicationContext(), user);
		}

		// Example: saveAllUsers returns "disk full", the message is shown, the preferences are
		// still written, and the result is false.
		return errorMsg == null;
	}

	/**
	 * database, dialogHelper and noteManager are all set in onCreate; if onCreate failed early,
	 * save and the menu handling refuse to run.
	 */
	private boolean checkSingletons() {
		if( database == null || dialogHelper == null || noteManager == null ) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Keeps the menu so that prepareOptionsMenu can update icons and titles later, outside the
	 * menu callbacks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.actionBarMenu = menu;
		prepareOptionsMenu();

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each menu item opens a dialog or switches state. The handler refuses to act before onCreate
	 * finished or a collection is loaded, and returns false for unknown ids so that the framework
	 * handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( ! checkSingletons() ) return false;
		// Handle item selection
		if( currentUser == null ) {
			NoteManager.getInstance(this).addNotification(R.string.collection_not_yet_initialized);
			return false;
		}

		switch (item.getItemId()) {
			case R.id.action_register_email:
				dialogHelper.showDlgRegisterEmail();
				break;
			case R.id.action_collection:
				dialogHelper.showDlgCollection();
				break;
			case R.id.action_global_settings:
				showGlobalSettings();
				break;
			case R.id.action_info:
				dialogHelper.showDlgInfo(uuid, currentUser);
				break;
			case R.id.action_special_features:
				dialogHelper.showDlgUserSpecialFeatures();
				break;
			// The toolbar's home button shows the country flag (buildActionBar), so tapping it
			// opens the country choice as well.
			case R.id.action_country:
			case android.R.id.home:
				dialogHelper.showDlgCountrySelection(currentUser);
				break;
			case R.id.action_open_url_comment:
				String url = "https://collector-site.example";
				showWebSite(url);
				break;
			// Leaving edit mode first syncs shares; the toggle itself goes through setModeLocked,
			// which can refuse or defer it.
			case R.id.action_mode:
				if( !modeLocked ) {
					synchronizeShares(false);
				}
				setModeLocked(!modeLocked);
				break;
			// The user list leaves out trading collections whose trade was executed and is sorted
			// before it is shown.
			case R.id.action_user:
				ArrayList<User> users = new ArrayList<>(database.getUsers());
				users.removeAll(database.getExecutedTradingCollections(null));
				UserHelper.sortUsers(users, this);
				dialogHelper.showDlgUserMenu(new ArrayList<>(users));
				break;
			case R.id.action_settings:
				dialogHelper.showDlgCollectionSettings();
				break;
			default:
				return false;
		}
		return true;
	}


	/**
	 * Opens the URL in whatever app handles ACTION_VIEW.
	 */
	public void showWebSite(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	private void showGlobalSettings() {
		Intent intent = new Intent(this, AppGlobalPreferenceActivity.class);
		startActivity(intent);
	}

	/**
	 * Writes the current collection as a txt file into the export directory on a worker thread,
	 * then reports the outcome on the main thread through mainUIHandler.
	 */
	private void exportUser() {
		String filename = UserHelper.getUserFilename(currentUser, "txt");
		File file = AndroidHelper.getExportDirectory();
		final File extFile = new File(file, filename);
		// currentUser is read on the worker thread when it runs, so it is the collection that is
		// current at that moment.
		Runnable myRunnable = new Runnable() {

			@Override
			public void run() {
				UserHelper userHelper = UserHelper.getInstance(uuid);
				final String errorString = userHelper.exportUser(MainActivity.this, currentUser, extFile);

				// The result is posted back because notifications touch the UI.
				mainUIHandler.post(new Runnable() {

					@Override
					public void run() {
						if (errorString == null) {
							noteManager.showNotification(getText(R.string.export_ok) + ": " + extFile.getName());

						} else {
							noteManager.addNotification(getString(R.string.export_failed) + " " + errorString);
							noteManager.showNotification(R.string.export_failed);
						}
					}
				});
			}
		};

		new Thread(myRunnable).start(); // export in background

	}

	/**
	 * Builds a PDF of the current collection on a worker thread. Below KitKat it only shows a
	 * message, because the PDF path is gated to API 19 and later.
	 */
	private void createPdf() {

		// The PDF helper is never called on older API levels.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			noteManager.showNotification(getString(R.string.pdfApiLevelTooLow));
			return;
		}

		String filename = UserHelper.getUserFilename(currentUser, "pdf");
		File file = AndroidHelper.getExportDirectory();
		final File extFile = new File(file, filename);
		Runnable myRunnable = new Runnable() {

			@Override
			public void run() {
				final String errorString = PdfHelper.createInstance(MainActivity.this, database).createPdf(currentUser, currentPrefs, extFile);

				mainUIHandler.post(new Runnable() {

					@Override
					public void run() {
						if (errorString == null) {
							// Only a successful file is registered with the system as
							// application/pdf.
							AndroidHelper.registerFile(MainActivity.this, extFile, "application/pdf");
							noteManager.showNotification(getText(R.string.export_ok) + ": " + extFile.getName());

						} else {
							noteManager.addNotification(getString(R.string.export_failed) + " " + errorString);
							noteManager.showNotification(R.string.export_failed);
						}
					}
				});
			}
		};

		new Thread(myRunnable).start(); // export in background

	}

	/**
	 * Lists the "euro_coin_list_*.txt" files in the export directory, lets the user pick one,
	 * imports it as a new collection, saves it and switches to it.
	 */
	private void importUser() {
		File dir = AndroidHelper.getExportDirectory();

		final File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
                return pathname.getName().startsWith("euro_coin_list_") && pathname.getName().endsWith(".txt");
			}
		});

		// listFiles returns null when the directory is missing or unreadable, and that case gets
		// the same message as an empty result.
		if (files == null) {
			noteManager.showNotification(R.string.no_files_for_import_found);
			return;
		}

		if (files.length == 0) {
			noteManager.showNotification(R.string.no_files_for_import_found);
			return;
		}

		// Sorted so that the dialog's positions match the files array used in the callback.
		Arrays.sort(files, AndroidHelper.getFileComparatore());

		ArrayList<String> coinSets = new ArrayList<>();
		for (File file : files) {
			coinSets.add(file.getName());
		}

		dialogHelper.showDlgSelection(R.string.action_import, coinSets, -1, new SelectTextListener() {

			@Override
			public void selected(int position) {
				// Guards against positions outside the array, for example -1 from a dismissed
				// dialog.
				if (position >= files.length || position < 0) return;
				File file = files[position];
				// The collection name is the part between the prefix and ".txt". Example:
				// "euro_coin_list_Mine.txt" gives "Mine".
				String name = file.getName().substring("euro_coin_list_".length(), file.getName().lastIndexOf( ".txt" ));
				User user = database.importUser(file, name, true, true);
				noteManager.showNotification(((user != null) ? R.string.import_ok : R.string.import_failed));
				if (user != null) {
					database.saveUser(user);
					switchToUser(user, true, null);
				}
			}
		});
	}

	/**
	 * Changes the edit lock after checking every rule that forbids unlocking. Some branches show a
	 * message and return, and some start a server request whose callback calls this method again.
	 * Locking an online collection releases its edit token first.
	 */
	public void setModeLocked(boolean locked) {
		if (currentUser == null) {
			return;
		}
		// Example: in the EU view with "collect years" set, justYearViewAllowed is true, so
		// unlocking is refused while locking still passes.
		boolean justYearViewAllowed = isEU() && (euViewAsYearView || currentPrefs.prefCollectYears || currentPrefs.prefCollectSeries);
		// Locking is always allowed; unlocking needs an editable, non-year-only view.
		if( isEditingAllowed() && ! justYearViewAllowed || locked ) {
			// Only a real state change runs the checks below; the menu refresh at the end runs
			// either way.
			if( modeLocked != locked ) {
				if (currentUser != null) {
					// A collection that failed to load opens the force-unlock dialog instead of
					// unlocking.
					if( ! locked && currentUser.isLoadErrorOccured() ) {
						dialogHelper.showDlgForceUnlock();
						return;
					}
					// Someone else's linked collection is read-only, and the owner's own linked
					// collection is editable only in online mode.
					if( ! locked && ! isTradingUser() && ! currentUser.isMyCollection() && ! currentUser.getCollectingPreferences().dataIsOnlineCollection ) {
						if( ! isMyOwnLinkedCollection() ) {
							noteManager.showNotification(R.string.linked_collection_read_only);
							return;
						}
						else {
							noteManager.showNotification(R.string.editing_only_in_collection_mode_online);
							return;
						}
					}
				}


				// Locking while a token is held goes through releaseEditToken; its callback calls
				// setModeLocked(true) again with the token cleared.
				if( editToken != null && locked ) {
					releaseEditToken(true);
					return;
				}

				// A trade that is not in an editable state stays locked. The message depends on
				// whether it was executed, confirmed or, with status "?", still unknown, in which
				// case a sync is triggered instead.
				if( isTradingUser() && ! currentUser.asTradingUser().isEditingAllowed() ) {
					if( currentUser.asTradingUser().isExecuted() ) {
						noteManager.showNotification(R.string.trade_was_executed);
					}
					else if( currentUser.asTradingUser().isConfirmed() ) {
						noteManager.showNotification(R.string.trading_confirmed_already, currentUser.asTradingUser().getStatus());
					}
					else if( currentUser.asTradingUser().getStatus().equals("?") ) {
						synchronizeShares(false);
					}
					else {
						noteManager.showNotification(R.string.not_your_trading_turn, currentUser.asTradingUser().getStatus());
					}
					return;
				}
				// Unlocking an online collection first requests an edit token. On success the
				// token expiry is set and the unlock is retried, and the token check then passes.
				if( ! locked && currentUser.getCollectingPreferences().dataIsOnlineCollection && editToken == null ) {
					BackupManager.getInstance().requestEditToken(currentUser, false, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if( !response.success ) return;
							String[] s = response.output.split(";");
							// The third ";"-separated field of the reply is added as milliseconds.
							// Example: "600000" makes the token expire ten minutes from now.
							setEditToken(currentUser, new Date(System.currentTimeMillis() + Integer.parseInt(s[2])));
							setModeLocked(false);
						}
					});
					return;
				}
				// Pending changes are saved locally when editing ends.
				if( locked && currentUser.isDirtySave() ) {
					save();
				}
				modeLocked = locked;
			}
			// Refreshes the lock icon and the trading button for the current state.
			prepareOptionsMenu();
		}
		else {
			// Shown when unlocking is requested for a multi-collection, comparison or year-only EU
			// view.
			noteManager.showNotification(R.string.mode_unlock_not_in_multiuser_or_eu);
		}
	}

	/**
	 * A linked collection counts as the user's own when its owner matches the stored email,
	 * ignoring case.
	 */
	public boolean isMyOwnLinkedCollection() {
		return currentUser.getOwner().equalsIgnoreCase(email);
	}

	/**
	 * Saves locally, and uploads unsynced changes before giving the edit token back. After a
	 * successful upload it calls itself once more with firstAttempt=false, so a second upload
	 * attempt cannot recurse further. The token is released, and the mode locked, only once
	 * nothing is left to sync.
	 */
	private void releaseEditToken(final boolean firstAttempt) {
		if( currentUser.isDirtySave() ) {
			database.saveUser(currentUser);
		}
		// Trading collections skip the upload and go straight to the release.
		if( currentUser.isDirtySync() && ! isTradingUser() ) {
			BackupManager.getInstance().uploadCollection(currentUser, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if( ! response.success ) return;
					// The retry is limited to one level.
					if( firstAttempt ) {
						releaseEditToken(false);
					}
				}
			});
		}
		else {
			// The release clears the local token and calls setModeLocked(true), which now passes
			// the editToken check.
			backupManager.releaseEditToken(currentUser, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if( ! response.success ) return;
					setEditToken(currentUser, null);
					setModeLocked(true);
				}
			});
		}
	}

	/**
	 * The activity field mirrors what the user object reports after the update, so the two stay
	 * consistent.
	 */
	public void setEditToken(User user, Date editToken) {
		user.setEditToken(editToken);
		this.editToken = user.getEditToken();
	}

	public boolean isCompareUser() {
		return currentUser.isCompareUser();
	}

	public boolean isTradingUser() {
		return currentUser.isTradingUser();
	}

	public boolean convertCount() {
		return getCurrentUser().isConvertCount();
	}

	/**
	 * Plain single collections are editable. Multi-collection and comparison views are not, except
	 * a trading view whose trade state allows editing.
	 */
	public boolean isEditingAllowed() {
		return (!isMultiUser() && !isCompareUser()) || (isTradingUser() && currentUser.asTradingUser().isEditingAllowed());
	}

	public boolean isMultiUser() {
		return currentUser.isMultiUser();
	}

	/**
	 * Refreshes menu items and the floating action button from the current user and lock state. It
	 * does nothing until the menu exists and a collection is loaded.
	 */
	private void prepareOptionsMenu() {
		if( actionBarMenu == null || currentUser == null ) return;
		MenuItem item = actionBarMenu.findItem(R.id.action_register_email);
		// The register entry is visible only while no email is stored.
		item.setVisible( email == null || email.isEmpty() );

		MenuItem m = actionBarMenu.findItem(R.id.action_collection);
		m.setTitle(currentUser.getName());

		MenuItem mode = actionBarMenu.findItem(R.id.action_mode);
		if (modeLocked) {
			mode.setIcon(R.drawable.ic_action_mode_locked);
		} else {
			mode.setIcon(R.drawable.ic_action_mode_edit);
		}

		// Trading and linked collections replace the lock icon. A non-editable trade shows the
		// user icon, and a linked collection shows the share icon.
		if( isTradingUser() ) {
			if( !currentUser.asTradingUser().isEditingAllowed() ) {
				mode.setIcon(UserHelper.getUserIcon(currentUser, this));
			}
		}
		else if( currentUser.isLinkedCollection() ) {
			mode.setIcon(R.drawable.ic_menu_share);
		}

		// The trading helper returns the drawable id for the next trade step, or 0 when there is
		// none; that id both picks the button image and selects the click action.
		final int tmpImgResId = currentUser.isTradingUser() ? UserHelper.getNextTradingAction(currentUser.asTradingUser(), modeLocked, uuid) : 0;

		FloatingActionButton fab = findViewById(R.id.floating_action_button);
		if( tmpImgResId != 0 ) {
			fab.show();
		}
		else {
			fab.hide();
		}
		// The click handler switches on the drawable id captured here, so the icon and the action
		// always match.
		if( tmpImgResId != 0 ) {
			fab.setImageResource(tmpImgResId);

			final HttpHelper.HttpRequestListener listenerForSync = new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					// Every successful trade step resyncs shares and redraws the menu to show the
					// next step.
					if( !response.success ) return;
					synchronizeShares(false);
					prepareOptionsMenu();
				}
			};

			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit icon only explains that the confirmed trade can still be edited,
					// and the help icon shows two hints.
					switch(tmpImgResId) {
						case R.drawable.ic_menu_send:
							UserHelper.getInstance(uuid).sendToTradingPartner(MainActivity.this, currentUser.asTradingUser(), listenerForSync);
							break;
						case R.drawable.ic_dialog_email:
							UserHelper.getInstance(uuid).showConfirmMergeExecuteTrade(MainActivity.this, currentUser.asTradingUser(), listenerForSync);
							break;
						case R.drawable.ic_action_licenses:
							UserHelper.getInstance(uuid).confirmTrade(MainActivity.this, currentUser.asTradingUser(), listenerForSync);
							break;
						case R.drawable.ic_action_mode_edit:
							noteManager.showNotification(R.string.confirmed_trade_is_editable);
							break;
						case R.drawable.ic_action_help:
							showTradingUserHint();
							noteManager.showNotification(R.string.trading_hint_colours);
							break;
					}
				}
			});
		}
	}


	/**
	 * Saves, backs up, then fetches the list of shared and trading collections and applies both
	 * diffs through DialogHelper. Synchronized because the sync timer, menu actions and server
	 * callbacks all call it.
	 */
	public synchronized void synchronizeShares(final boolean forceSync) {
		if( email.isEmpty() ) return;
		// The next sync time moves 30 s ahead even when the steps below return early, so an
		// offline device retries at most every 30 s.
		nextCloudSyncTime = new Date(System.currentTimeMillis() + 30000);
		if( !backupManager.isInternetAvailable() ) return;
		if( backupManager.getSessionId() == null ) return;
		// Local data is saved before the backup and the listing, so the server sees the current
		// state.
		save();
		backupManager.createBackup(MainActivity.this);
		BackupManager.getInstance().listSharedCollections(forceSync, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response response) {
				// A response arriving after the activity started finishing is ignored.
				if( isFinishing() ) {
					Log.i("Eurocoins", "Drop processSharedCollectionsDiff");
					return;
				}
				if( ! response.success ) {
					return;
				}
				// The first successful listing marks the email as confirmed and offers to make
				// this device the master through the transfer dialog.
				if( ! emailConfirmed ) {
					emailConfirmed = true;
					noteManager.showNotification(R.string.email_confirmed);
					dialogHelper.showConfirmationDialog(R.string.setup_account, R.string.device_new_master, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogHelper.showDlgTransferCollection();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});
				}
				// Shared emails of the user's own collections are cleared so that the diff
				// rebuilds them from the server reply.
				for (User user : database.getMyCollections()) {
					user.clearSharedEMails();
				}
				// The same response is processed twice, once for "shared" and once for "trading"
				// collections; reported images are checked only for unchanged shared ones.
				SharedCollectionsDiff dif = UserHelper.getInstance(uuid).checkSharedCollections(MainActivity.this, response, forceSync, "shared");
				UserHelper.getInstance(uuid).checkReportedImages(dif.mySharedCollections.unchangedSharedCollections);
				dialogHelper.processSharedCollectionsDiff(MainActivity.this, dif);

				// Trading collections are processed after the shared ones.
				SharedCollectionsDiff dif2 = UserHelper.getInstance(uuid).checkSharedCollections(MainActivity.this, response, forceSync, "trading");
				dialogHelper.processSharedCollectionsDiff(MainActivity.this, dif2);
				notSynchronized.set(false);

				buildActionBar();
			}
		}, false);
	}

	/**
	 * Records the previous EU mode for back navigation, then rebuilds. switchEuToCountryView below
	 * does the same for the other mode.
	 */
	private void switchEuToYearView() {
		addHistoryItem(new HistoryItem(HistoryItem.Type.EU_VIEW_TYPE_YEAR, euViewAsYearView));
		euViewAsYearView = true;
		buildScreen(null);
	}

	private void switchEuToCountryView() {
		addHistoryItem(new HistoryItem(HistoryItem.Type.EU_VIEW_TYPE_YEAR, euViewAsYearView));
		euViewAsYearView = false;
		buildScreen(null);
	}

	/**
	 * Always locks editing first. The same country only scrolls and notifies. A new country is
	 * pushed to history and rebuilt, and the scroll runs only after the build finished.
	 */
	public void switchToCountry(final Country country, final Coin scrollToCoin, final BuildScreenListener buildScreenListener) {
		// Editing ends before the view changes, which saves dirty data and releases any edit
		// token.
		setModeLocked(true);

		// Compared by identity; countries come from the shared Countries objects.
		if( currentCountry == country ) {
			if( scrollToCoin != null ) {
				scrollToCoin(scrollToCoin);
			}
			if( buildScreenListener != null ) {
				buildScreenListener.finished();
			}
			return;
		}
		if( currentCountry != null ) {
			addHistoryItem(new HistoryItem(HistoryItem.Type.COUNTRY, currentCountry));
		}
		currentCountry = country;
		// Without a coin to scroll to, the caller's listener is passed unchanged; otherwise it is
		// wrapped so that the scroll happens first.
		buildScreen(scrollToCoin == null ? buildScreenListener : new BuildScreenListener() {
			@Override
			public void finished() {
				scrollToCoin(scrollToCoin);
				if( buildScreenListener != null ) {
					buildScreenListener.finished();
				}
			}

			@Override
			public void setUserCoinData(CollectedCoin collectedCoin) {

			}
		});
	}

	/**
	 * Scrolls horizontally to the coin's column, then vertically to the coin itself if it is
	 * visible there.
	 */
	public void scrollToCoin(Coin coin) {
		CoinSetView coinSetView = scrollToCoinSetView(coin);
		if( coinSetView != null ) {
			int coinIndex = CoinHelper.getVisibleCoinIndex(coinSetView, coin);
			if( coinIndex != -1 ) {
				scrollToCoinIndex(coinSetView, coinIndex);
			}
		}
	}

	/**
	 * Posted so that it runs after the rebuild has laid out the views. The view is scrolled only
	 * when the coin is partly outside the vertical viewport, and it is blinked in every case.
	 */
	public void scrollToCoinIndex(final CoinSetView coinSetView, int coinIndex) {
		mainUIHandler.post(() ->  {
            final View imageView = coinSetView.getImageView(coinIndex);
            if( imageView == null ) return;
            final ScrollView scrollView = findViewById(R.id.fullscrollview);
            // Example: scrollY=0, height=1000, coin top 950 and height 100 gives 1050 >= 1000, so
            // it scrolls.
            if( imageView.getTop() + imageView.getHeight() >= scrollView.getScrollY() + scrollView.getHeight() || imageView.getTop() <= scrollView.getScrollY() ) {
                // scrollToDescendant exists only from API 29 (Q); older devices just blink.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    scrollView.scrollToDescendant(imageView);
                }
            }
            // The blink is posted again so that it starts after the scroll.
            scrollView.post(() -> ViewUtil.blinkView(imageView));
        });
	}

	/**
	 * Finds the column whose year, common title and special title match the coin, and scrolls the
	 * RecyclerView to it. A child of a closed mint group opens the group, and a matching group
	 * header closes its group. Without a match it returns the last year-0 column seen, without
	 * scrolling.
	 */
	public CoinSetView scrollToCoinSetView(Coin coin) {
		CoinSetView eurolandSetView = null;
		for (CoinSetView coinSetView : coinSetViews) {
			if( coinSetView.coinSet == null ) continue;
			// Year 0 marks the column without a year (standard set or EU overview), kept as the
			// fallback.
			if( coinSetView.coinSet.getYear() == 0 ) {
				eurolandSetView = coinSetView;
			}
			if( coinSetView.coinSet.getYear() == coin.getYear() ) {
				if( CoinHelper.stringEquals(coin.getCommonTitle(), coinSetView.coinSet.getCommonTitle()) ) {
					if( CoinHelper.stringEquals(coin.getSpecialTitle(), coinSetView.coinSet.getSpecialTitle()) ) {

						// Opening the parent group makes the child column visible, and
						// updateUIMintGroup renumbers the columns.
						if( coinSetView.parentCoinSetView != null ) {
							CoinSetKey key = coinSetView.parentCoinSetView.coinSet.getKey();
							UIMintGroupSetting uiMintGroupSetting = currentUser.getUiSettings().mintGroups.get(key);
							if( ! uiMintGroupSetting.opened ) {
								uiMintGroupSetting.opened = true;
								updateUIMintGroup(coinSetView.parentCoinSetView);
							}
						}
						else if( coinSetView.hasChildViews() ) {
							// When the match is the group header itself, the group is closed so
							// that the header column is shown.
							CoinSetKey key = coinSetView.coinSet.getKey();
							UIMintGroupSetting uiMintGroupSetting = currentUser.getUiSettings().mintGroups.get(key);
							if( uiMintGroupSetting.opened ) {
								uiMintGroupSetting.opened = false;
								updateUIMintGroup(coinSetView);
							}
						}
						// A matched but hidden column has no position, so the method returns null
						// and does not scroll.
						if( coinSetView.holderData.viewColumnNumber == null ) return null;
						int column = coinSetView.holderData.viewColumnNumber;
						recyclerView.scrollToPosition(column);

						return coinSetView;
					}
				}
			}
		}
		// null when coinSetViews holds no year-0 column.
		return eurolandSetView;
	}

	/**
	 * Switches to the first stored collection, creating a default one when the database is empty.
	 */
	public void switchToFirstUser() {
		Database db = Database.getInstance(this, noteManager, globalPrefs);
		User user;
		if( db.getUsers().isEmpty() ) {
			user = Database.getInstance().createUser(getString(R.string.default_collection_name));
		}
		else {
			user = Database.getInstance().getUsers().get(0);
		}
		switchToUser(user, true, null);
	}

	/**
	 * Makes user the current collection. It locks editing, records the previous user for back
	 * navigation, fixes unsupported preference combinations, saves if anything is dirty and
	 * optionally rebuilds the screen.
	 */
	public void switchToUser(User user, boolean buildScreen, final BuildScreenListener buildScreenListener) {
		setModeLocked(true);
		loadImageErrorShown = false;
		// Switching to the same user again does not add a history entry.
		if( currentUser != null && currentUser != user ) {
			addHistoryItem(new HistoryItem(HistoryItem.Type.USER, currentUser));
		}
		// The previous user stops notifying this activity.
		if( currentUser != null ) {
			currentUser.removeCoinListener(this);
		}
		currentUser = user;
		// The token is taken from the new user, so setModeLocked sees whether it holds one.
		editToken = currentUser.getEditToken();

		currentPrefs = currentUser.getCollectingPreferences();
		currentPrefs.globalPrefs = globalPrefs;

		// German mints are only supported together with collecting by year, so the flag is cleared
		// and the collection marked dirty.
		if( currentPrefs.prefCollectGermanMints && ! currentPrefs.prefCollectYears ) {
			currentPrefs.prefCollectGermanMints = false;
			currentUser.setDirtySave(true);
			noteManager.showNotification(R.string.fixed_unsupported_settings_germany);
		}
		// Years and series cannot both be active, and series is the one dropped.
		if( currentPrefs.prefCollectYears && currentPrefs.prefCollectSeries ) {
			currentPrefs.prefCollectSeries = false;
			currentUser.setDirtySave(true);
			noteManager.showNotification(R.string.fixed_unsupported_settings_years_series);
		}

		// Persists the corrections above before the rebuild.
		if( currentUser.isDirtySave() ) {
			save();
		}
		if( buildScreen ) {
			// A trading collection switched to without a caller listener shows its hint once the
			// build finished.
			BuildScreenListener internalBuildScreenListener = buildScreenListener == null && isTradingUser() ? new BuildScreenListener() {
				@Override
				public void finished() {
					showTradingUserHint();
				}

				@Override
				public void setUserCoinData(CollectedCoin collectedCoin) {

				}
			} : buildScreenListener;
			buildScreen(internalBuildScreenListener);
		}
	}


	/**
	 * Shows a hint for the trading step that prepareOptionsMenu would offer. The help and send
	 * steps share the edit-and-send hint, and other ids show nothing.
	 */
	private void showTradingUserHint() {
		if( ! isTradingUser() ) return;
		int next = UserHelper.getNextTradingAction(currentUser.asTradingUser(), modeLocked, uuid);
		int hint = 0;
		switch( next ) {
			case R.drawable.ic_menu_send:
			case R.drawable.ic_action_help:
				hint = R.string.trading_hint_edit_collection_and_send;
				break;
			case R.drawable.ic_dialog_email:
				hint = R.string.trading_hint_executed_trade;
				break;
			case R.drawable.ic_action_licenses:
				hint = R.string.trading_hint_confirm_trade;
				break;
		}
		if( hint != 0 ) {
			NoteManager.getInstance().showNotification(hint);
		}
	}

	/**
	 * Pops the most recent history entry and replays it, with backPressedMode preventing the
	 * replay from pushing a new entry. An empty stack does nothing.
	 */
	@Override
	public void onBackPressed() {
		if( historyItems.empty() ) return;
		backPressedMode = true;
		HistoryItem item = historyItems.pop();
		switch(item.type) {
			case USER:
				switchToUser((User) item.item, true, null);
				break;
			case COUNTRY:
				switchToCountry((Country) item.item, null, null);
				break;
			case EU_VIEW_TYPE_YEAR:
				// The stored value is the EU mode before the switch, so it restores year view when
				// it was TRUE.
				if( item.item == Boolean.TRUE ) {
					switchEuToYearView();
				}
				else {
					switchEuToCountryView();
				}
				break;
		}
		backPressedMode = false;
	}

	/**
	 * Entries are pushed only for user-driven switches.
	 */
	private void addHistoryItem(HistoryItem item) {
		if( backPressedMode ) return;
		historyItems.push(item);
	}

	/**
	 * Returns true when the dsgvo flag is set. Otherwise it clears the stored agreement date and
	 * stored flag, shows the dialog and returns false, and the answer is handled asynchronously.
	 */
	private boolean checkDsgvo() {
		SharedPreferences global = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
		boolean needsAgreement = ! global.getBoolean(dsgvoPrefKey, false);
		if( needsAgreement ) {
			SharedPreferences.Editor edit = global.edit();
			// Removing these keys ensures the date is written fresh when the user agrees.
			edit.remove(KEY_GLOBAL_DSGVO_AGREED_DATE);
			edit.remove(KEY_GLOBAL_DSGVO_AGREED_STORED);
			edit.apply();
			dialogHelper.showDsgvoDialog(dsgvoTextId, new ClickListener() {
				@Override
				public void onClick(int buttonId) {
					// The choice is handled on the main thread, because it can finish the activity
					// or rebuild.
					mainUIHandler.post(new Runnable() {
						@Override
						public void run() {
							// Declining closes the activity.
							if( buttonId == DialogHelper.DSGVO_BUTTON_ID_NO ) {
								MainActivity.this.finish();
								return;
							}
							SharedPreferences global = getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = global.edit();
							// Agreement stores the flag, the current ISO 8601 date and
							// "stored"=false.
							edit.putBoolean(dsgvoPrefKey, true);
							edit.putString(KEY_GLOBAL_DSGVO_AGREED_DATE, CalendarHelper.getIso8601(new Date()));
							edit.putBoolean(KEY_GLOBAL_DSGVO_AGREED_STORED, false);
							edit.apply();
							// onResume returned early while waiting, so the resume work runs now,
							// followed by the first-use dialog that leads to email registration.
							MainActivity.this.processOnResume();
							MainActivity.this.runOnUiThread(() -> dialogHelper.showInformationDialog(R.string.transfer_collection, R.string.app_first_usage, v -> MainActivity.this.runOnUiThread(() -> dialogHelper.showDlgRegisterEmail())));
						}
					});
				}
			});
		}

		// Example: first launch, where the flag is missing, gives false, and the caller stops
		// until the dialog is answered.
		return ! needsAgreement;
	}

	/**
	 * Rebuilds the whole coin view for the current user and country. It sets up the header and the
	 * common row, collects the years to show and starts the year-by-year build, then always
	 * installs a new adapter.
	 */
	public void buildScreen(BuildScreenListener buildScreenListener) {
		// A second call while a build is running returns at once; buildNextYear or the exception
		// handlers reset the flag.
		if( ! buildingScreen.compareAndSet(false, true) ) return;
		DialogHelper.getInstance(this, database).resetDialogs();
		// When the dsgvo flag is missing the method returns with the guard still set; onStart
		// resets it.
		if( ! checkDsgvo() ) return;
		try {
			buildActionBar();
			prepareTradingBaskets();
			prepareCommonCoinSetView();
			if( isTradingUser() ) {
				TradingHelper.buildTradingBaskets(this, currentUser.asTradingUser(), coinListTop, coinListBottom);
			}
			// The country's first year is the lower bound of the year loop below.
			int startYear = currentCountry.getStartYear();

			coinSetViews = new ArrayList<>(70);

			ArrayList<Integer> years = new ArrayList<>();

			// The EU overview shows one year-0 column per country instead of columns by year.
			final boolean euOverview = isEU() && ! euViewAsYearView;
			if( euOverview ) {
				years.add(0);
			}
			else {
				// The year-0 standard column is added only when the user collects neither years
				// nor series and still collects standard coins.
				if( ! currentPrefs.prefCollectYears && ! currentPrefs.prefCollectSeries && ! currentPrefs.prefDontCollectStandardCoins ) {
					years.add(0);
				}
				// Newest year first. Example: max year 2025 and start 2002 give 2025 down to 2002,
				// which is 24 years, plus the optional 0.
				for( int year = CalendarHelper.getMaxAppYear(); year >= startYear; year-- ) {
					years.add(year);
				}
			}
			final boolean german = CoinHelper.isGerman(currentUser, currentCountry);
			maxVisibleCoinIndex = 0;
			// Resets the padding index that buildScreenYear raises as it finds visible coins.
			buildNextYear(years, german, buildScreenListener);
		}
		catch( Exception e ) {
			Log.e("Eurocoins", "Unexpected!", e);
			buildingScreen.set(false);
		}
		// Set even after an exception, so the list shows whatever columns were built.
		recyclerView.setAdapter(new CoinSetsRecyclerAdapter(this));
	}

	/**
	 * Both trading basket lists start hidden; buildTradingBaskets in buildScreen fills them for
	 * trading collections.
	 */
	private void prepareTradingBaskets() {
		coinListTop = findViewById(R.id.coinListTop);
		coinListTop.setVisibility(View.GONE);
		coinListBottom = findViewById(R.id.coinListBottom);
		coinListBottom.setVisibility(View.GONE);
	}

	/**
	 * Takes the first year off the list, builds its columns and recurses on the rest. When the
	 * list is empty it pads the first column, clears the build guard and finishes the screen. A
	 * pause stops it early.
	 */
	private void buildNextYear(final ArrayList<Integer> years, final boolean german, final BuildScreenListener buildScreenListener) {
		if( years.isEmpty() ) {

			if( ! coinSetViews.isEmpty() ) {
				CoinSetViewHolderData holderData = coinSetViews.get(0).holderData;
				// Slots 8 up to the highest visible index that are GONE in the first column become
				// INVISIBLE, so they keep their space. Example: maxVisibleCoinIndex 10 checks
				// slots 8, 9 and 10.
				for(int i = 8; i <= maxVisibleCoinIndex; i++) {
					if( holderData.getCoinVisibility(i) == View.GONE ) {
						holderData.setCoinVisibility(i, View.INVISIBLE);
					}
				}
			}


			// The guard is cleared before the listener runs, so the listener may start another
			// build.
			buildingScreen.set(false);
			// A build finishing after onPause skips the statistics and the listener.
			if( ! activityIsResumed.get() ) return;
			buildScreenFinish(german);
			CoinHelper.cleanUpCoinImageCache();
			if( buildScreenListener != null ) {
				// Posted so that the listener runs after the current call stack, once the views
				// are attached.
				mainUIHandler.post(() -> buildScreenListener.finished());
			}
			return;
		}
		// The list is consumed from the front, so each recursion sees the remaining years.
		int year = years.get(0);
		years.remove(0);
		try {
			// Returns without clearing the guard; onStart resets it.
			if( ! activityIsResumed.get() ) return;
			buildScreenYear(german, year);
			buildNextYear(years, german, buildScreenListener);
		}
		catch( Exception e ) {
			Log.e("eurocoins", "Unexpected error!", e);
			buildingScreen.set(false);
		}
	}

	/**
	 * Fills the header row: country statistics, the 15 summary coin slots with sizes, images and
	 * click handlers, the custom-coin slot and the version-history dialog.
	 */
	private void buildScreenFinish(boolean german) {
		showFullStatFormat = CoinHelper.hasCoinStatisticsFullFormat(coinSetViews);
		countryStatisticsView = commonCoinSetView.getStatisticsView(-1);
		countryStatData = CoinHelper.calcCountryStatistic(coinSetViews);
		StatisticHelper.setStatText(countryStatisticsView, CoinHelper.getCoinStatisticsStrings(countryStatData, showFullStatFormat, currentUser.isTradingUser()), currentPrefs);

		countryStatisticsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogHelper.showDlgCountryStatistic(countryStatData);
			}
		});
		int size = getImageSize();
		int coinIndex = 0;
		// Every slot gets its size, even hidden ones, and only visible slots get an image, text
		// and listener.
		for (; coinIndex < 15; coinIndex++) {
			View viewItem = getCommonCoinSetViewCoinView(coinIndex);
			int visibilty = CoinHelper.getCoinStdVisibilty(currentCountry, currentPrefs, coinIndex);
			viewItem.setVisibility(visibilty);
			// Only the first 7 slots have divider views next to them.
			if( coinIndex < 7 ) {
				commonCoinSetViewView.findViewById(CoinSetView.dividerViewIds[coinIndex]).setVisibility(visibilty);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
			viewItem.setLayoutParams(layoutParams);
			// GONE slots keep no image or listener.
			if( visibilty == View.GONE ) {
				continue;
			}
			TextView textView = viewItem.findViewById(R.id.coinTextView);
			textView.setBackgroundDrawable( getCoinImg(database.getCommonImageResId(coinIndex)) );
			updateCommonCoinText(textView, coinIndex);
			setUICommonExpandCollapseButton(german);
			// Slots 0 to 8 open a list on click. In the EU view it is the countries with data for
			// that slot; otherwise it is the coins whose map value is true.
			if( coinIndex <= 8) {
				final int usedCoinIndex = coinIndex;
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( isEU() ) {
							dialogHelper.showDlgCountrySelection(countryStatData.getUserCoinDatas(usedCoinIndex).getCountries(), null);
						}
						else {
							ArrayList<Coin> coins = new ArrayList<>();
							// Only entries mapped to true are shown.
							for( Map.Entry<Coin, Boolean> entry : countryStatData.getUserCoinDatas(usedCoinIndex).getCoins().entrySet() ) {
								if( entry.getValue() ) {
									coins.add(entry.getKey());
								}
							}
							dialogHelper.showCoins(coins, null);
						}
					}
				});
			}
		}
		final View customView = getCommonCoinSetViewCoinView(10);
		// Slot 10 is the "add custom 2 euro coin" button, shown only for the user's own editable
		// non-EU collection that collects non-standard coins.
		customView.setVisibility((currentUser.isMyCollection() && ! isEU() && isEditingAllowed() && currentPrefs.isCollectNonStdCoins()) ? View.VISIBLE : View.GONE);
		commonCoinSetViewView.refreshDrawableState();

		// A version not yet shown opens the history dialog when the email is confirmed; otherwise
		// it is only recorded as shown.
		if( ! getText(R.string.versionName).equals(lastShownVersionInfo) ) {
			if( emailConfirmed ) {
				dialogHelper.showSimpleDlg(R.layout.version_history, lastShownVersionListener);
			}
			else {
				updateLastShownVersionInfo();
			}
		}
	}

	/**
	 * Looks up a header slot through CoinSetView's shared id table, so index 10 is the custom coin
	 * slot.
	 */
	private View getCommonCoinSetViewCoinView(int coinIndex) {
		return commonCoinSetViewView.findViewById(CoinSetView.imageViewIds[coinIndex]);
	}

	/**
	 * Creates the coin set columns for one year. It filters the sets, links mint group children to
	 * their group and sets the text, flags, statistics and coin visibility of each column. It
	 * finally updates the mint group state and renumbers the visible columns.
	 */
	private void buildScreenYear(boolean german, int year) {
		ArrayList<CoinSet> coinSets;
		boolean euOverview = isEU() && ! euViewAsYearView; // euOverview means all countries shown in one view
		// The EU overview collects the year-0 sets of every country in sorted order; other views
		// take the current country's sets for this year.
		if( euOverview ) {
			Country[] countries = database.getSortedCountries(false, currentUser);
			coinSets = new ArrayList<>(countries.length);
			for (Country country : countries) {
				List<CoinSet> coinSetsOfYearForCountry = country.getCoinSets(0);
				coinSets.addAll(coinSetsOfYearForCountry);
			}
		}
		else {
			coinSets = currentCountry.getCoinSets(year);
		}
		// A year without coin sets adds no columns.
		if( coinSets.isEmpty() ) {
			return;
		}

		// In the German view the year's first coin set is taken as a mint group and its child sets
		// are appended after the year's sets.
		if( isShowingMintGroups() ) {
			ArrayList<CoinSet> copy = new ArrayList<>(coinSets);
			copy.addAll(((CoinSetMintGroup)coinSets.get(0)).getCoinSets());
			coinSets = copy;
		}

		// all coin sets for the corresponding year
		CoinSetView lastMintGroupView = null;
		ArrayList<CoinSetView> visibleCoinSetViews = new ArrayList<>();
		ArrayList<CoinSetViewHolderData> visibleCoinSetHolderDatas = new ArrayList<>();

		for( CoinSet coinSet : coinSets ) {
			// Sets the user already owns completely are left out in "only missing" mode, and
			// foreign-minted Greek 2002 sets are left out unless the user collects them.
			if( currentPrefs.prefShowOnlyMissingCoins && database.hasAllCoinsFromCoinSet(currentUser, coinSet) ) {
				continue;
			}
			if( CoinHelper.isGreece2002Foreign(currentCountry, coinSet) ) {
				// hide foreign countries
				if( ! currentUser.getCollectingPreferences().prefCollectGreece2002ForeignMints ) {
					continue;
				}
			}

			// The index is the position in coinSetViews across all years, and updateStatisticText
			// relies on it.
			int coinSetIndex = coinSetViews.size();
			final CoinSetViewHolderData holderData = new CoinSetViewHolderData(coinSetIndex);
			final CoinSetView coinSetView = new CoinSetView(this, coinSetIndex, holderData);

			coinSetViews.add(coinSetView);
			visibleCoinSetViews.add(coinSetView);
			visibleCoinSetHolderDatas.add(holderData);

			coinSetView.coinSet = coinSet;
			holderData.isMintGroup = coinSet instanceof CoinSetMintGroup;
			holderData.setVisibility(View.VISIBLE);
			holderData.coinSetView = coinSetView;

			// Each non-group set following a group header becomes that group's child.
			if( coinSetView.isMintGroup() && isShowingMintGroups() ) {
				lastMintGroupView = coinSetView;
			}
			else {
				if( lastMintGroupView != null ) {
					lastMintGroupView.addChildCoinSetView(coinSetView);
				}
			}

			for( int coinIndex = 0; coinIndex < 15; coinIndex++ ) {
				// add onclick listener to every image
				MyClickListener clickListener = new MyClickListener(this, coinSetView, coinIndex, holderData);
				holderData.myClickListener[coinIndex] = clickListener;
			}
		}
		// Runs in reverse order; the year divider goes only on the year's first column, or on the
		// second when it is a mint group child.
		for (int i = visibleCoinSetViews.size() - 1; i >= 0; i--) {
			CoinSetView coinSetView = visibleCoinSetViews.get(i);
			CoinSetViewHolderData holderData = visibleCoinSetHolderDatas.get(i);
			// Example: 2020 shows a divider when collecting years outside trading and outside the
			// EU overview; 2021 does not.
			boolean showYearDivider = year % 5 == 0 && year != 0 && ! isTradingUser() && (! isEU() || euViewAsYearView) && (i == 0 || coinSetView.isChildOfMintGroup() && i == 1) && currentPrefs.prefCollectYears;
			String yearString = String.valueOf(year);
			holderData.yearText1Visibility = currentPrefs.prefDontCollectStandardCoins ? View.GONE : View.VISIBLE;
			holderData.yearText2Visibility = currentPrefs.prefDontCollectStandardCoins ? View.GONE : View.VISIBLE;
			holderData.yearText1Text = yearString;
			holderData.yearText2Text = yearString;
			holderData.yearText3Text = yearString;
			holderData.yearDividerVisibility = showYearDivider ? View.VISIBLE : View.GONE;
			// The year-view EU header keeps its space but shows the EU switch flag invisibly. The
			// overview shows each country's flag, which switches to that country.
			if( isEU() ) {
				if( euViewAsYearView ) {
					holderData.setFlagVisibility(View.INVISIBLE, true);
					holderData.setFlagImageResource(R.drawable.flag_eu_switch);
				}
				else {
					holderData.setFlagVisibility(View.VISIBLE, currentPrefs.prefDontCollectStandardCoins);
					holderData.setFlagImageResource(coinSetView.coinSet.getCountry().getFlagResId());
					holderData.setFlagOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchToCountry(coinSetView.coinSet.getCountry(), null, null);
						}
					});
				}
			}

			// Fresh statistics per column, filled slot by slot in setCoinProperties.
			coinSetView.statData = new StatisticCoinData();
			holderData.imageSize = getImageSize();
			holderData.year = year;
			holderData.euViewAsYearView = euViewAsYearView;
			holderData.coinSetView = coinSetView;

			// go through all images; set them to the defined user value
			for (int j = 0; j < 15; j++) {
				int k = j;
				// EU slot 8 shows coin 14 in the year view's year-0 column, and coin 7 otherwise.
				if( isEUView2Euro(k) ) {
					k = euViewAsYearView && year == 0 ? 14 : 7;
				}

				Coin coin = coinSetView.coinSet.getCoins()[k];
				if( coin == null ) continue;
				int visibility = setCoinProperties(holderData, coin, j, coinSetView);
				// Records the highest visible slot for the padding in buildNextYear.
				if( visibility != View.GONE && j > maxVisibleCoinIndex ) {
					maxVisibleCoinIndex = j;
				}
			}
			// An empty column with no mint group in this year is hidden; German views make the
			// expand button invisible, keeping its space.
			if( i == coinSetView.column ) {
				if( lastMintGroupView == null && ! holderData.hasVisibleCoins() ) {
					holderData.setVisibility(View.GONE);
				}
				if( german ) {
					holderData.btnExpandVisibility = View.INVISIBLE;
				}
			}

		}
		// Only the last mint group of the year gets its open or closed state and buttons applied
		// here.
		if( lastMintGroupView != null ) {
			updateUIMintGroup(lastMintGroupView);
			setUIExpandCollapseButton(lastMintGroupView);
		}
		// Renumbers after every year, so viewColumnNumber always matches the columns built so far.
		updateRecyclerViewPositions();
	}

	/**
	 * Assigns consecutive adapter positions to visible columns only. Example: visible, hidden,
	 * visible gives 0, null, 1.
	 */
	private void updateRecyclerViewPositions() {
		int idx = 0;
		for (CoinSetView coinSetView : coinSetViews) {
			if( calcVisibilty(coinSetView) ) {
				coinSetView.holderData.viewColumnNumber = idx++;
			}
			else {
				coinSetView.holderData.viewColumnNumber = null;
			}
		}
	}

	/**
	 * A group header is shown while its group is closed, a child only while its group is open, and
	 * a plain column whenever it has visible coins. Missing group settings are created closed.
	 */
	public boolean calcVisibilty(CoinSetView coinSetView) {
		if( coinSetView.isMintGroup() ) {
			UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(coinSetView.coinSet.getKey());
			if( ! uiMintGroupSetting.opened ) {
				if( coinSetView.holderData.hasVisibleCoins() ) {
					return true;
				}
			}
		}
		else if( coinSetView.isChildOfMintGroup() ) {
			UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(coinSetView.parentCoinSetView.coinSet.getKey());
			if( uiMintGroupSetting.opened) {
				if( coinSetView.holderData.hasVisibleCoins() ) {
					return true;
				}
			}
		}
		else if( coinSetView.holderData.hasVisibleCoins() ) {
			return true;
		}
		return false;
	}

	/**
	 * Mint groups are shown exactly when the German view applies.
	 */
	private boolean isShowingMintGroups() {
		return CoinHelper.isGerman(currentUser, currentCountry);
	}

	/**
	 * Sets the toolbar title, subtitle and flag for the current user and country, and refreshes
	 * the menu.
	 */
	private void buildActionBar() {
		prepareOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		UserHelper.getInstance(uuid);
		String title = UserHelper.getVisibleName(currentUser);
		// Trading shows "collection -> base collection", and the order is swapped when the other
		// side started the trade.
		if( currentUser.isTradingUser() ) {
			CompareUser compareUser = currentUser.asTradingUser().getCompareUser();
			actionBar.setTitle(UserHelper.getVisibleName(compareUser.getCollection()));
			actionBar.setSubtitle("-> " + UserHelper.getVisibleName(compareUser.getBaseCollection()));

			if( ! currentUser.asTradingUser().isMyselfInitiator() ) {
				actionBar.setTitle(UserHelper.getVisibleName(compareUser.getBaseCollection()));
				actionBar.setSubtitle("-> " + UserHelper.getVisibleName(compareUser.getCollection()));
			}
		}
		else if( currentUser.isLinkedCollection() ) {
			actionBar.setTitle(title);
			actionBar.setSubtitle(null);
		}
		else {
			actionBar.setTitle(title);
			actionBar.setSubtitle(null);
		}

		actionBar.setDisplayHomeAsUpEnabled(true);

		// The home indicator shows the current country's flag, which onOptionsItemSelected links
		// to country selection.
		actionBar.setHomeAsUpIndicator(currentCountry.getFlagResId());

	}

	/**
	 * Computes one slot's data: the user's counts, trading counts and the trading skip marker. It
	 * stores them in the holder and column statistics and returns the slot visibility from
	 * CoinHelper.
	 */
	public int setCoinProperties(CoinSetViewHolderData coinSetViewHolderData, Coin coin, int coinIndex, CoinSetView coinSetView) {
		UserCoinDatas userCoinDatas;
		// Coins not relevant to the current preferences get empty data.
		if( CoinHelper.isCoinRelevant(coin, currentPrefs, coinIndex) ) {
			User user = currentUser;
			boolean tradingView = false;
			// A trading view counts the comparison user, while tradingUserCoinDatas below counts
			// the trading collection itself.
			if( isTradingUser() ) {
				user = currentUser.asTradingUser().getCompareUser();
				tradingView = true;
			}
			userCoinDatas = CoinHelper.calcUserCoinDatas(coinSetView, coinIndex, user, currentCountry, euViewAsYearView, tradingView);
		}
		else {
			userCoinDatas = new UserCoinDatas();
		}
		UserCoinDatas tradingUserCoinDatas = null;
		// The per-slot lists are indexed by coin slot, appended to while too short and overwritten
		// otherwise. The skip marker starts as false each time.
		if( coinIndex >= coinSetViewHolderData.skipCoin.size() ) {
			coinSetViewHolderData.skipCoin.add(coinIndex, false);
		}
		else {
			coinSetViewHolderData.skipCoin.set(coinIndex, false);
		}
		if( isTradingUser() ) {
			tradingUserCoinDatas = CoinHelper.calcUserCoinDatas(coinSetView, coinIndex, currentUser, currentCountry, euViewAsYearView, false);
			// Unconfirmed trades skip a coin when its absolute count is within the owner's keep
			// setting. Example: count -2 with keep 2 marks it skipped.
			if( userCoinDatas.getCombined().getCount() != 0 && ! currentUser.asTradingUser().isConfirmed() ) {
				User collectionToUse = currentUser.asTradingUser().getCompareUser().getCollectionToUse(userCoinDatas.getCombined().getCount());
				if (Math.abs(userCoinDatas.getCombined().getCount()) <= collectionToUse.getCollectingPreferences().prefTradingCoinsToKeep) {
					coinSetViewHolderData.skipCoin.set(coinIndex, true);
				}
			}
		}

		// Statistics use the trading collection's own data in trading views.
		coinSetView.statData.set(coinIndex, isTradingUser() ? tradingUserCoinDatas : userCoinDatas);
		if( coinIndex >= coinSetViewHolderData.userCoinDatas.size() ) {
			coinSetViewHolderData.userCoinDatas.add(coinIndex, userCoinDatas);
		}
		else {
			coinSetViewHolderData.userCoinDatas.set(coinIndex, userCoinDatas);
		}
		if( coinIndex >= coinSetViewHolderData.tradingCoinDatas.size() ) {
			coinSetViewHolderData.tradingCoinDatas.add(coinIndex, tradingUserCoinDatas);
		}
		else {
			coinSetViewHolderData.tradingCoinDatas.set(coinIndex, tradingUserCoinDatas);
		}
		// The visibility is stored in the holder and returned so that callers can track the
		// highest visible slot.
		int visibility = CoinHelper.calcCoinVisibility(userCoinDatas, coin, currentPrefs, coinIndex, this, coinSetViewHolderData);
		coinSetViewHolderData.setCoinVisibility(coinIndex, visibility);
		return visibility;
	}

	/**
	 * The header's expand button appears only in German views. It toggles one shared year-0
	 * setting and applies it to every mint group, while a long click reapplies the current state
	 * without toggling. Non-German views hide every column's expand button.
	 */
	private void setUICommonExpandCollapseButton(boolean german) {
		boolean visible = german;
		updateUICommonExpandCollapseButton(visible);
		if( ! visible ) {
			for (CoinSetView coinSetView : coinSetViews) {
				coinSetView.holderData.btnExpandVisibility = View.GONE;
			}
		}
		if( visible ) {
			int size = expandCollapsImageSize;
			setBtnExpandLayoutParams(commonCoinSetViewView, new LinearLayout.LayoutParams(size, size));
			setBtnExpandOnClickListener(commonCoinSetViewView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared state is kept under a country key with year 0 and no titles.
					UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(new CoinSetKey(currentCountry, 0, null,null));
					uiMintGroupSetting.opened = ! uiMintGroupSetting.opened;
					expandCollapseAllMintGroups(uiMintGroupSetting.opened);
					setUICommonExpandCollapseButton(true);
				}
			});
			setBtnExpandOnLongClickListener(commonCoinSetViewView, new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Reapplies the current setting, for example after groups were toggled one by
					// one.
					UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(new CoinSetKey(currentCountry, 0, null,null));
					expandCollapseAllMintGroups(uiMintGroupSetting.opened);
					setUICommonExpandCollapseButton(true);
					return true;
				}
			});
		}
	}

	/**
	 * Shows both header buttons or neither, hides the top one when standard coins are not
	 * collected, and sets the icon from the shared group state.
	 */
	private void updateUICommonExpandCollapseButton(boolean visible) {
		setCommonBtnExpandVisibility(commonCoinSetViewView, visible ? View.VISIBLE : View.GONE, false);
		if( currentPrefs.prefDontCollectStandardCoins ) {
			// show only the bottom button
			setCommonBtnExpandVisibility(commonCoinSetViewView, View.GONE, true);
		}
		// Collapse icon while open, expand icon while closed.
		UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(new CoinSetKey(currentCountry, 0, null,null));
		setBtnExpandImageResource(commonCoinSetViewView, uiMintGroupSetting.opened ? R.drawable.ic_collapse : R.drawable.ic_expand);
	}

	/**
	 * Returns the user's stored setting for this key, creating and storing a closed one when it is
	 * missing, so callers never get null.
	 */
	@NonNull
	public UIMintGroupSetting getOrCreateUIMintGroupSetting(CoinSetKey key) {
		UIMintGroupSetting uiMintGroupSetting = currentUser.getUiSettings().mintGroups.get(key);
		if( uiMintGroupSetting == null ) {
			uiMintGroupSetting = new UIMintGroupSetting();
			currentUser.getUiSettings().mintGroups.put(key, uiMintGroupSetting);
		}
		return uiMintGroupSetting;
	}

	/**
	 * This helper and the ones below apply the same change to both header buttons, top and bottom.
	 */
	public void setBtnExpandOnLongClickListener(View commonView, View.OnLongClickListener onLongClickListener) {
		ImageView btn = commonView.findViewById(R.id.btnExpandCollapse);
		btn.setOnLongClickListener(onLongClickListener);
		btn = commonView.findViewById(R.id.btnExpandCollapseBottom);
		btn.setOnLongClickListener(onLongClickListener);
	}

	private void setBtnExpandLayoutParams(View commonView, LinearLayout.LayoutParams layoutParams) {
		ImageView btn = commonView.findViewById(R.id.btnExpandCollapse);
		btn.setLayoutParams(layoutParams);
		btn = commonView.findViewById(R.id.btnExpandCollapseBottom);
		btn.setLayoutParams(layoutParams);
	}

	/**
	 * Sets every mint group to the given state and refreshes it. The settings exist already,
	 * because calcVisibilty created them during the build.
	 */
	private void expandCollapseAllMintGroups(boolean opened) {
		for (CoinSetView coinSetView : coinSetViews) {
			if( ! coinSetView.isMintGroup() ) continue;
			currentUser.getUiSettings().mintGroups.get(coinSetView.coinSet.getKey()).opened = opened;
			updateUIMintGroup(coinSetView);
		}

	}

	/**
	 * Configures the group header (index -1) and each of its children.
	 */
	private void setUIExpandCollapseButton(final CoinSetView coinSetMintGroupView) {
		setUIExpandCollapseButton(coinSetMintGroupView, -1);
		if( coinSetMintGroupView.childCoinSetViews == null ) return;
		for (int i = 0; i < coinSetMintGroupView.childCoinSetViews.size(); i++) {
			setUIExpandCollapseButton(coinSetMintGroupView, i);
		}
	}

	/**
	 * With top=true only the top button changes; otherwise both do.
	 */
	public void setCommonBtnExpandVisibility(View commonView, int visibility, boolean top) {
		ImageView btn = commonView.findViewById(R.id.btnExpandCollapse);
		btn.setVisibility(visibility);
		if( ! top ) {
			btn = commonView.findViewById(R.id.btnExpandCollapseBottom);
			btn.setVisibility(visibility);
		}
	}

	/**
	 * Gives a group header or child a click handler that toggles the group. The header and the
	 * first child show the button, later children keep an invisible one, and the header shows
	 * expand while children show collapse.
	 */
	private void setUIExpandCollapseButton(final CoinSetView coinSetMintGroupView, int index) {
		if( ! coinSetMintGroupView.isMintGroup() )  return;
		CoinSetView coinSetView = index != -1 ? coinSetMintGroupView.childCoinSetViews.get(index) : coinSetMintGroupView;
		CoinSetViewHolderData holderData = coinSetView.holderData;
		holderData.btnExpandOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoinSetKey key = coinSetMintGroupView.coinSet.getKey();
				UIMintGroupSetting uiMintGroupSetting = currentUser.getUiSettings().mintGroups.get(key);
				uiMintGroupSetting.opened = ! uiMintGroupSetting.opened;
				updateUIMintGroup(coinSetMintGroupView);
			}
		};
		// Example: index -1 and 0 show the button, and index 1 or higher hides it while keeping
		// its space.
		holderData.btnExpandVisibility = index <= 0 ? View.VISIBLE : View.INVISIBLE;
		holderData.btnExpandOnlyTop = false;
		if( currentPrefs.prefDontCollectStandardCoins ) {
			holderData.btnExpandOnlyTop = true;
		}
		// The header appears while the group is closed, hence expand; children appear while it is
		// open, hence collapse.
		holderData.btnExpandImageResource = index == -1 ? R.drawable.ic_expand : R.drawable.ic_collapse;
	}

	public void setBtnExpandImageResource(View commonView, int ressourceId) {
		ImageView btn = commonView.findViewById(R.id.btnExpandCollapse);
		btn.setImageResource(ressourceId);
		btn = commonView.findViewById(R.id.btnExpandCollapseBottom);
		btn.setImageResource(ressourceId);
	}

	private void setBtnExpandOnClickListener(View commonView, View.OnClickListener onClickListener) {
		ImageView btn = commonView.findViewById(R.id.btnExpandCollapse);
		btn.setOnClickListener(onClickListener);
		btn = commonView.findViewById(R.id.btnExpandCollapseBottom);
		btn.setOnClickListener(onClickListener);
	}

	/**
	 * Applies a mint group's open or closed state: children with visible coins show while it is
	 * open, the header shows while it is closed and some child has coins, then the columns are
	 * renumbered.
	 */
	private void updateUIMintGroup(final CoinSetView coinSetMintGroupView) {
		UIMintGroupSetting uiMintGroupSetting = getOrCreateUIMintGroupSetting(coinSetMintGroupView.coinSet.getKey());
		boolean isVisible = coinSetMintGroupView.isMintGroup();
		boolean opened = true;
		if (isVisible) {
			// A group counts as open only when its setting is open and German mints are collected,
			// so it stays closed when that preference is off.
			opened = uiMintGroupSetting.opened && currentPrefs.prefCollectGermanMints;
		}

		boolean isOneChildVisible = false;
		if (coinSetMintGroupView.childCoinSetViews != null) {
			for (CoinSetView coinSetView : coinSetMintGroupView.childCoinSetViews) {
				boolean hasVisibleCoins = coinSetView.holderData.hasVisibleCoins();
				isOneChildVisible = isOneChildVisible || hasVisibleCoins;
				// Children without visible coins stay hidden even when the group is open.
				coinSetView.holderData.setVisibility(opened && hasVisibleCoins ? View.VISIBLE : View.GONE);
			}
		}
		// Example: closed group with one child holding coins shows the header; closed with all
		// children empty hides everything.
		coinSetMintGroupView.holderData.setVisibility(opened ? View.GONE : isOneChildVisible ? View.VISIBLE : View.GONE);
		// Renumbering keeps scrollToCoinSetView's column lookup in step with the change.
		updateRecyclerViewPositions();
	}

	/**
	 * Recreates the header row object and configures the title texts, the custom-coin button and
	 * the EU flags, which switch between overview and year view.
	 */
	private void prepareCommonCoinSetView() {
		// Index -1 marks the header, which is not part of coinSetViews.
		commonCoinSetView = new CoinSetView(this, -1, new CoinSetViewHolderData(-1));
		commonCoinSetViewView = findViewById(R.id.common_coin_set);
		TextView textView;
		commonCoinSetView.setStatisticView(findViewById(R.id.coinSetStatistics));
		textView = getTitleView(commonCoinSetViewView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, globalPrefs.prefTextSize1);
		textView.setText(getString(currentCountry.getNameResId()));

		textView = getTitleBottomView(commonCoinSetViewView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, globalPrefs.prefTextSize1);
		textView.setVisibility(getTitleBottomVisibility());

		// The custom coin button gets an image and handler only when non-standard coins are
		// collected; buildScreenFinish decides its visibility.
		if( currentPrefs.isCollectNonStdCoins() ) {
			View customCoinImageView = getCommonCoinSetViewCoinView(10);
			customCoinImageView.setBackgroundDrawable(getCoinImg(R.drawable.add_custom_2_euro_coin));
			customCoinImageView.setOnClickListener(new MyAdd2EuroClickListener(this, currentCountry, currentPrefs, currentUser));
		}

		// Flags are hidden by default and shown only for the EU.
		setFlagVisibility(commonCoinSetViewView, View.GONE, false);
		if( isEU() ) {
			setFlagVisibility(commonCoinSetViewView, View.VISIBLE, currentPrefs.prefDontCollectStandardCoins);
			setFlagImageResource(commonCoinSetViewView, R.drawable.flag_eu_switch);
			// The year view hides the bottom flag; the overview shows the EU flag there.
			if( euViewAsYearView ) {
				ImageView flagBottom = commonCoinSetViewView.findViewById(R.id.flagBottom);
				flagBottom.setVisibility(View.GONE);
			}
			else {
				ImageView flagBottom = commonCoinSetViewView.findViewById(R.id.flagBottom);
				flagBottom.setImageResource(R.drawable.flag_eu);
			}
			// The flag toggles between overview and year view, and each switch is recorded in
			// history.
			setFlagOnClickListener(commonCoinSetViewView, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( ! euViewAsYearView ) {
						switchEuToYearView();
					}
					else {
						switchEuToCountryView();
					}
				}
			});
		}
	}

	public TextView getTitleView(View view) {
		return view.findViewById(R.id.coinSetTitle);
	}

	public TextView getTitleBottomView(View view) {
		return view.findViewById(R.id.coinSetTitleBottom);
	}

	/**
	 * With top=true only the top flag changes; otherwise both do.
	 */
	private void setFlagVisibility(View commonView, int visibility, boolean top) {
		ImageView btn = commonView.findViewById(R.id.flag);
		btn.setVisibility(visibility);
		if( ! top ) {
			btn = commonView.findViewById(R.id.flagBottom);
			btn.setVisibility(visibility);
		}
	}

	private void setFlagOnClickListener(View commonView, View.OnClickListener onClickListener) {
		ImageView btn = commonView.findViewById(R.id.flag);
		btn.setOnClickListener(onClickListener);
		btn = commonView.findViewById(R.id.flagBottom);
		btn.setOnClickListener(onClickListener);
	}

	private void setFlagImageResource(View commonView, int resId) {
		ImageView btn = commonView.findViewById(R.id.flag);
		btn.setImageResource(resId);
		btn = commonView.findViewById(R.id.flagBottom);
		btn.setImageResource(resId);
	}

	/**
	 * The bottom title is hidden when standard coins are not collected.
	 */
	private int getTitleBottomVisibility() {
		if( currentPrefs.prefDontCollectStandardCoins ) {
			return View.GONE;
		}
		return View.VISIBLE;
	}

	/**
	 * Header slot text is the country count string, with the trading variant for trading
	 * collections, or empty when statistics are off.
	 */
	private void updateCommonCoinText(TextView textView, int coinIndex) {
		String text = "";
		if( currentPrefs.prefShowStatistics ) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, globalPrefs.prefTextSize2);
			if (isTradingUser()) {
				text = countryStatData.getCountsStrForTradingUser(coinIndex);
			} else {
				text = countryStatData.getCountsStr(coinIndex);
			}
		}
		textView.setText(text);
	}

	public static String getDefaultLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * "L" and "M" pick the large and medium sizes; any other value falls back to small.
	 */
	public int getImageSize() {
		if( globalPrefs.prefCurrentImageSize.equals("L") ) {
			return imgSizeLarge;
		}
		if( globalPrefs.prefCurrentImageSize.equals("M") ) {
			return imgSizeMedium;
		}
		return imgSizeSmall;
	}

	private Drawable getCoinImg(int resourceId) {
		return CoinHelper.getCoinImg(this, resourceId, getImageSize());
	}

	/**
	 * Saves, drops references to header views so that updateStatistics stops touching them, and
	 * detaches the coin listener.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.i("Eurocoins", "onStop called");
		save();

		// updateStatistics checks commonCoinSetView for null after this.
		commonCoinSetView = null;
		countryStatisticsView = null;
		if( currentUser != null ) {
			currentUser.removeCoinListener(this);
		}
	}

	public void setPhotoListener(PhotoListener photoListener) {
		this.photoListener = photoListener;
	}


	/**
	 * Reacts to changes reported by a collection. Sync or edits of a trading collection refresh
	 * the toolbar and the trade check, while downloads or coin-set changes rebuild the whole
	 * screen.
	 */
	@Override
	public void collectionChanged(User user, Coin coin, Action action) {
		// A null action is ignored.
		if( action == null ) return;
		switch(action) {
			case SYNCED:
			case CHANGED:
				if( isTradingUser() ) {
					this.buildActionBar();
					currentUser.asTradingUser().checkTradingCoins(this);
				}
				break;
			// A full rebuild, so the build guard applies and a call during a running build is
			// dropped.
			case DOWNLOADED:
			case COINSET:
				this.buildScreen(null);
				break;
		}
	}

	public Country getCurrentCountry() {
		return currentCountry;
	}

	public int getImgSizeSmall() {
		return imgSizeSmall;
	}

	public CollectingPreferences getCurrentPrefs() {
		return currentPrefs;
	}


	public CollectingPreferencesGlobal getGlobalPrefs() {
		return globalPrefs;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public int getImgSizeMedium() {
		return imgSizeMedium;
	}

	public BackupManager getBackupManager() {
		return backupManager;
	}

	public String getEmail() {
		return email;
	}

	public boolean isAccountActive() {
		return emailConfirmed;
	}

	public MultiUser getMultiUser() {
		return multiUser;
	}

	public LayoutInflater getVi() {
		return vi;
	}

	public DialogInterface.OnClickListener getLastShownVersionListener() {
		return lastShownVersionListener;
	}

	/**
	 * Moves the current collection between cloud and device management. It locks editing first,
	 * shares the collection when needed and retries, then uploads before switching to cloud or
	 * downloads and rebuilds before switching to device.
	 */
	public void setCollectionManagedBy(final boolean uploadCloudOnly) {
		// Locking first saves pending changes and releases any edit token.
		if( ! modeLocked ) {
			setModeLocked(true);
		}
		// Unshared collections are shared with the user's own email, and the method then reruns
		// from the success callback.
		if( ! currentUser.isShared() ) {
			backupManager.shareCollection(currentUser, email, false, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if( !response.success ) return;
					setCollectionManagedBy(uploadCloudOnly);
				}
			});
			return;
		}
		final HttpHelper.HttpRequestListener listener = new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response response) {
				if (!response.success) return;
				NoteManager.getInstance().showNotification(uploadCloudOnly ? R.string.collection_now_online_managed : R.string.collection_now_device_managed);
			}
		};
		// Cloud management: upload first, then the management switch with a notification.
		if( uploadCloudOnly ) {
			BackupManager.getInstance().uploadCollection(currentUser, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (!response.success) return;
					backupManager.setCollectionManagedBy(currentUser, uploadCloudOnly, listener);
				}
			});
		}
		else {
			// Device management: download, rebuild on the main thread, and switch only after the
			// rebuild finished, without a notification.
			UserHelper.getInstance(uuid).downloadCollection(currentUser, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (!response.success) return;
					mainUIHandler.post(new Runnable() {
						@Override
						public void run() {
							buildScreen(new BuildScreenListener() {
								@Override
								public void finished() {
									backupManager.setCollectionManagedBy(currentUser, uploadCloudOnly, null);
								}

								@Override
								public void setUserCoinData(CollectedCoin collectedCoin) {

								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * In the EU view, slot 8 is the 2 euro slot that buildScreenYear maps to coin 14 or 7.
	 */
	public boolean isEUView2Euro(int coinIndex) {
		return isEU() && coinIndex == 8;
	}

	public boolean isEU() {
		return currentCountry == Countries.country_EU;
	}

	/**
	 * Connectivity changes trigger a session check; registered in processOnResume and unregistered
	 * in onPause.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkSession();
		}
	};

	/**
	 * Refreshes after one coin changed: recomputes the slot, updates the column and trading
	 * baskets, and then the statistics texts. It repeats the update for the parent mint group and
	 * refreshes the header statistics only at the top level.
	 */
	public void updateStatistics(CoinSetViewHolderData holderData, CoinSetView coinSetView, int coinIndex, Coin coin) {
		setCoinProperties(holderData, coin, coinIndex, coinSetView);
		coinSetView.updateView(coin, coinIndex);
		if( isTradingUser() ) {
			TradingHelper.buildTradingBaskets(this, currentUser.asTradingUser(), coinListTop, coinListBottom);
		}
		// With statistics hidden, only the coin and baskets are updated.
		if( ! currentPrefs.prefShowStatistics ) return;
		boolean showFullStatFormat = CoinHelper.hasCoinStatisticsFullFormat(coinSetViews);
		// A change in statistics format redraws every column; otherwise only this column is
		// redrawn.
		if( this.showFullStatFormat != showFullStatFormat ) {
			this.showFullStatFormat = showFullStatFormat;
			for (int j = 0; j < coinSetViews.size(); j++) {
				updateStatisticText(j);
			}
		}
		else {
			updateStatisticText(coinSetView.column);
		}
		// A child updates its group header with the same coin, and the header's own call then
		// refreshes the country totals.
		if( coinSetView.parentCoinSetView != null ) {
			updateStatistics(coinSetView.parentCoinSetView.holderData, coinSetView.parentCoinSetView, coinIndex, coin);
			return;
		}

		// update upper statistics
		countryStatData = CoinHelper.calcCountryStatistic(coinSetViews);

		// Header totals are recalculated from all columns before the text is set.
		StatisticHelper.setStatText(countryStatisticsView, CoinHelper.getCoinStatisticsStrings(countryStatData, showFullStatFormat, currentUser.isTradingUser() ), currentPrefs);

		// onStop clears the header, so late updates stop here.
		if( commonCoinSetView == null ) return;
		// Slots above 8 count toward header slot 8. Example: coinIndex 12 updates slot 8.
		int commonCoinIndex = Math.min(coinIndex, 8);
		View commonView = getCommonCoinSetViewCoinView(commonCoinIndex);
		TextView textView = commonView.findViewById(R.id.coinTextView);
		updateCommonCoinText(textView, commonCoinIndex);

	}

	/**
	 * Redraws the statistics of the column at position j, but only when that view's column equals
	 * j.
	 */
	private void updateStatisticText(int j) {
		CoinSetView coinSetView = coinSetViews.get(j);
		if( coinSetView.column != j ) return;
		StatisticHelper.setStatText(coinSetViews.get(j).getStatisticsView(j), CoinHelper.getCoinStatisticsStrings(coinSetViews.get(j).statData, showFullStatFormat, currentUser.isTradingUser()), currentPrefs);
	}

	/**
	 * Forwards camera, gallery and crop results to the registered PhotoListener. Nothing happens
	 * without one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if( requestCode == MY_REQUEST_CAMERA ) {
			// if click on add new coin image/photo was performed
			Log.i("eurocoins", "onActivityResult MY_REQUEST_CAMERA: " + resultCode);

			if( photoListener != null ) {
				photoListener.imageTaken(resultCode);
			}
		}
		else if( requestCode == MY_REQUEST_PIC_GALLERY_PICTURE ) {
			Log.i("eurocoins", "onActivityResult MY_REQUEST_PIC_GALLERY_PICTURE: " + resultCode);

			if( photoListener != null ) {
				// A cancelled pick can deliver null data, so the listener gets a null Uri.
				Uri imageUri = data != null ? data.getData() : null;
				photoListener.imageSelected(resultCode, imageUri);

			}
		}
		else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			// if user want to crop an existing coin photo
			Log.i("eurocoins", "onActivityResult CROP_IMAGE_ACTIVITY_REQUEST_CODE: " + resultCode);
			if( photoListener != null ) {
				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				Log.i("eurocoins", "onActivityResult CropImage.ActivityResult: " + resultCode);
				// Success logs the cropped path and the error code shows the crop error; other
				// codes, such as cancel, only reach the listener.
				if (resultCode == Activity.RESULT_OK) {
					Log.i("eurocoins","cropped image: " + result.getUri().getPath());
				} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
					NoteManager.getInstance().showNotification("Cropping failed: " + result.getError());
				}
				// The listener gets every crop result code, including errors.
				photoListener.imageCropped(resultCode);
			}
		}
	}

	public Database getDatabase() {
		return database;
	}

	public ArrayList<CoinSetView> getCoinSetViews() {
		return coinSetViews;
	}

	public DialogHelper getDialogHelper() {
		return dialogHelper;
	}

	/**
	 * Stored here for other classes.
	 */
	public long getLastHowToUnlockTime() {
		return lastHowToUnlockTime;
	}

	public void setLastHowToUnlockTime(long lastHowToUnlockTime) {
		this.lastHowToUnlockTime = lastHowToUnlockTime;
	}

	public boolean getModeLocked() {
		return modeLocked;
	}

	public boolean getEuViewAsYearView() {
		return euViewAsYearView;
	}

	public Stack<HistoryItem> getHistoryItems() {
		return historyItems;
	}

	public boolean getLoadImageErrorShown() {
		return loadImageErrorShown;
	}

	public void setLoadImageErrorShown(boolean loadImageErrorShown) {
		this.loadImageErrorShown = loadImageErrorShown;
	}

	public int getExpandCollapsImageSize() {
		return expandCollapsImageSize;
	}

	public boolean getShowFullStatFormat() {
		return showFullStatFormat;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public String getDsgvoPrefKey() {
		return dsgvoPrefKey;
	}
}
