/*
 * Keeps this app's collections in step with a backup server. It writes local backup files, uploads
 * and downloads collections, shares and links them, runs the trading workflow, manages edit locks
 * and handles coin images and account settings. Most public operations first check connectivity.
 * They then call a static HttpHelper method with a script URI and the current sessionId, and wrap
 * the caller's listener in an inner listener. That listener reports errors through NoteManager and
 * runs handleSessionResponse, which clears an expired session and starts a new login. All calls
 * share sessionId and sessionExpires, which only createEcSession and updateSessionId fill. One
 * instance is kept in a static field that getInstance(MainActivity, ...) replaces.
 */
package de.talrafen.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.talrafen.R;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.Database;
import de.talrafen.model.SharedCollection;
import de.talrafen.model.TradingUser;
import de.talrafen.model.User;
import de.talrafen.view.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupManager {
	/**
	 * Marks local backup files; deleteOldBackups treats any file in the files directory that
	 * starts with it as a backup.
	 */
	public static final String MY_FILENAME_BACKUP_PREFIX = "backup_euro_coin_list_";
	/**
	 * Read from a system property with a built-in fallback. Every script URI below is concatenated
	 * from it once, when the class is initialized, so changing the property later has no effect on
	 * them.
	 */
	public static final String BACKUP_SERVER = System.getProperty("de.talrafen.server", "https://backup.example/");
	public static final String BACKUP_SERVER_UPLOAD_BACKUP_SCRIPT_URI = BACKUP_SERVER + "uploadBackup.php";
	public static final String BACKUP_SERVER_LIST_BACKUPS_SCRIPT_URI = BACKUP_SERVER + "listBackups.php";
	public static final String BACKUP_SERVER_DOWNLOAD_BACKUP_SCRIPT_URI = BACKUP_SERVER + "downloadBackup.php";
	public static final String BACKUP_SERVER_DOWNLOAD_LINKED_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "downloadLinkedCollection.php";
	public static final String BACKUP_SERVER_REGISTER_EMAIL_SCRIPT_URI = BACKUP_SERVER + "registerEmail.php";
	public static final String BACKUP_SERVER_DELETE_ONLINE_ACCOUNT_SCRIPT_URI = BACKUP_SERVER + "registerDeleteAccount.php";
	public static final String BACKUP_SERVER_UPDATE_ACCOUNT_SCRIPT_URI = BACKUP_SERVER + "updateAccount.php";
	public static final String BACKUP_SERVER_DELETE_OLD_BACKUPS_SCRIPT_URI = BACKUP_SERVER + "deleteOldBackups.php";
	public static final String BACKUP_SERVER_SHARE_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "shareCollection.php";
	public static final String BACKUP_SERVER_RETRACT_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "retractCollection.php";
	public static final String BACKUP_SERVER_LIST_SHARED_COLLECTIONS_SCRIPT_URI = BACKUP_SERVER + "listSharedCollections.php";
	public static final String BACKUP_SERVER_LINK_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "linkCollection.php";
	public static final String BACKUP_SERVER_DELETE_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "deleteCollection.php";
	public static final String BACKUP_SERVER_UNLINK_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "unlinkCollection.php";
	public static final String BACKUP_SERVER_CREATE_EC_SESSION_SCRIPT_URI = BACKUP_SERVER + "createSession.php";
	public static final String BACKUP_SERVER_SEND_UUID_SCRIPT_URI = BACKUP_SERVER + "sendUuid.php";
	public static final String BACKUP_SERVER_UPLOAD_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "uploadCollection.php";
	public static final String BACKUP_SERVER_SET_COLLECTION_MANAGED_SCRIPT_URI = BACKUP_SERVER + "setCollectionManaged.php";
	public static final String BACKUP_SERVER_REQUEST_EDIT_TOKEN_SCRIPT_URI = BACKUP_SERVER + "requestEditToken.php";
	public static final String BACKUP_SERVER_RELEASE_EDIT_TOKEN_SCRIPT_URI = BACKUP_SERVER + "releaseEditToken.php";
	public static final String BACKUP_SERVER_LIST_TRADING_PARTNERS_SCRIPT_URI = BACKUP_SERVER + "listTradingPartners.php";
	public static final String BACKUP_SERVER_SET_DSGVO_ACKED = BACKUP_SERVER + "setDsgvoAcked.php";
	public static final String BACKUP_SERVER_LIST_TRANSFERABLE_COLLECTIONS_SCRIPT_URI = BACKUP_SERVER + "listTransferableCollections.php";
	public static final String BACKUP_SERVER_TRANSFER_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "transferCollection.php";
	public static final String BACKUP_SERVER_RESET_TRADING_PARTNERS_SCRIPT_URI = BACKUP_SERVER + "resetTradingPartners.php";
	public static final String BACKUP_SERVER_ADD_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "addCollection.php";
	public static final String BACKUP_SERVER_ADD_TRADING_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "addTradingCollection.php";
	public static final String BACKUP_SERVER_CONFIRM_TRADING_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "confirmTrade.php";
	public static final String BACKUP_SERVER_EXECUTE_TRADING_COLLECTION_SCRIPT_URI = BACKUP_SERVER + "executeTrade.php";
	public static final String BACKUP_SERVER_UPLOAD_COIN_IMAGE_SCRIPT_URI = BACKUP_SERVER + "uploadCoinImage.php";
	public static final String BACKUP_SERVER_DELETE_COIN_IMAGE_SCRIPT_URI = BACKUP_SERVER + "deleteCoinImage.php";
	public static final String BACKUP_SERVER_REPORT_COIN_IMAGE_SCRIPT_URI = BACKUP_SERVER + "reportCoinImage.php";
	public static final String BACKUP_SERVER_DOWNLOAD_COIN_IMAGE_SCRIPT_URI = BACKUP_SERVER + "downloadCoinImage.php";
	public static final String BACKUP_SERVER_LIST_REPORTED_COIN_IMAGES_SCRIPT_URI = BACKUP_SERVER + "listReportedCoinImages.php";
	/**
	 * Passed to the HttpHelper upload methods as the property name under which the file is sent.
	 */
	public static final String BACKUP_SERVER_FILE_PROPERTY = "backup_file";
	/**
	 * Set only by getInstance(MainActivity, Database, String); getInstance() returns whatever was
	 * stored last.
	 */
	private static BackupManager instance;
	private Context context;
	private String uuid;
	private Database database;
	/**
	 * Null until a login succeeds, and reset to null when the server reports an expired or invalid
	 * session.
	 */
	private String sessionId;
	/**
	 * Starts at construction time, so isSessionActive is false until a login moves it 24 hours
	 * ahead.
	 */
	private Date sessionExpires = new Date(System.currentTimeMillis());
	private NoteManager noteManager;
	/**
	 * True while a login request is in flight; createEcSession uses it so that only one login runs
	 * at a time.
	 */
	private AtomicBoolean pendingSessionRequest = new AtomicBoolean(false);

	public BackupManager(Context context, Database database, String uuid) {
		this.context = context;
		this.database = database;
		// NoteManager is looked up once here and used for every notification and log entry below.
		this.noteManager =  NoteManager.getInstance();
		this.uuid = uuid;
	}

	/**
	 * Uploads a backup for each own collection that is flagged dirty and is not a trading, compare
	 * or multi collection. It returns early when offline, when the account is inactive or when
	 * there are no collections. Each upload is started on its own inside the loop, so a failure
	 * for one user does not stop the others.
	 */
	public void createBackup(final MainActivity mainActivity) {
		if(!isInternetAvailable())
			return;
		if(mainActivity.isAccountActive()) {
			ArrayList<User> users = database.getMyCollections();
			if (users.size() == 0)
				return;
			for (final User curUser : users) {
				try {
					if (curUser.isDirtyBackup() && !curUser.isTradingUser() && !curUser.isCompareUser() && !curUser.isMultiUser())
						createBackupForUser(curUser, new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if (!response.success) {
									// handle transferred collections
									String[] values = response.output.split(";");
									if(values.length == 3) {
										if( values[0].equals("01") || values[0].equals("02")) {
											UserHelper.getInstance().deleteUser(mainActivity, curUser, false);
											NoteManager.getInstance().showNotification(R.string.collection_transferred_title, curUser.getName());
											mainActivity.synchronizeShares(false);
										}
									} else {
										// Failures without three parts are split into the
										// inactive-account case and a generic error, which logs
										// the HTTP code, message and raw output.
										if (response.output.equals("account not active"))
											noteManager.showNotification(R.string.account_not_activated);
										else {
											noteManager.addNotification("Upload error. Http-code:" + response.httpCode + " " + response.message + " '" + response.output + "'");
											noteManager.showNotification(R.string.backup_upload_error);
										}
									}
								}
							}
						});
				} catch(Exception e) {
					// Catching here keeps the loop going for the remaining users when starting one
					// upload throws.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes the user into a week-stamped file in the app's files directory and then uploads
	 * that file. Because the name depends only on the year, the week and the user name, repeated
	 * backups within the same week overwrite the same file. If writing fails, the listener gets
	 * the synthetic "Internal Check" failure and nothing is uploaded.
	 */
	public void createBackupForUser(final User user, final HttpHelper.HttpRequestListener listener) {
		final String currentBackup = getUserBackupFilename(user);
		final File fileCurrentBackup = new File(context.getFilesDir(), currentBackup);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(fileCurrentBackup));
			database.saveUser(user, writer);
		} catch(Exception e) {
			noteManager.addNotification(e.getLocalizedMessage());
			noteManager.showNotification(R.string.error_saving_collection, UserHelper.getInstance().getVisibleName(user));
			e.printStackTrace();
			sendRequestAborted(listener);
			return;
		} finally {
			// The writer is closed on both the success and the error path; a failure while closing
			// is only printed.
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i("Eurocoins", "current backup: " + currentBackup);
		if(isInternetAvailable()) {
			HttpHelper.HttpRequestListener internListener = new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (!response.success) {
						// On failure the session may be reset and a new login started, but this
						// upload is not repeated; on success the user is told that its backup was
						// uploaded.
						handleSessionResponse(response, true);
					} else {
						user.backupUploaded(false);
					}
					// The caller's listener receives the server response whether the upload
					// succeeded or not.
					sendRequestFinished(listener, response);
				}
			};
			HttpHelper.uploadBackup(fileCurrentBackup.getAbsolutePath(),
					BACKUP_SERVER_UPLOAD_BACKUP_SCRIPT_URI, BACKUP_SERVER_FILE_PROPERTY, sessionId, user.getUcid(), user.getName(),
					user.getPublicName(), internListener);
		} else {
			noteManager.showNotification(R.string.no_internet_no_backup);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void getBackupFilenames(final HttpHelper.HttpRequestListener httpListener) {
		if(isInternetAvailable()) {
			// The caller's listener is handed to HttpHelper directly, so no session-expiry
			// handling happens for this request.
			HttpHelper.getBackupFilenames(BACKUP_SERVER_LIST_BACKUPS_SCRIPT_URI, sessionId, httpListener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(httpListener);
		}
	}

	public void downloadBackup(final String backupName, final File targetFile,
						final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// The backup is selected by backupName and the collection id argument is null, the
			// reverse of downloadLinkedCollection.
			HttpHelper.downloadFile(BACKUP_SERVER_DOWNLOAD_BACKUP_SCRIPT_URI, backupName, targetFile, false, sessionId,  null, listener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void downloadLinkedCollection(final File targetFile, String ucid,
						   final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// Here the collection is selected by ucid and no file name is sent.
			HttpHelper.downloadFile(BACKUP_SERVER_DOWNLOAD_LINKED_COLLECTION_SCRIPT_URI, null, targetFile, false, sessionId, ucid, listener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	/**
	 * Called first by most network methods. It returns false when the platform reports no active
	 * network, so those methods can fail fast with a synthetic response.
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager connMgr=(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private String getUserBackupFilename(final User user) {
		// GregorianCalendar uses the default time zone and locale, so the week number follows the
		// locale's week rules. In week 7 of year Y, a user named Main gets
		// backup_euro_coin_list_Y_7_Main.txt.
		Calendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		String name = user.getName();
		return getBackupFilenamePrefix(year, week) + name + ".txt";
	}

	private String getBackupFilenamePrefix(int year, int week) {
		// The trailing underscore keeps weeks apart when matching by prefix. For example, "…_Y_1_"
		// is not a prefix of "…_Y_12_", so a week-1 prefix never matches week-12 files.
		return MY_FILENAME_BACKUP_PREFIX + year + "_" + week + "_";
	}

	/**
	 * Deletes every local backup file whose name lacks the current week's prefix. If the account
	 * is active, it then asks the server to delete its old backups, sending the same year and
	 * week.
	 */
	public void deleteOldBackups(final MainActivity mainActivity, final HttpHelper.HttpRequestListener listener) {
		Calendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int week = calendar.get(Calendar.WEEK_OF_YEAR);
		String currentPrefix = getBackupFilenamePrefix(year, week);
		final StringBuilder localDeletedFiles = new StringBuilder(100);
		String[] files = context.fileList();
		for(String fileName : files) {
			if (fileName.startsWith(MY_FILENAME_BACKUP_PREFIX) && !fileName.startsWith(currentPrefix)) {
				context.deleteFile(fileName);
				localDeletedFiles.append(fileName);
				localDeletedFiles.append("\n");
			}
		}
		if(mainActivity.isAccountActive()) {
			if (isInternetAvailable()) {
				HttpHelper.deleteOldBackups(BACKUP_SERVER_DELETE_OLD_BACKUPS_SCRIPT_URI, sessionId, year, week, new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						// The summary shows "-/-" for the local side when nothing was deleted. The
						// server side also shows "-/-" unless the request succeeded with non-empty
						// output, in which case that output is shown.
						String localFileName = localDeletedFiles.length() > 0 ? localDeletedFiles.toString() : "-/-";
						String serverFileName = response.success && !response.output.isEmpty() ? response.output : "-/-";
						noteManager.showNotification(R.string.deletedBackups, localFileName, serverFileName);
						sendRequestFinished(listener, response);
					}
				});
			} else {
				noteManager.showNotification(R.string.no_internet);
				sendInternetNotAvailableResponse(listener);
			}
		}
	}

	public void sendUuid(final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// Only the session id is passed; this class adds no other argument to the request.
			HttpHelper.sendSimpleRequest(BACKUP_SERVER_SEND_UUID_SCRIPT_URI, sessionId, listener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void registerEmail(final String email, final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			HttpHelper.sendSimpleEmailRequest(BACKUP_SERVER_REGISTER_EMAIL_SCRIPT_URI, sessionId, email, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					// A session error here clears the session and starts a background login, but
					// the registration itself is not resent.
					handleSessionResponse(response, true);
					sendRequestFinished(listener, response);
				}
			});
		} else {
			noteManager.showNotification(R.string.no_internet_no_registration);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void shareCollection(final User user, final String targetEmail, final boolean manualTrigger,
								final HttpHelper.HttpRequestListener listener) {
		// "?" is refused with the synthetic "Internal Check" failure, according to the log text
		// because trading users are shared another way.
		if(targetEmail.equals("?")) {
			Log.i("eurocoins", "for trading users call shareCollectionWithoutBackup directly");
			sendRequestAborted(listener);
		} else {
			// A fresh backup is written and uploaded first; the share request runs only after that
			// upload succeeds.
			createBackupForUser(user, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (response.success) {
						// The share names the week-stamped backup file that was just uploaded,
						// recomputed from the current year and week.
						HttpHelper.shareCollection(BACKUP_SERVER_SHARE_COLLECTION_SCRIPT_URI, getUserBackupFilename(user),
								sessionId, targetEmail, user.getUcid(),
								user.getName(), user.getPublicName(), new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if (!response.success) {
									handleSessionResponse(response, true);
									noteManager.addNotification("Error: " + response.output);
									// A reply starting with "mail address invalid" gets its own
									// message naming the target address; other failures get a
									// generic share error.
									if (response.output.startsWith("mail address invalid"))
										noteManager.showNotification(R.string.not_registered_user_email, targetEmail);
									else
										noteManager.showNotification(R.string.share_with_error, targetEmail);
								} else {
									// The wildcard target "*" gets no success popup, but it is
									// still recorded through addSharedEMail like any address.
									if (manualTrigger && !targetEmail.equals("*"))
										noteManager.showNotification(R.string.share_with_ok, targetEmail);
									user.addSharedEMail(targetEmail);
								}
								sendRequestFinished(listener, response);
							}
						});
					}
				}
			});
		}
	}

	public void retractCollection(final String ucid, final String targetEmail,
								  final HttpHelper.HttpRequestListener listener) {
		// No connectivity check or session handling is done here; failures are only logged before
		// the listener is called.
		HttpHelper.retractCollection(BACKUP_SERVER_RETRACT_COLLECTION_SCRIPT_URI,
				sessionId, targetEmail, ucid, new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						if (!response.success) {
							NoteManager.getInstance().addNotification("Error: " + response.output);
						}
						sendRequestFinished(listener, response);
					}
				});
	}

	/**
	 * manualTrigger only controls whether an inactive account causes a popup, so requests started
	 * without it stay quiet about that case.
	 */
	public void listSharedCollections(final boolean requestGuestCollections, final HttpHelper.HttpRequestListener listener, final boolean manualTrigger) {
		if(isInternetAvailable()) {
			HttpHelper.listSharedCollections(BACKUP_SERVER_LIST_SHARED_COLLECTIONS_SCRIPT_URI, sessionId,
					requestGuestCollections, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (!response.success) {
						handleSessionResponse(response, true);
						if(response.output.equals("account not active")) {
							if(manualTrigger)
								noteManager.showNotification(R.string.account_not_activated);
						}
						else
							noteManager.addNotification(response.output);
					}
					sendRequestFinished(listener, response);
				}
			});
		}
	}

	public void linkCollection(final File targetFile, final SharedCollection sharedCollection,
							   final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// On success the server output is the collection content, which is written to
			// targetFile. A write failure flips success to false so the caller sees a failure. The
			// listener is called directly, so it must not be null.
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_LINK_COLLECTION_SCRIPT_URI,
					sessionId, sharedCollection.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if (!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
								noteManager.showNotification(R.string.sync_collection_error, sharedCollection.getName());
							}
							else
								try {
									saveStringToFile(targetFile, response.output);
								} catch (Exception e) {
									response.success = false;
									noteManager.addNotification(e.getLocalizedMessage());
									noteManager.showNotification(R.string.sync_collection_error, sharedCollection.getName());
								}
							listener.finished(response);
						}
					});
		}
	}

	/**
	 * Overwrites targetFile with data using FileWriter's default charset. An IOException from
	 * writing propagates to the caller; a failure while closing is only printed.
	 */
	private void saveStringToFile(final File targetFile, final String data) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(targetFile));
			writer.write(data);
		} finally {
			if(writer != null)
				try { writer.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}

	public void deleteCollection(final User user, final HttpHelper.HttpRequestListener httpListener) {
		if(isInternetAvailable()) {
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_DELETE_COLLECTION_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if (!response.success) {
								handleSessionResponse(response, true);
								// The log entry uses the response message rather than its output,
								// unlike the other handlers.
								noteManager.addNotification(response.message);
								noteManager.showNotification(R.string.sync_collection_error, user.getName());
							}
							sendRequestFinished(httpListener, response);
						}
					});
		} else {
			sendInternetNotAvailableResponse(httpListener);
		}
	}

	public void unlinkCollection(final String ucid, final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// Failures are logged and may reset the session; no popup is shown.
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_UNLINK_COLLECTION_SCRIPT_URI,
					sessionId, ucid, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if (!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
							}
							sendRequestFinished(listener, response);
						}
					});
		}
	}

	public File getLinkedCollectionFile(String ucid) {
		// The file is named from the ucid alone; for example, ucid "ab12" maps to linked_ab12.txt
		// in the app's files directory.
		return new File(context.getFilesDir(), "linked_" + ucid + ".txt");
	}

	public void updateUuid(String uuid) {
		// The new value is used by the next createEcSession login and by
		// UserHelper.getInstance(uuid) calls in this class.
		this.uuid = uuid;
	}

	public static BackupManager getInstance(MainActivity mainActivity, Database database, String uuid) {
		// Builds a fresh instance on every call, so sessionId and sessionExpires start over and
		// the previous instance's session is dropped.
		instance = new BackupManager(mainActivity, database, uuid);
		return instance;
	}

	public static BackupManager getInstance() {
		// Returns null until getInstance(MainActivity, Database, String) has been called once.
		return instance;
	}

	public void downloadAndUpdateCollection(final SharedCollection sharedCollection,
										final HttpHelper.HttpRequestListener listener) {
		// An own collection is downloaded straight over its regular user file; any other
		// collection goes to its linked_<ucid> file.
		final File targetFile = sharedCollection.getUser().isMyCollection() ?
				new File(context.getFilesDir(), UserHelper.getUserFilename(sharedCollection.getUser())) :
				getLinkedCollectionFile(sharedCollection.getUcid());
		downloadLinkedCollection(targetFile, sharedCollection.getUcid(),
				new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						if(!response.success) {
							handleSessionResponse(response, true);
							// The extra log line is written only for httpCode -1; every failure
							// shows the sync error popup.
							if(response.httpCode == -1)
								noteManager.addNotification("Error code: " + response.httpCode + " " + response.output + "\n");
							noteManager.showNotification(R.string.sync_collection_error, sharedCollection.getName());
						} else {
							// load former coins for trading user
							if (sharedCollection.getUser().isTradingUser())
								sharedCollection.getUser().getCoins();
							// The downloaded file is parsed against the existing user object and
							// then deleted, whatever the parse result.
							User loadedUser = database.readUser(sharedCollection.getUser(), targetFile);
							Log.i("Eurcoins", "Delete " + targetFile.getAbsolutePath());
							targetFile.delete();
							if(loadedUser == null) {
								noteManager.addNotification("Unable to load downloaded collection");
								noteManager.showNotification(R.string.sync_collection_error, sharedCollection.getName());
								// A parse failure turns the response into a failure, so the caller
								// cannot treat the sync as done.
								response.success = false;
							} else {
								database.saveUser(loadedUser);
								// The synchronized date is cleared and the server timestamp is
								// taken from the shared collection's last update. Collecting
								// preferences are then synced with the user's stored shared
								// preferences.
								loadedUser.setSynchronizedDate(null);
								loadedUser.setServerTimestamp(sharedCollection.getLastUpdate().getTime());
								UserHelper.getInstance(uuid).syncCollectingPrefs(loadedUser.getCollectingPreferences(),
										UserHelper.getInstance().getSharedPrefs(context.getApplicationContext(), loadedUser),
										false);
								noteManager.showNotification(R.string.sync_collection_ok, sharedCollection.getName());
								// user notifications for trading
								if(loadedUser.isTradingUser()) {
									TradingUser loadedTradingUser = (TradingUser)loadedUser;
									// For trading collections, a turn to edit only triggers a
									// notice. A confirmed trade is converted and saved, but only
									// if its base collection still exists locally. The confirmed
									// direction is inverted when that base is not one of the
									// user's own collections.
									if (loadedTradingUser.isEditingAllowed()) {
										noteManager.showNotification(R.string.trading_your_turn, loadedTradingUser.getPublicName());
									} else if (loadedTradingUser.isConfirmed()) {
										User baseUser = database.getUserByUcid(loadedTradingUser.getInitUcidBaseCollection());
										if (baseUser != null) {
											loadedTradingUser.setInvertConfirmedDirection(!baseUser.isMyCollection());
											UserHelper.convertToConfirmedTrade(loadedTradingUser);
											Database.getInstance().saveUser(loadedTradingUser);
											noteManager.showNotification(R.string.trading_confirmed,
													loadedTradingUser.getPublicName(), sharedCollection.getTargetEmail());
										} else
											NoteManager.getInstance().showNotification(R.string.collection_deleted, loadedTradingUser.getInitUcidBaseCollection());
										// This runs for every confirmed trade, whether or not the
										// base collection was found.
										loadedTradingUser.getCollectingPreferences().dataIsOnlineCollection = false;
									}
								}
								loadedUser.downloaded();
							}
						}
						sendRequestFinished(listener, response);
					}
				});
	}

	public void uploadCollection(final User user, final HttpHelper.HttpRequestListener listener) {
		// A trading collection is uploaded only when it is this user's turn to edit. Otherwise it
		// is marked as not uploaded, and the caller gets an empty successful response without any
		// request being sent.
		if(user.isTradingUser() && !user.asTradingUser().isEditingAllowed()) {
			user.uploaded(false);
			sendRequestFakeOk(listener);
		} else if (isInternetAvailable()) {
			HttpHelper.uploadCollection(new File(context.getFilesDir(), UserHelper.getUserFilename(user)).getAbsolutePath(),
					BACKUP_SERVER_UPLOAD_COLLECTION_SCRIPT_URI, BACKUP_SERVER_FILE_PROPERTY, sessionId,
					user.getUcid(), user.getName(), user.getPublicName(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							// The upload flag follows the HTTP result before the reply body is
							// parsed, so it stays true even when the body reports a problem.
							user.uploaded(response.success);
							if (!response.success) {
								handleSessionResponse(response, true);
							} else {
								// A successful reply has the form "code;value". For "00",
								// values[1] is parsed as a long and used as milliseconds since the
								// epoch, so "00;1500" gives a timestamp 1.5 s after the epoch.
								String[] values = response.output.split(";");
								// Codes "01" to "04" only show notices or dialogs. A reply with a
								// single part shows a sync error, but success stays true.
								if(values.length > 1) {
									if (values[0].equals("00"))
										user.setServerTimestamp(new Date(Long.parseLong(values[1])));
									else if(values[0].equals("01"))
										NoteManager.getInstance().showNotification(R.string.collection_not_online_managed);
									else if(values[0].equals("02"))
										handleCollectionLockedByOtherDeviceUpload(user,  R.string.collection_not_locked, listener);
									else if(values[0].equals("03"))
										handleCollectionLockedByOtherDeviceUpload(user, R.string.collection_editing_locked, listener);
									else if(values[0].equals("04"))
										NoteManager.getInstance().addNotification(R.string.not_your_trading_turn, user.getName());
								} else
									NoteManager.getInstance().showNotification(R.string.sync_collection_error, user.getName());
							}
							// The listener is called here right away, even when a lock dialog was
							// opened. If the user then forces the lock, uploadCollection runs
							// again with the same listener, which receives a second response.
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	/**
	 * Asks whether to force the edit lock. If the user confirms, the lock is taken with force set
	 * and the collection is uploaded again once that succeeds; refusing or a failed lock request
	 * ends without further calls.
	 */
	private void handleCollectionLockedByOtherDeviceUpload(final User user, int errorMessageRes,
														   final HttpHelper.HttpRequestListener listener) {
		DialogHelper.getInstance().showDlgForceUnlockEditing(errorMessageRes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								requestEditToken(user, true, new HttpHelper.HttpRequestListener() {
									@Override
									public void finished(HttpHelper.Response response) {
										if(response.success) {
											uploadCollection(user, listener);
										}
									}
								});
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//do nothing at the moment
								break;
						}
					}
				});
	}

	/**
	 * Logs in with the device uuid and the app version code. The compareAndSet lets only one login
	 * run at a time; a call made while another is pending returns without calling its listener.
	 */
	public void createEcSession(final HttpHelper.HttpRequestListener httpListener) {
		if(!isInternetAvailable()) {
			sendInternetNotAvailableResponse(httpListener);
			return;
		}
		if (pendingSessionRequest.compareAndSet(false, true)) {
			HttpHelper.sendLoginRequest(BACKUP_SERVER_CREATE_EC_SESSION_SCRIPT_URI, uuid, getVersionCode(), new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					// tryAgain is false here so that a failed login does not start another login
					// from inside its own callback.
					handleSessionResponse(response, false);
					// Only a 64-character reply counts as a session id. It is valid for 24 × 60 ×
					// 60000 = 86,400,000 ms, which is 24 hours.
					if (response.success && response.output.length() == 64) {
						noteManager.addNotification(R.string.logged_in);
						sessionId = response.output;
						sessionExpires = new Date(System.currentTimeMillis() +
								24 * 60 * 60000);
					} else {
						// Any other reply is forced to failure, and "id unknown" is not logged.
						response.success = false;
						if (!response.output.equals("id unknown")) {
							noteManager.addNotification(response.output);
							noteManager.addNotification(R.string.login_error);
						}
					}
					// The flag is cleared before the listener runs, so the listener can start a
					// new login itself.
					pendingSessionRequest.set(false);
					sendRequestFinished(httpListener, response);
				}
			});
		}
	}

	public int getVersionCode() {
		// Falls back to this fixed value when the package lookup fails, after showing an internal
		// error notice.
		int versionCode = 94;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			noteManager.showNotification("Internal error. Wrong package name: " + context.getPackageName() +
					"; " + e.getLocalizedMessage());
		}
		return versionCode;
	}

	/**
	 * Skips the callback when no listener was given, for example for the background login started
	 * by handleSessionResponse.
	 */
	private void sendRequestFinished(HttpHelper.HttpRequestListener listener,
									 final HttpHelper.Response response) {
		if(listener != null)
			listener.finished(response);
	}

	/**
	 * Reports a local refusal as a failed response with output "Internal Check" and no server
	 * contact.
	 */
	private void sendRequestAborted(HttpHelper.HttpRequestListener listener) {
		if(listener == null)
			return;
		HttpHelper.Response response = new HttpHelper.Response();
		response.success = false;
		response.output = "Internal Check";
		listener.finished(response);
	}

	/**
	 * Reports success with empty output without contacting the server; uploadCollection uses it
	 * for trading collections that may not be edited.
	 */
	private void sendRequestFakeOk(HttpHelper.HttpRequestListener listener) {
		if(listener == null)
			return;
		HttpHelper.Response response = new HttpHelper.Response();
		response.success = true;
		response.output = "";
		listener.finished(response);
	}

	/**
	 * The output text "Internet not available" lets callers tell this case apart from server
	 * failures.
	 */
	private void sendInternetNotAvailableResponse(HttpHelper.HttpRequestListener listener) {
		if(listener == null)
			return;
		HttpHelper.Response invalidResponse = new HttpHelper.Response();
		invalidResponse.success = false;
		invalidResponse.output = "Internet not available";
		listener.finished(invalidResponse);
	}

	/**
	 * Acts only on failed responses. A null output becomes "" so that this method and the callers'
	 * later equals calls do not meet null. The three session-loss replies clear the session and
	 * expire it at once. With tryAgain set, a new login starts without a listener, and the
	 * original request is not repeated.
	 */
	private void handleSessionResponse(HttpHelper.Response response, boolean tryAgain) {
		if(!response.success) {
			if(response.output == null)
				response.output = "";
			if(response.output.equals("wrong app version"))
				noteManager.showNotification(R.string.wrong_app_version_update);
			else if(response.output.equals("session expired") ||
					response.output.equals("invalid token") ||
					response.output.equals("login requested")) {
				sessionId = null;
				sessionExpires = new Date(System.currentTimeMillis());
				if(tryAgain) {
					noteManager.addNotification(R.string.session_expired_try_again);
					createEcSession(null);
				}
			}
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getSessionExpires() {
		return sessionExpires;
	}

	public void updateSessionId(String sessionId, Date sessionExpires, HttpHelper.HttpRequestListener listener) {
		// The check is on the current session, not on the values passed in. While the current
		// session is inactive, the given values are ignored and a login is started instead.
		if(!isSessionActive()) {
			createEcSession(listener);
			return;
		}
		this.sessionId = sessionId;
		this.sessionExpires = sessionExpires;
	}

	public boolean isSessionActive() {
		// Both conditions are needed, because handleSessionResponse nulls the id and login sets
		// the expiry. After a login at time t, the session counts as active until t plus
		// 86,400,000 ms.
		return sessionId != null && sessionExpires.getTime() > System.currentTimeMillis();
	}

	public void setCollectionManagedBy(final User user, final boolean sharedManaged,
									   final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			HttpHelper.setCollectionManaged(BackupManager.BACKUP_SERVER_SET_COLLECTION_MANAGED_SCRIPT_URI,
					sessionId, user.getUcid(), sharedManaged, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if (!response.success) {
						handleSessionResponse(response, true);
						noteManager.addNotification(response.output);
						noteManager.showNotification(R.string.set_collection_modus_error);
					} else {
						// The local online-collection flag changes only after the server accepts
						// the new mode, so a failure leaves it as it was.
						user.getCollectingPreferences().dataIsOnlineCollection = sharedManaged;
					}
					sendRequestFinished(listener, response);
				}
			});
		} else {
			noteManager.showNotification(R.string.no_internet_no_modus_on_offline);
			sendInternetNotAvailableResponse(listener);
		}
	}

	/**
	 * Locks the local collection on server.
	 */
	public void requestEditToken(final User user, final boolean forceLock,
								 final HttpHelper.HttpRequestListener listener) {
		// Trading collections go through three local checks before any request. A server timestamp
		// later than the device clock means the clock is behind. The trade may already be
		// confirmed, or it may not be this user's turn. Each of these returns the "Internal Check"
		// failure.
		if(user.isTradingUser()) {
			final TradingUser tradingUser = user.asTradingUser();
			if (user.getServerTimestamp().getTime() > System.currentTimeMillis()) {
				noteManager.addNotification("Server time: " + user.getServerTimestamp().getTime());
				noteManager.addNotification("Device time: " + System.currentTimeMillis());
				noteManager.showNotification(R.string.device_time_too_old);
				sendRequestAborted(listener);
				return;
			}
			if (tradingUser.isConfirmed()) {
				noteManager.showNotification(R.string.trading_confirmed_already, tradingUser.getStatus());
				sendRequestAborted(listener);
				return;
			}
			if (!tradingUser.isEditingAllowed()) {
				noteManager.showNotification(R.string.not_your_trading_turn);
				sendRequestAborted(listener);
				return;
			}
		}
		if (isInternetAvailable()) {
			HttpHelper.requestEditToken(BACKUP_SERVER_REQUEST_EDIT_TOKEN_SCRIPT_URI,
					sessionId, user.getUcid(), forceLock, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					// The reply must have exactly three ';'-separated parts: status, short owner
					// uuid and token. Anything else is a failure, and the listener is called
					// directly, so it must not be null.
					String[] values = response.output.split(";");
					if (!response.success || values.length != 3 || values.length < 3) {
						response.success = false;
						handleSessionResponse(response, true);
						noteManager.addNotification(response.output);
						noteManager.showNotification(R.string.request_edit_token_error);
						listener.finished(response);
						return;
					}
					String statusToken = values[0];
					String ownerUuidShort = values[1];
					String token = values[2];
					// With "00" the listener gets the reply unchanged, so the output still holds
					// the full three-part string.
					if (statusToken.equals("00")) {
						listener.finished(response);
					}
					else if (statusToken.equals("01")) { // token already set for this user
						// "01" means a lock exists. If the short owner uuid matches this device,
						// the output is replaced by the token; for example, "01;abcd;t9" gives
						// "t9". Otherwise the force-unlock dialog is shown.
						if(UserHelper.getInstance(uuid).getShortUuid().equals(ownerUuidShort)) {
							response.output = token;
							sendRequestFinished(listener, response);
						} else {
							handleCollectionLockedByOtherDeviceDownload(user, listener);
						}
					} else if (statusToken.equals("02")) {
						// With "02" the collection is downloaded again and the lock is requested
						// once more without force; a failed download ends silently without calling
						// the listener.
						UserHelper.getInstance().downloadCollection(user, new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if (!response.success)
									return;
								requestEditToken(user, false, listener);
							}
						});
					} else if(statusToken.equals("03")) {
						// Status codes other than "00" to "03" reach no branch, so the listener is
						// not called for them.
						NoteManager.getInstance().showNotification(R.string.not_your_trading_turn);
						sendRequestAborted(listener);
					}
				}
			});
		} else {
			noteManager.showNotification(R.string.no_internet_no_editing);
			sendInternetNotAvailableResponse(listener);
		}
	}

	/**
	 * If the user confirms, the latest server copy is downloaded before the lock is forced, so
	 * local edits start from the server state; refusing calls nothing.
	 */
	private void handleCollectionLockedByOtherDeviceDownload(final User user, final HttpHelper.HttpRequestListener listener) {
		DialogHelper.getInstance().showDlgForceUnlockEditing(R.string.collection_editing_locked,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								UserHelper.getInstance().downloadCollection(user, new HttpHelper.HttpRequestListener() {
									@Override
									public void finished(HttpHelper.Response response) {
										if (!response.success)
											return;
										requestEditToken(user, true, listener);
									}
								});
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//do nothing at the moment
								break;
						}
					}
				});
	}

	public void releaseEditToken(final User user, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_RELEASE_EDIT_TOKEN_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if (!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
								noteManager.showNotification(R.string.release_edit_token_error);
							}
							// The listener is called directly and must not be null.
							listener.finished(response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet_no_editing);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void getTradingPartners(final User user, final String term,
								   final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			CollectingPreferences collPref = user.getCollectingPreferences();
			// The search term and the global "my country only" preference of the user's collection
			// are sent along with its ucid.
			HttpHelper.sendListTradingPartnersRequest(BACKUP_SERVER_LIST_TRADING_PARTNERS_SCRIPT_URI,
					sessionId, user.getUcid(), term, collPref.globalPrefs.prefMyCountryOnly, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if(!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
							}
							sendRequestFinished(listener, response);
						}
					}
			);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void storeDsgvoAcked(final String dsgvoPrefKey, final String ackDate, final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// With no active session, this logs in first and calls itself again once the login
			// succeeds. A failed login ends here without calling the listener.
			if(!isSessionActive()) {
				createEcSession(new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						if(response.success)
							storeDsgvoAcked(dsgvoPrefKey, ackDate, listener);
					}
				});
				return;
			}
			HttpHelper.setDsgvoAcked(BACKUP_SERVER_SET_DSGVO_ACKED, sessionId, dsgvoPrefKey, ackDate, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if(!response.success) {
						handleSessionResponse(response, true);
						if (response.output.equals("account not active")) {
							noteManager.showNotification(R.string.account_not_activated);
						}
						else
							noteManager.addNotification(response.output);
					}
					sendRequestFinished(listener, response);
				}
			});
		}
	}

	public void getTransferableCollections(final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// Failures are logged and may reset the session; the reply is handed to the listener
			// unchanged.
			HttpHelper.sendSimpleRequest(BACKUP_SERVER_LIST_TRANSFERABLE_COLLECTIONS_SCRIPT_URI,
					sessionId, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if(!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
							}
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void transferCollections(final MainActivity mainActivity, final Map<String, String> backupsToTransfer,
									final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// Starts one download per map entry. The key is sent both as the file name and as the
			// collection id, while the value names the temporary local file and the imported
			// collection. The listener is called once per entry, and not at all for an empty map.
			for(final Map.Entry<String, String> entry : backupsToTransfer.entrySet()) {
				final File targetFile = new File(context.getFilesDir(),
						"euro_coin_list__" + entry.getValue() + ".txt");
				final String backupName = entry.getValue();
				// Compares each key with the first key the key set yields, so only that entry's
				// imported collection is shown after import.
				final boolean showUser = entry.getKey()
						.equals(backupsToTransfer.keySet().iterator().next());
				HttpHelper.downloadFile(BACKUP_SERVER_TRANSFER_COLLECTION_SCRIPT_URI, entry.getKey(),
						targetFile, false, sessionId, entry.getKey(), new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if(response.success) {
									User user = Database.getInstance().importUser(targetFile, backupName, false, true);
									Database.getInstance().saveUser(user);
									// The temporary download file is removed once the imported
									// user has been saved.
									targetFile.delete();
									NoteManager.getInstance().addNotification("Imported: " + user.getName());
									if (showUser)
										mainActivity.switchToUser(user, true, null);
								}
								else {
									NoteManager.getInstance().addNotification(response.output);
									NoteManager.getInstance().showNotification(R.string.transfer_collection_error, backupName);
								}
								sendRequestFinished(listener, response);
							}
						});
			}
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void resetTradingPartners(final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// A failure is logged and shown as a general sync error.
			HttpHelper.sendSimpleRequest(BACKUP_SERVER_RESET_TRADING_PARTNERS_SCRIPT_URI,
					sessionId, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if(!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
								noteManager.showNotification(R.string.sync_collections_error);
							}
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void addCollection(final User user, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			// Registers the collection on the server under its ucid and name.
			HttpHelper.addCollection(BACKUP_SERVER_ADD_COLLECTION_SCRIPT_URI,
					sessionId, user.getUcid(), user.getName(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if(!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
								noteManager.showNotification(R.string.sync_collections_error);
							}
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void addTradingCollection(final TradingUser user, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			// Both initial ucids, of the base collection and of the collection, are sent so the
			// server can relate the trading collection to them.
			HttpHelper.addTradingCollection(BACKUP_SERVER_ADD_TRADING_COLLECTION_SCRIPT_URI,
					sessionId, user.getUcid(), user.getName(),
					user.getInitUcidBaseCollection(), user.getInitUcidCollection(),
					new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if(!response.success) {
								handleSessionResponse(response, true);
								noteManager.addNotification(response.output);
								noteManager.showNotification(R.string.sync_collections_error);
							}
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void confirmTrade(final User user, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_CONFIRM_TRADING_COLLECTION_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					// The response is passed on as is, with no error notice and no session
					// handling.
					sendRequestFinished(listener, response);
				}
			});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void executeTrade(final TradingUser user, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			HttpHelper.sendSimpleCollectionRequest(BACKUP_SERVER_EXECUTE_TRADING_COLLECTION_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							// Like confirmTrade, the reply is passed on without any handling here.
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void uploadCoinImage(User user, File imageFile, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			// The image file is sent under the same file property used for backup uploads, tied to
			// the user's ucid.
			HttpHelper.uploadCoinImage(imageFile, BACKUP_SERVER_UPLOAD_COIN_IMAGE_SCRIPT_URI,
					BACKUP_SERVER_FILE_PROPERTY, sessionId, user.getUcid(),
					new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					sendRequestFinished(listener, response);
				}
			});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void deleteCoinImage(User user, File imageFile, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			HttpHelper.deleteCoinImage(imageFile, BACKUP_SERVER_DELETE_COIN_IMAGE_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							// The response is forwarded unchanged; errors are left to the caller.
							sendRequestFinished(listener, response);
						}
					});
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void reportCoinImage(User user, File imageFile, String message, final HttpHelper.HttpRequestListener listener) {
		if (isInternetAvailable()) {
			// The user's message is sent with the image reference; when offline, no notice is
			// shown before the synthetic failure.
			HttpHelper.reportCoinImage(imageFile, message, BACKUP_SERVER_REPORT_COIN_IMAGE_SCRIPT_URI,
					sessionId, user.getUcid(), new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							sendRequestFinished(listener, response);
						}
					});
		} else {
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void downloadCoinImage(String ucid, String imageName, File targetFile, final HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// The true flag distinguishes this call from the backup and collection downloads,
			// which pass false; the image is selected by its name and the ucid.
			HttpHelper.downloadFile(BACKUP_SERVER_DOWNLOAD_COIN_IMAGE_SCRIPT_URI, imageName, targetFile, true, sessionId, ucid, listener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void getReportedCoinImages(String ucid, HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// The caller's listener is handed to HttpHelper directly, so there is no session
			// handling here.
			HttpHelper.getReportedCoinImages(BACKUP_SERVER_LIST_REPORTED_COIN_IMAGES_SCRIPT_URI, sessionId, ucid, listener);
		} else {
			noteManager.showNotification(R.string.no_internet);
			sendInternetNotAvailableResponse(listener);
		}
	}

	public void storeCountryResidence(String countryCode, HttpHelper.HttpRequestListener listener) {
		if(isInternetAvailable()) {
			// The country code is sent through the update-account script; when offline, the
			// listener gets the synthetic failure without a notice.
			HttpHelper.updateAccount(BACKUP_SERVER_UPDATE_ACCOUNT_SCRIPT_URI, sessionId, countryCode, listener);
		} else
			sendInternetNotAvailableResponse(listener);
	}
}
