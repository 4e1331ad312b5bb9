/*
 * Sorts and labels coin collections (users) for lists, moves per-collection settings between
 * SharedPreferences and the model, and turns the server's semicolon-separated share listings into
 * a SharedCollectionsDiff. It also runs the trading flow: sending, confirming, merging and
 * executing trades through BackupManager, with results passed back through HttpRequestListener
 * callbacks. It also renames, links, splits and deletes collections in the Database singleton.
 * Instance methods use one shared UserHelper whose uuid is set through getInstance(uuid), and
 * getInstance() and updateUuid depend on that call having happened first. Per-collection settings
 * live in a SharedPreferences file named "user_" plus the collection name, so a rename has to move
 * that file.
 */
package de.talrafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import de.talrafen.R;
import de.talrafen.listener.BuildScreenListener;
import de.talrafen.listener.SelectUserListener;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinMap;
import de.talrafen.model.CollectedCoin;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.CollectingPreferencesGlobal;
import de.talrafen.model.CompareUser;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.MultiUser;
import de.talrafen.model.SharedCollection;
import de.talrafen.model.SharedCollectionsDiff;
import de.talrafen.model.TradingUser;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.view.GenericRowItem;
import de.talrafen.view.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UserHelper {
	/**
	 * SharedPreferences keys for per-collection state. savePrefs writes them, and
	 * syncCollectingPrefs reads the online-collection flag back.
	 */
	public static final String KEY_DATA_SERVER_TIMESTAMP = "server_timestamp";
	public static final String KEY_DATA_IS_DIRTY_SYNC = "data_is_dirty_sync";
	public static final String KEY_DATA_IS_DIRTY_BACKUP = "data_is_dirty_backup";
	public static final String KEY_DATA_SHARED_EMAILS = "data_shared_emails";
	public static final String KEY_DATA_SYNCHRONIZED_DATE = "data_syncronized";
	public static final String KEY_DATA_TRADING_CONFIRMED_BUT_EDITABLE = "trade_confirmed_but_editable";
	public static final String KEY_DATA_TRADING_EXECUTED = "trade_executed";
	public static final String KEY_DATA_IS_ONLINE_COLLECTION = "data_is_online_collection";
	public static final String KEY_COIN_SET_UI_SETTINGS = "coin_set_ui_settings";
	public static final String KEY_DATA_LAST_KNOWN_ORIG_NAME = "data_last_known_orig_name";

	/**
	 * Single-character markers. The "?" value is compared against a linked collection's owner when
	 * sorting, and against a trading user's status in getVisibleName.
	 */
	public static final String COMPARE_POSTFIX = "=";
	public static final String LINKED_POSTFIX = "*";
	public static final String TRADING_POSTFIX_UNKOWN = "?";
	public static final String TRADING_POSTFIX_NOT_MY_TURN = "#";
	public static final String TRADING_POSTFIX_MY_TURN = "+";
	public static final String TRADING_POSTFIX_CONFIRMED = "!";
	public static final String TRADING_POSTFIX_EXECUTED = "$";

	/**
	 * Shared instance. It is created by the first getInstance(uuid) call and stays null until
	 * then.
	 */
	private static UserHelper instance;

	/**
	 * Source for getShortUuid. Each getInstance(uuid) call and updateUuid replace it.
	 */
	private String uuid;

	/**
	 * Time when reported coin images were last fetched. checkReportedImages uses it to wait at
	 * least ten minutes between fetches.
	 */
	private Date lastShownReportedCoinImages;

	private UserHelper(String uuid) {
		super();
		this.uuid = uuid;
	}

	/**
	 * Creates the shared instance on the first call. Later calls keep that same object and only
	 * replace its uuid, so all holders see the newest value.
	 */
	public static UserHelper getInstance(String uuid) {
		if (instance == null) {
			instance = new UserHelper(uuid);
		} else {
			instance.uuid = uuid;
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(uuid) has been called once.
	 */
	public static UserHelper getInstance() {
		return instance;
	}

	/**
	 * For a trading user, the compare user decides which of its two collections owns the coin
	 * entry at this data position. Every other user owns its own coins.
	 */
	public static User getOwnerOfCoin(User currentUser, int currentUserDataPos) {
		if (currentUser.isTradingUser()) {
			CompareUser compareUser = currentUser.asTradingUser().getCompareUser();
			return compareUser.getCollectionToUse(currentUserDataPos);
		} else {
			return currentUser;
		}
	}

	/**
	 * Orders trade partners by country of residence first, then by name. The country test is by
	 * reference, so two collections that share the same Country object fall through to the name
	 * comparison.
	 */
	public static Comparator<? super SharedCollection> getTraderComperator() {
		return new Comparator<SharedCollection>() {
			@Override
			public int compare(SharedCollection c1, SharedCollection c2) {
				if (c1.getCountryResidence() != c2.getCountryResidence()) {
					return Countries.getCountryComparator().compare(c1.getCountryResidence(), c2.getCountryResidence());
				} else {
					return c1.getName().compareTo(c2.getName());
				}
			}
		};
	}

	/**
	 * Orders users by the group number from getUserSortTypeIndex. Within one group it orders them
	 * by name, ignoring case, so "anna" and "Bert" sort as a, b.
	 */
	public static Comparator<? super User> getUserComparator(final MainActivity mainActivity) {
		return new Comparator<User>() {
			@Override
			public int compare(User c1, User c2) {
				Integer i1 = getUserSortTypeIndex(mainActivity, c1);
				Integer i2 = getUserSortTypeIndex(mainActivity, c2);
				if (i1.equals(i2)) {
					return c1.getName().compareToIgnoreCase(c2.getName());
				} else {
					return i1.compareTo(i2);
				}
			}
		};
	}

	/**
	 * Group numbers for list order. Plain own collections are 1, linked ones are 2, 5 or 6, multi
	 * views are 3, compare views are 4, open trades are 7 and executed trades are 8. The
	 * instanceof checks run in this order, so the first matching type decides the group.
	 */
	private static Integer getUserSortTypeIndex(MainActivity mainActivity, User u) {
		if (u instanceof MultiUser) {
			return 3;
		} else if (u instanceof CompareUser) {
			return 4;
		} else if (u instanceof TradingUser) {
			if (u.asTradingUser().isExecuted()) {
				return 8;
			} else {
				return 7;
			}
		} else if (u instanceof User) {
			if (u.isLinkedCollection()) {
				// When the activity reports its own linked collection, every linked user lands in
				// group 2. Otherwise a linked user whose owner is the unknown marker "?" goes to
				// group 6, and all other linked users go to group 5.
				if (mainActivity.isMyOwnLinkedCollection()) {
					return 2;
				} else if (u.getOwner().equals(UserHelper.TRADING_POSTFIX_UNKOWN)) {
					return 6;
				} else {
					return 5;
				}
			} else {
				return 1;
			}
		} else {
			// Reached only when u is null, since every non-null argument is a User.
			return 99;
		}
	}

	/**
	 * Sorts in place for the caller: the list is copied to an array, sorted, then cleared and
	 * refilled. Arrays.sort on objects is stable, so users with equal group and name keep their
	 * earlier order.
	 */
	public static void sortUsers(ArrayList<User> users, MainActivity mainActivity) {
		User[] sortedUserArray = new User[users.size()];
		users.toArray(sortedUserArray);
		Arrays.sort(sortedUserArray, UserHelper.getUserComparator(mainActivity));
		users.clear();
		for (User user : sortedUserArray) {
			users.add(user);
		}
	}

	/**
	 * Builds a whole row item just to read its icon, so the icon always matches the one shown in
	 * lists.
	 */
	public static int getUserIcon(User user, Context context) {
		return createGenericUserRowItem(user, context).iconResId;
	}

	/**
	 * Fills a list row with a name, an optional second line and an icon. The defaults are the
	 * visible name, no second line and the plain user icon, and the branches below replace them
	 * for trading, multi and linked collections.
	 */
	public static GenericRowItem createGenericUserRowItem(User user, Context context) {
		String subText = null;
		int iconResId = R.drawable.ic_action_user;

		GenericRowItem item = new GenericRowItem();
		DialogHelper.getInstance().setTextSizes(item);
		item.text = getVisibleName(user);
		item.textItem2 = subText;
		item.iconResId = iconResId;

		// A trade is shown as "collection -> base collection" when this side started it, and
		// reversed when the partner did. Either way the own side comes first.
		if (user.isTradingUser()) {
			TradingUser tradingUser = user.asTradingUser();

			CompareUser compareUser = tradingUser.getCompareUser();
			item.text = getVisibleName(compareUser.getCollection());
			item.textItem2 = "-> " + getVisibleName(compareUser.getBaseCollection());
			if (!tradingUser.isMyselfInitiator()) {
				item.text = getVisibleName(compareUser.getBaseCollection());
				item.textItem2 = "-> " + getVisibleName(compareUser.getCollection());
			}
			int traderTypeStrResId = 0;
			// Only locked trades get a status suffix: executed, confirmed, or waiting. An editable
			// trade just gets the friend icon.
			if (!tradingUser.isEditingAllowed()) {
				if (tradingUser.isExecuted()) {
					traderTypeStrResId = R.string.executed_trade_type;
					iconResId = R.drawable.ic_dialog_email;
				} else if (tradingUser.isConfirmed()) {
					iconResId = R.drawable.ic_action_licenses;
					traderTypeStrResId = R.string.confirmed_trade_type;
				} else {
					iconResId = R.drawable.ic_menu_clock;
					traderTypeStrResId = R.string.waiting_trade_type;
				}
			} else {
				iconResId = R.drawable.ic_menu_friend_one;
			}
			// A zero resource id means no status applies, so the second line gets no suffix in
			// that case.
			if (traderTypeStrResId > 0) {
				item.textItem2 += " (" + context.getText(traderTypeStrResId) + ")";
			}

		} else if (user.isMultiUser()) {
			MultiUser multiUser = (MultiUser) user;

			item.textItem2 = joinUsers(multiUser.getUsers());
			iconResId = R.drawable.ic_user_multi;

		} else if (user.isLinkedCollection()) {
			// Linked collections show who they belong to: a public one shows the
			// trading-collection label, and any other shows its owner's address.
			if (user.isPublicCollection()) {
				item.textItem2 = context.getString(R.string.linked_for_trading_collection_type);
				iconResId = R.drawable.ic_menu_friend_one;
			} else {
				item.textItem2 = user.getOwner();
				iconResId = R.drawable.ic_menu_friend_one;
			}
		}

		// Written again because the branches above change only the local iconResId after the first
		// assignment.
		item.iconResId = iconResId;
		return item;
	}

	/**
	 * Joins the visible names with ", ". An empty list gives "", and one user gives just that
	 * name.
	 */
	public static String joinUsers(ArrayList<User> users) {
		String empfaenger = "";
		for (User user : users) {
			if (!empfaenger.isEmpty()) {
				empfaenger += ", ";
			}
			empfaenger += getVisibleName(user);
		}
		return empfaenger;
	}

	/**
	 * Picks the drawable id of the next action the trade needs, or 0 when there is none. For
	 * example, an editable trade with tradable coins, that is not confirmed, holds coins and has
	 * no unsynced changes, returns the licenses icon. The same trade with unsynced changes returns
	 * the send icon.
	 */
	public static int getNextTradingAction(TradingUser tradingUser, boolean hasTradableCoins, String uuid) {
		if (tradingUser.isEditingAllowed()) {
			if (hasTradableCoins) {
				if (tradingUser.isConfirmedButEditable()) {
					return R.drawable.ic_dialog_email;
				} else {
					// Uses the shared instance with the given uuid, so this static method also
					// replaces the helper's uuid.
					if (!(getInstance(uuid).hasCoins(tradingUser))) {
						// no coins:
						return R.drawable.ic_action_help;
					} else {
						if (!tradingUser.isDirtySync()) {
							return R.drawable.ic_action_licenses;
						} else {
							return R.drawable.ic_menu_send;
						}
					}
				}
			} else {
				// With no tradable coins left, a trade that is confirmed but still editable offers
				// only the edit action.
				if (tradingUser.isConfirmedButEditable()) {
					return R.drawable.ic_action_mode_edit;
				}
			}
		} else if (!tradingUser.isExecuted()) {
			// A locked trade that is confirmed but not yet executed offers the mail action.
			// Executed trades get 0.
			if (tradingUser.isConfirmed()) {
				return R.drawable.ic_dialog_email;
			}
		}
		return 0;
	}

	/**
	 * Copies app-wide settings from SharedPreferences into the model. The text sizes are stored as
	 * strings and parsed here.
	 */
	public void syncCollectingPrefsGlobal(CollectingPreferencesGlobal collectingPrefs,
										  SharedPreferences sharedPref, boolean readFromPrefs) {
		collectingPrefs.prefLanguage = sharedPref.getString("pref_language", MainActivity.getDefaultLanguageCode());

		collectingPrefs.prefCurrentImageSize = sharedPref.getString("pref_size", "S");

		String textSize = sharedPref.getString("pref_text_size_1", "8");
		// An empty stored value falls back to the default, because Integer.parseInt("") would
		// throw.
		if (textSize.isEmpty()) textSize = "8";
		collectingPrefs.prefTextSize1 = Integer.parseInt(textSize);

		textSize = sharedPref.getString("pref_text_size_2", "16");
		if (textSize.isEmpty()) textSize = "16";
		collectingPrefs.prefTextSize2 = Integer.parseInt(textSize);

		textSize = sharedPref.getString("pref_text_size_3", "15");
		if (textSize.isEmpty()) textSize = "15";
		collectingPrefs.prefTextSize3 = Integer.parseInt(textSize);

		collectingPrefs.prefCountryResidence = sharedPref.getString("pref_country_residence", Countries.country_WORLD.getCountryCode());
		collectingPrefs.prefMyCountryOnly = sharedPref.getBoolean("pref_trading_partners_from_my_country_only", true);
		collectingPrefs.prefCoinPhotoSize = Integer.parseInt(sharedPref.getString("pref_coin_photo_size", "300"));
	}

	/**
	 * When readFromPrefs is true, the collecting rules are loaded from the preferences. When it is
	 * false, only the number of trading coins to keep is written back, so a value changed in the
	 * model reaches the stored settings. The display options below are always read.
	 */
	public void syncCollectingPrefs(CollectingPreferences collectingPrefs, SharedPreferences sharedPref, boolean readFromPrefs) {
		if (readFromPrefs) {
			collectingPrefs.prefDontCollectStandardCoins = sharedPref.getBoolean("pref_collect_two_euro_only", false);
			collectingPrefs.prefCollectYears = sharedPref.getBoolean("pref_collect_years", true);
			collectingPrefs.prefCollectGermanMints = sharedPref.getBoolean("pref_collect_german_mints", true);
			collectingPrefs.prefCollectGreece2002ForeignMints = sharedPref.getBoolean("pref_collect_greece_2002_foreign_mints", true);
			collectingPrefs.prefCollectSeries = sharedPref.getBoolean("pref_collect_series", false);
			collectingPrefs.prefCollectCommemorativeCoins = sharedPref.getBoolean("pref_collect_commemorative_coins", true);
			collectingPrefs.prefCollectOtherSpecialCoins = sharedPref.getBoolean("pref_other_special_coins", true);
			collectingPrefs.prefTradingCoinsToKeep = Integer.parseInt(sharedPref.getString("pref_trading_coins_to_keep", "1"));
			collectingPrefs.dataIsOnlineCollection = sharedPref.getBoolean(KEY_DATA_IS_ONLINE_COLLECTION, false);
		} else {
			// apply writes asynchronously, which is fine here because the values read afterwards
			// come from the same SharedPreferences object.
			SharedPreferences.Editor sPrefsEditor = sharedPref.edit();
			sPrefsEditor.putString("pref_trading_coins_to_keep", String.valueOf(collectingPrefs.prefTradingCoinsToKeep));
			sPrefsEditor.apply();
		}

		collectingPrefs.prefShowOnlyMissingCoins = sharedPref.getBoolean("pref_show_only_missing_coins", false);
		collectingPrefs.prefShowStatistics = sharedPref.getBoolean("pref_show_statistics", true);
		collectingPrefs.prefShowOfficialCoinSetMarker = sharedPref.getBoolean("pref_show_official_coin_set_marker", false);
		collectingPrefs.prefHideNotExistingCoins = sharedPref.getBoolean("pref_hide_not_existing_coins", false);
	}

	/**
	 * Sorts this device's own shares of the given type into updated, unchanged and removed lists.
	 * It then runs checkLinkedSharedCollections to fill in the linked side of the diff.
	 */
	public SharedCollectionsDiff checkSharedCollections(final MainActivity mainActivity, HttpHelper.Response ret,
														boolean collectionChangedByUser, String type) {
		final Set<String> existingUcids = new HashSet<String>();
		final List<SharedCollection> sharedCollections = createSharedCollections(ret, type);
		final ArrayList<SharedCollection> updatedSharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> unchangedSharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> removedSharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> updatedByServer = new ArrayList<SharedCollection>();

		for (SharedCollection collection : sharedCollections) {
			// No local user for this ucid means the collection is gone from this device, so it is
			// reported as removed, except for trading entries.
			if (collection.getUser() == null) {
				if (type != "trading") {
					removedSharedCollections.add(collection);
				}
			} else {
				updateCollectionParameter(collection);

				// Local unsynced changes win over server changes. Only clean, online-managed
				// collections whose server update is newer than the last download count as updated
				// by the server.
				if (collection.getUser().isDirtySync()) {
					updatedSharedCollections.add(collection);
				} else if (collection.getIsOnlineCollection() && collection.getLastUpdate() != null
						&& collection.getLastUpdate().after(collection.getDownloadedDate())) {
					updatedByServer.add(collection);
				} else {
					// The ucid set makes sure each collection shows up only once among the
					// unchanged entries, even if it is shared with several addresses.
					if (!existingUcids.contains(collection.getUcid())) {
						unchangedSharedCollections.add(collection);
						existingUcids.add(collection.getUcid());
					}
				}
			}
		}

		SharedCollectionsDiff sharedCollectionsDiff = new SharedCollectionsDiff();
		sharedCollectionsDiff.mySharedCollections.updatedSharedCollections = updatedSharedCollections;
		sharedCollectionsDiff.mySharedCollections.unchangedSharedCollections = unchangedSharedCollections;
		sharedCollectionsDiff.mySharedCollections.removedSharedCollections = removedSharedCollections;

		// The linked pass runs after the own-collection lists are set, because it assigns the
		// linkedCollections part of the same diff object.
		checkLinkedSharedCollections(mainActivity, sharedCollectionsDiff, ret,
				collectionChangedByUser, "linked");
		if (type == "trading") {
			checkLinkedSharedCollections(mainActivity, sharedCollectionsDiff, ret,
					collectionChangedByUser, "trading");
		}
		// Server-side changes to own online collections are added to the linked updates after the
		// passes, so the download path treats them like changed linked collections.
		sharedCollectionsDiff.linkedCollections.updatedSharedCollections.addAll(updatedByServer);

		return sharedCollectionsDiff;
	}

	/**
	 * Copies server-side facts onto the local user. A trading user takes the target address field
	 * as its trade status, and any other user records it as one more address it is shared with.
	 */
	public void updateCollectionParameter(SharedCollection collection) {
		User user = collection.getUser();
		if (user == null) return;
		user.getCollectingPreferences().dataIsOnlineCollection = collection.getIsOnlineCollection();
		if (user.isTradingUser()) {
			user.asTradingUser().setStatus(collection.getTargetEmail());
		} else {
			user.addSharedEMail(collection.getTargetEmail());
		}
	}

	/**
	 * Turns a confirmed trade into a compare view of two fresh collections built from the trade's
	 * starting ucids. Coins with negative counts go to the base collection, and zero or positive
	 * counts go to the other collection.
	 */
	public static void convertToConfirmedTrade(TradingUser tradingUser) {
		Log.i("Eurocoins", "Convert to confirmed trade");
		String newName = tradingUser.getPublicName();
		String publicName = newName;
		
		User baseCollectionObj = new User(tradingUser.getCollectingPreferences());
		baseCollectionObj.setUcid(tradingUser.getInitUcidBaseCollection());
		User collectionObj = new User(tradingUser.getCollectingPreferences());
		collectionObj.setUcid(tradingUser.getInitUcidCollection());

		// Exactly one of the two new collections is marked as not mine. Which one depends on
		// whether the confirmed direction was inverted.
		if (tradingUser.isInvertConfirmedDirection()) {
			Log.i("Eurocoins", "underlying collection was my collection");
			baseCollectionObj.setMyCollection(false);
		} else {
			Log.i("Eurocoins", "underlying baseCollection was my collection");
			collectionObj.setMyCollection(false);
		}

		// A public name "A<->B" names the base collection "A" and the other one "B". Any other
		// name leaves both new collections without a name set here.
		final String[] split = publicName.split("<->");
		if (split.length == 2) {
			newName = split[0];
			baseCollectionObj.setName(newName);
			baseCollectionObj.setPublicName(newName);

			newName = split[1];
			collectionObj.setName(newName);
			collectionObj.setPublicName(newName);
		}

		Map<Coin, ArrayList<UserCoinData>> myCoins = tradingUser.getCoins();
		for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : myCoins.entrySet()) {
			for (UserCoinData userCoinData : entry.getValue()) {
				if (userCoinData.getCount() < 0) {
					baseCollectionObj.addCoin(entry.getKey(), userCoinData);
				} else {
					collectionObj.addCoin(entry.getKey(), userCoinData);
				}
			}
		}

		tradingUser.setCompareUser(new CompareUser(baseCollectionObj, collectionObj));
		tradingUser.setName(publicName);
		tradingUser.setPublicName(publicName);
	}

	/**
	 * returns the shared collections with the given ucid, skipping those with the placeholder target e-mail "*"
	 */
	public List<SharedCollection> filterSharedCollectionsByUcid(List<SharedCollection> sharedCollections,
			String ucid) {
		List<SharedCollection> result = new LinkedList<SharedCollection>();
		for (SharedCollection shared : sharedCollections) {
			if (shared.getUcid().equals(ucid)) {
				if (!shared.getTargetEmail().equals("*")) {
					result.add(shared);
				}
			}
		}
		return result;
	}

	/**
	 * Sorts the server's list of collections shared with this device into newly shared, updated,
	 * removed and unchanged lists, and stores them in the linked part of the diff. When the
	 * request failed, all four lists are stored empty.
	 */
	public void checkLinkedSharedCollections(MainActivity mainActivity,
											 SharedCollectionsDiff sharedCollectionsDiff,
											 HttpHelper.Response ret, boolean collectionChangedByUser,
											 String type) {
		final ArrayList<SharedCollection> newlySharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> updatedSharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> removedSharedCollections = new ArrayList<SharedCollection>();
		final ArrayList<SharedCollection> unchangedSharedCollections = new ArrayList<SharedCollection>();

		if (ret.success) {
			final List<SharedCollection> receivedCollections = createSharedCollections(ret, type);

			for (SharedCollection collection : receivedCollections) {
				if (collection.getUser() != null) {
					updateCollectionParameter(collection);
					// Getting back one of my own non-trading collections means it was handed over
					// to someone else. The local copy is deleted, a notice is shown, and the entry
					// is listed as newly shared.
					if (collection.getUser().isMyCollection() && !collection.getUser().isTradingUser()) {
						UserHelper.getInstance().deleteUser(mainActivity, collection.getUser(), false);
						NoteManager.getInstance().showNotification(R.string.collection_transferred_title, collection.getUser().getName());
						newlySharedCollections.add(collection);
					} else {
						// Clearing the sync date marks the local copy as not yet synced for this
						// round.
						collection.getUser().setSynchronizedDate(null);

						if (collection.getUser().isTradingUser() && collection.getStatus().equals("unlinked")) {
							removedSharedCollections.add(collection);
						} else if ((collection.getLastUpdate() != null && collection.getLastUpdate()
								.after(collection.getDownloadedDate())) || collectionChangedByUser) {
							updatedSharedCollections.add(collection);
						} else {
							unchangedSharedCollections.add(collection);
						}
					}
				} else {
					// For a share with no local copy, a "linked" status means the server still
					// links it, so it is unlinked there. Status "-" or "unlinked" means it can be
					// offered as new. Any other status is ignored.
					if (collection.getStatus().equals("linked")) {
						BackupManager.getInstance().unlinkCollection(collection.getUcid(), null);
					} else if (collection.getStatus().equals("-") || collection.getStatus().equals("unlinked")) {
						newlySharedCollections.add(collection);
					}
				}
			}

			// Only the linked pass looks for local collections that have vanished from the server
			// list. Each one is wrapped in a SharedCollection with empty strings and null dates
			// that carries the user.
			if (type == "linked") {
				final List<User> sharedLinkedCollections = Database.getInstance().getLinkedCollections();
				for (User user : sharedLinkedCollections) {
					if (!containsUcid(user.getUcid(), receivedCollections)) {
						removedSharedCollections.add(new SharedCollection("", "", "", null, null, null, null, user, false, type, Countries.country_WORLD));
					}
				}

				final List<TradingUser> sharedTradingCollections = Database.getInstance().getTradingCollections();
				for (TradingUser user : sharedTradingCollections) {
					if (user.getServerTimestamp().getTime() != 0 && user.isMyselfInitiator()
							&& !containsUcid(user.getUcid(), receivedCollections)) {
						removedSharedCollections.add(new SharedCollection("", "", "", null, null, null, null, user, false, type, Countries.country_WORLD));
					}
				}
			}
		}

		sharedCollectionsDiff.linkedCollections.newlySharedCollections = newlySharedCollections;
		sharedCollectionsDiff.linkedCollections.updatedSharedCollections = updatedSharedCollections;
		sharedCollectionsDiff.linkedCollections.unchangedSharedCollections = unchangedSharedCollections;
		sharedCollectionsDiff.linkedCollections.removedSharedCollections = removedSharedCollections;

	}

	/**
	 * Linear search by ucid. It returns false for an empty list.
	 */
	private boolean containsUcid(String ucid, List<SharedCollection> sharedCollections) {
		for (SharedCollection linked : sharedCollections) {
			if (ucid.equals(linked.getUcid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the server reply, one share per line. The fields are: type, ucid, owner, address,
	 * download time, original name, last update, country code and management mode, in that order.
	 * "-" marks a missing time, and extra fields are kept as tokens.
	 */
	public List<SharedCollection> createSharedCollections(HttpHelper.Response ret, String type) {
		List<SharedCollection> sharedCollections = new LinkedList<SharedCollection>();
		String[] rows = ret.output.split("\n");
		for (String row : rows) {
			// Blank lines and HTML line breaks in the reply are skipped quietly.
			if (row.trim().isEmpty() || row.equals("<br />")) continue;

			String[] fields = row.split(";");
			// Short rows are reported to the user. Rows starting with "Unknown" are passed through
			// as server errors, and other short rows are reported as a bad format.
			if (fields.length < 9) {
				if (row.startsWith("Unknown")) {
					NoteManager.getInstance().showNotification("Error: " + row);
				} else {
					NoteManager.getInstance().showNotification("invalid shared connection format: " + row);
				}
			} else {
				String fieldType = fields[0];
				// Rows of other types are dropped without notice, so one reply can feed several
				// passes with different types.
				if (fieldType.equals(type)) {
					String ucid = fields[1];
					String owner = fields[2];
					String email = fields[3];

					GregorianCalendar downloadedDate = null;
					if (!fields[4].equals("-")) {
						downloadedDate = CalendarHelper.parseStandard(fields[4]);
					}

					String origName = fields[5];
					String lastUpdateString = fields[6];
					GregorianCalendar lastUpdate = null;
					if (!lastUpdateString.equals("-")) {
						lastUpdate = CalendarHelper.parseStandard(lastUpdateString);
						// A last-update time that does not parse drops the whole row after a
						// notice, instead of treating the time as missing.
						if (lastUpdate == null) {
							NoteManager.getInstance().showNotification("invalid date/time format: " + lastUpdateString);
							continue;
						}
					}
					String countryCode = fields[7];
					Country countryResidence = Countries.country_WORLD;

					User user = Database.getInstance().getUserByUcid(ucid);
					if (user == null) {
						Log.d("Eurocoins", "user is null: " + ucid);
					}

					// A trade partner's country comes from the row itself. For other types it
					// comes from the local user's residence setting, or stays WORLD when there is
					// no local user.
					if (type.equals("tradingpartner")) {
						countryResidence = Countries.getCountryByCountryCode(countryCode);
					} else {
						if (user != null) {
							countryResidence = Countries.getCountryByCountryCode(user.getCollectingPreferences().globalPrefs.prefCountryResidence);
						}
					}

					// Only the exact text "onlineManaged" marks a server-managed collection.
					boolean collectionIsOnlineManaged = fields[8].equals("onlineManaged");
					SharedCollection sharedCollection = new SharedCollection(ucid, owner, email, downloadedDate, origName, lastUpdate, countryCode, user, collectionIsOnlineManaged, type, countryResidence);
					sharedCollection.setTokens(fields);
					sharedCollections.add(sharedCollection);
				}
			}
		}
		return sharedCollections;
	}

	/**
	 * Whatever the branches evaluate, the result is the stored name. Lookups by visible name, such
	 * as getUserFromVisibleName, therefore match plain collection names.
	 */
	public static String getVisibleName(User user) {
		if (!user.isCompareUser()) {
			if (user.isTradingUser()) {
				TradingUser tu = (TradingUser) user;
				if (!tu.getStatus().equals(UserHelper.TRADING_POSTFIX_UNKOWN) && !tu.isEditingAllowed() && !tu.isExecuted()) {
					tu.isConfirmed();
				}
			} else {
				user.isMyCollection();
			}
		}
		return user.getName();
	}

	/**
	 * A random UUID string serves as the collection id.
	 */
	public static String createUcid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Writes the collection to the file and registers the file as plain text. It returns null on
	 * success, or the exception's localized message on failure.
	 */
	public String exportUser(Context context, User user, File file) {
		BufferedWriter bWriter = null;
		try {
			bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			Database.getInstance().saveUser(user, bWriter);
			AndroidHelper.registerFile(context, file, "text/plain");
		} catch (Exception e) {
			return e.getLocalizedMessage();
		} finally {
			// The writer is closed in every case. A failure while closing is only printed and does
			// not change the result.
			if (bWriter != null) {
				try {
					bWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * commit writes synchronously, so the file is already empty when this returns.
	 */
	public void deleteSharedPreferences(Context context, String username) {
		SharedPreferences sharedPrefsOld = context.getSharedPreferences("user_" + username, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefsOld.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Renames in the Database first. If the name did not change, the rename was refused and
	 * nothing else is touched.
	 */
	public void renameUser(Context context, User user, String newName) {
		String oldName = user.getName();
		// first change persistent data
		Database.getInstance().renameUser(user, newName);
		if (user.getName().equals(oldName))
			return; // name refused
		// a multi view names its members in its file
		for (User multiUser : Database.getInstance().getUsers())
			if (multiUser.isMultiUser() && ((MultiUser) multiUser).getUsers().contains(user))
				Database.getInstance().saveUser(multiUser);
		
		// then change local settings: the settings move to the new name
		SharedPreferences.Editor editor = getSharedPrefs(context, user).edit();
		for (Map.Entry<String, ?> entry : context.getSharedPreferences("user_" + oldName, Context.MODE_PRIVATE).getAll().entrySet()) {
			if (entry.getValue() instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
			else if (entry.getValue() instanceof Long) editor.putLong(entry.getKey(), (Long) entry.getValue());
			else if (entry.getValue() instanceof String) editor.putString(entry.getKey(), (String) entry.getValue());
		}
		editor.commit();
		// After the copy, savePrefs writes the current model values over it. The old file is
		// cleared last, since clearing it earlier would leave nothing to copy.
		savePrefs(context, user);
		deleteSharedPreferences(context, oldName);

		// Shared collections are uploaded again so their holders get the new name. Trades are left
		// out.
		if (user.isShared() && !user.isTradingUser()) {
			BackupManager.getInstance().uploadCollection(user, null);
		}
	}

	/**
	 * Uploads each of my collections that is shared or online-managed, has unsynced changes and is
	 * not a trade. The listener is passed to every upload, so it may be called once per upload.
	 */
	public void uploadDirtyCollections(HttpHelper.HttpRequestListener httpRequestListener) {
		for (User user : Database.getInstance().getMyCollections()) {
			boolean dataIsOnlineCollection = user.getCollectingPreferences().dataIsOnlineCollection;
			if (user.isShared() || dataIsOnlineCollection) {
				if (user.isDirtySync() && !user.isTradingUser()) {
					BackupManager.getInstance().uploadCollection(user, httpRequestListener);
				}
			}
		}
	}

	/**
	 * Short id made of the first two uuid characters plus one character for each of the next three
	 * hex pairs. For example, "3f2a9c01" gives "3f", then 2+10=12 -> 'c', 9+12=21 -> 'l' and 0+1=1
	 * -> '1', so the result is "3fcl1".
	 */
	public String getShortUuid() {
		String shortUuid = uuid.substring(0, 2);
		for (int i = 2; i < 8; i = i + 2) {
			shortUuid += getShortUuidChar(getShortUuidValue(i) + getShortUuidValue(i + 1));
		}
		return shortUuid;
	}

	/**
	 * Maps a pair sum from 0 to 30 onto '0'-'9' and then 'a'-'u'. For example, 10 becomes
	 * 10+39+48=97, 'a', and 30 becomes 'u'.
	 */
	private char getShortUuidChar(int item) {
		if (item >= 10) {
			item += 55 - 16;
		}
		item += 48;
		return (char) item;
	}

	/**
	 * Turns a digit or lowercase hex letter into 0 to 15. For example, 'a' is 97-48=49, minus 39
	 * gives 10. Uppercase letters would not map into this range.
	 */
	private int getShortUuidValue(int i) {
		int item = uuid.charAt(i) - 48;
		if (item >= 10) {
			item -= 55 - 16;
		}
		return item;
	}

	/**
	 * Builds a request description from the local user alone, with the last server timestamp as
	 * the download time, then downloads and merges the server copy.
	 */
	public void downloadCollection(final User user, final HttpHelper.HttpRequestListener httpRequestListener) {
		String type = user.isTradingUser() ? "trading" : "linked";

		GregorianCalendar mGregorianCalendar = new GregorianCalendar();
		mGregorianCalendar.setTime(user.getServerTimestamp());
		Country countryResidence = Countries.getCountryByCountryCode(user.getCollectingPreferences().globalPrefs.prefCountryResidence);

		SharedCollection sharedCollection = new SharedCollection(user.getUcid(), user.getOwner(),
				null, mGregorianCalendar, null, null, null, user,
				user.getCollectingPreferences().dataIsOnlineCollection, type,
				countryResidence);

		BackupManager.getInstance().downloadAndUpdateCollection(sharedCollection, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response ret) {
				// A failure is shown to the user, but the caller's listener is still called, so it
				// has to check ret.success itself.
				if (!ret.success) {
					NoteManager.getInstance().showNotification(R.string.sync_collection_error, getVisibleName(user));
				}
				if (httpRequestListener != null) {
					httpRequestListener.finished(ret);
				}
			}
		});
	}

	/**
	 * Downloads a linked collection. It offers to rename the local copy when the owner renamed the
	 * original, and redraws the screen if the current view includes it.
	 */
	public void updateLinkedCollection(final MainActivity mainActivity, final SharedCollection sharedCollection) {
		BackupManager.getInstance().downloadAndUpdateCollection(sharedCollection, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response ret) {
				// The reply can arrive after the activity has closed, and dialogs or redraws on a
				// finishing activity must be skipped.
				if (mainActivity.isFinishing()) {
					Log.i("Eurocoins", "Drop updateLinkedCollection");
					return;
				}
				if (!ret.success) {
					return;
				}

				// Only foreign, non-trading collections are checked, and only when the server's
				// original name differs from the last one the user answered for.
				if (!sharedCollection.getUser().isMyCollection() && !sharedCollection.getUser().isTradingUser() && !sharedCollection.getOrigName().equals(sharedCollection.getUser().getLastKnownOrigName())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.confirm_rename_collection_title)
							.setMessage(mainActivity.getString(R.string.confirm_rename_collection, sharedCollection.getUser().getName(), sharedCollection.getOrigName()))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The name is recorded before renaming, so the changed
									// original name is not offered again after this answer.
									sharedCollection.getUser().setLastKnownOrigName(sharedCollection.getOrigName());
									UserHelper.getInstance(uuid).renameUser(mainActivity.getApplicationContext(), sharedCollection.getUser(), sharedCollection.getOrigName());
									mainActivity.buildScreen(null);
								}
							});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Saying no also records the name, so the question is not asked again
							// for the same original name.
							sharedCollection.getUser().setLastKnownOrigName(sharedCollection.getOrigName());
						}
					});
					builder.show();

				}

				if (mainActivity.getCurrentUser().contains(sharedCollection.getUcid())) {
					mainActivity.buildScreen(null);
				}
			}
		});
	}

	/**
	 * The preferences file depends on the current name, which is why renameUser moves its
	 * contents.
	 */
	public SharedPreferences getSharedPrefs(Context context, User user) {
		return context.getSharedPreferences("user_" + user.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Stores the current model state under the KEY_ names. The server timestamp must not be null,
	 * a missing sync date is stored as 0, and the shared addresses are stored joined with ";".
	 */
	public void savePrefs(Context context, User user) {
		SharedPreferences sharedPrefs = getSharedPrefs(context, user);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(KEY_DATA_IS_ONLINE_COLLECTION, user.getCollectingPreferences().dataIsOnlineCollection);
		editor.putLong(KEY_DATA_SERVER_TIMESTAMP, user.getServerTimestamp().getTime());
		editor.putBoolean(KEY_DATA_IS_DIRTY_SYNC, user.isDirtySync());
		editor.putBoolean(KEY_DATA_IS_DIRTY_BACKUP, user.isDirtyBackup());
		editor.putString(KEY_DATA_SHARED_EMAILS, join(user.getSharedEMails(), ";"));
		editor.putLong(KEY_DATA_SYNCHRONIZED_DATE, user.getSynchronizedDate() != null ? user.getSynchronizedDate().getTime() : 0);
		editor.putString(KEY_DATA_LAST_KNOWN_ORIG_NAME, user.getLastKnownOrigName());

		// Trade status flags are stored only for trading users, so plain collections have no such
		// keys.
		if (user.isTradingUser()) {
			editor.putBoolean(KEY_DATA_TRADING_EXECUTED, user.asTradingUser().isExecuted());
			editor.putBoolean(KEY_DATA_TRADING_CONFIRMED_BUT_EDITABLE, user.asTradingUser().isConfirmedButEditable());
		}

		editor.putBoolean("pref_collect_series", user.getCollectingPreferences().prefCollectSeries);
		editor.putBoolean("pref_collect_german_mints", user.getCollectingPreferences().prefCollectGermanMints);

		editor.putString(KEY_COIN_SET_UI_SETTINGS, user.getUiSettings().getSerString());

		editor.apply();
	}

	/**
	 * Joins with the delimiter between items. An empty collection gives "". Because the test is
	 * whether the result is still empty, leading empty strings add no delimiter: "", "a" gives
	 * "a".
	 */
	public static String join(Collection<String> ss, String delimiter) {
		String result = "";
		for (String s : ss) {
			result += (result.isEmpty() ? "" : delimiter) + s;
		}
		return result;
	}

	/**
	 * Copies only the identity fields and shares the collecting preferences object. Coins are not
	 * carried over.
	 */
	public static MultiUser convertUserToMultiUser(User collection) {
		MultiUser multiUser = new MultiUser(collection.getCollectingPreferences());
		moveUserData(collection, multiUser);
		return multiUser;
	}

	/**
	 * Copies name, ucid, owner, last known original name, public name and the my-collection flag,
	 * and nothing else.
	 */
	private static void moveUserData(User fromUser, User toUser) {
		toUser.setName(fromUser.getName());
		toUser.setUcid(fromUser.getUcid());
		toUser.setOwner(fromUser.getOwner());
		toUser.setLastKnownOrigName(fromUser.getLastKnownOrigName());
		toUser.setPublicName(fromUser.getPublicName());
		toUser.setMyCollection(fromUser.isMyCollection());
	}

	/**
	 * An existing trading user is returned as it is. Any other user becomes a new trading user
	 * carrying its identity fields but none of its coins.
	 */
	public static TradingUser convertUserToTradingUser(User user) {
		if (user.isTradingUser()) {
			return user.asTradingUser();
		}

		TradingUser tradingUser = new TradingUser(user.getCollectingPreferences());
		moveUserData(user, tradingUser);
		Log.i("Eurocoins", "Converted to trading user");
		return tradingUser;
	}

	/**
	 * Returns the first user in Database order whose visible name matches, or null.
	 */
	public static User getUserFromVisibleName(String userName) {
		List<User> users = Database.getInstance().getUsers();
		for (User user : users) {
			if (getVisibleName(user).equals(userName)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Needs getInstance(uuid) to have run before, because instance is null until then.
	 */
	public static void updateUuid(String uuid) {
		instance.uuid = uuid;
	}

	/**
	 * A multi view collects a country when any of its members does, and the EU always counts. A
	 * trade collects a country only if its compare view holds a non-zero count of that country's
	 * coins. Every other user counts as collecting every country.
	 */
	public static boolean collectsCountry(User currentUser, Country country) {
		if (currentUser.isMultiUser()) {
			MultiUser multiUser = (MultiUser) currentUser;
			for (User innerUser : multiUser.getUsers()) {
				if (collectsCountry(innerUser, country)) {
					return true;
				}
			}
			return false;
		} else if (country == Countries.country_EU) {
			return true;
		} else if (currentUser.isTradingUser()) {
			return hasCountry(currentUser.asTradingUser().getCompareUser(), country);
		}
		return true;
	}

	/**
	 * Negative counts count as well, so coins given away in a trade still tie it to their country.
	 */
	private static boolean hasCountry(CompareUser compareUser, Country country) {
		for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : compareUser.getCoins().entrySet()) {
			if (!entry.getKey().getCountry().equals(country)) continue;

			for (UserCoinData collectionCoin : entry.getValue()) {
				if (collectionCoin.getCount() != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Links a shared collection through a temporary file. On success it reuses an existing local
	 * collection with the same ucid, or imports the file, and then deletes the file.
	 */
	public void linkCollection(final MainActivity mainActivity,
							   final SharedCollection sharedCollection,
							   final SelectUserListener selectUserListener) {
		final File file = BackupManager.getInstance().getLinkedCollectionFile(sharedCollection.getName());
		BackupManager.getInstance().linkCollection(file, sharedCollection, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response ret) {
				if (!ret.success) return;

				User newUser = Database.getInstance().getUserByUcid(sharedCollection.getUcid());
				if (newUser == null) {
					// load file into database
					newUser = Database.getInstance().importUser(file, sharedCollection.getName(), true, false);
				}
				Log.i("eurocoins", "Delete newly linked file: " + file.getAbsolutePath());
				file.delete();

				if (newUser == null) {
					NoteManager.getInstance().showNotification(R.string.import_failed);
					NoteManager.getInstance().showNotification(R.string.sync_collection_error, sharedCollection.getName());
				} else {
					// A downloaded trade without a compare view means the partner deleted it, so
					// the local copy is removed as well.
					if (newUser.isTradingUser() && newUser.asTradingUser().getCompareUser() == null) {
						deleteUser(mainActivity, newUser, false);
						NoteManager.getInstance().showNotification(R.string.trading_collection_deleted_by_counterparty, newUser.getPublicName());

					} else {
						int noteId = R.string.collection_linked;
						if (newUser.isTradingUser()) {
							noteId = R.string.trading_user_linked;

						} else if (!"*".equals(sharedCollection.getOwner())) {
							newUser.setOwner(sharedCollection.getOwner());
						}

						NoteManager.getInstance().showNotification(noteId, sharedCollection.getName());

						// Recording the original name stops updateLinkedCollection from offering a
						// rename straight after linking.
						newUser.setLastKnownOrigName(sharedCollection.getName());
						Database.getInstance().saveUser(newUser);
						// Selecting the new collection and syncing shares happen only when the
						// caller supplied a listener.
						if (null != selectUserListener) {
							selectUserListener.userSelected(newUser);
							mainActivity.synchronizeShares(false);
						}
					}
				}
			}
		});
	}

	/**
	 * Clears the collection's settings file and removes it from the Database. For a plain
	 * collection it also deletes every unconfirmed trade based on it. For a trade it may then
	 * offer to delete the partner collection behind it.
	 */
	public void deleteUser(MainActivity mainActivity, User user, boolean toastNotNote) {
		UserHelper.getInstance(uuid).deleteSharedPreferences(mainActivity.getApplicationContext(), user.getName());
		Database.getInstance().deleteUser(user);

		if (toastNotNote) {
			NoteManager.getInstance().showToast(mainActivity.getString(R.string.collection_deleted, UserHelper.getInstance(uuid).getVisibleName(user)));
		} else {
			NoteManager.getInstance().showNotification(R.string.collection_deleted, UserHelper.getInstance(uuid).getVisibleName(user));
		}

		User userToDelete = null;
		if (user.isTradingUser()) {
			// Looks for the trade's collection that is not mine: first the base collection, then
			// the other one. When both are mine or missing there is nothing to offer.
			User mainUser = Database.getInstance().getUserByUcid(user.asTradingUser().getInitUcidBaseCollection());
			if (mainUser == null || mainUser.isMyCollection()) {
				mainUser = Database.getInstance().getUserByUcid(user.asTradingUser().getInitUcidCollection());
				if (mainUser == null || mainUser.isMyCollection()) mainUser = null;
			}

			// The offer is made only when no unconfirmed trade still uses that collection.
			if (mainUser == null || UserHelper.getTradingUsers(mainUser.getUcid()).size() > 0) {
				mainUser = null; // do not ask to delete main user
			}

			userToDelete = mainUser; // ask to delete main user if all trading users were deleted
		} else {
			List<TradingUser> tradingUsers = UserHelper.getTradingUsers(user.getUcid());
			// Each dependent trade is deleted through this same method, so each gets its own
			// notice and its own check of the partner collection.
			for (TradingUser tradingUser : tradingUsers) {
				NoteManager.getInstance().showNotification(R.string.trading_collection_deleted_by_underlying, tradingUser.getName(), user.getName());
				deleteUser(mainActivity, tradingUser, false);
			}
		}

		// Switching away and clearing the history drop references to the deleted collection before
		// the delete offer is shown.
		mainActivity.switchToFirstUser();
		mainActivity.getHistoryItems().clear();

		if (userToDelete != null) {
			DialogHelper.getInstance().showDlgDeleteUser(userToDelete);
		}
		
	}

	/**
	 * Fills the multi view with users found by name. A name that no longer matches produces a
	 * "deleted" notice and is left out.
	 */
	public static void resolveMultiUser(MultiUser multiUser) {
		for (String userName : multiUser.getIncludedVisibleUserNames()) {
			User user = getUserFromVisibleName(userName);
			if (user != null) {
				multiUser.addUser(user);
			} else {
				NoteManager.getInstance().showNotification(R.string.collection_deleted, userName);
			}
		}
	}

	public static String getUserFilename(User user) {
		return getUserFilename(user, "txt");
	}

	/**
	 * Trades are stored as "trading_<ucid>", my collections as "euro_coin_list_<name>" and linked
	 * ones as "linked_<name>", each followed by the postfix. For example, "linked_Anna.txt".
	 */
	public static String getUserFilename(User user, String postfix) {
		String prefix;

		String userName = user.getName();
		if (user.isTradingUser()) {
			userName = user.getUcid();
			prefix = "trading_";
		} else if (user.isMyCollection()) {
			prefix = "euro_coin_list_";
		} else {
			prefix = "linked_";
		}

		return prefix + userName + "." + postfix;
	}

	/**
	 * Confirmed trades are skipped. Each remaining trade whose base collection or other collection
	 * has this ucid is added once.
	 */
	public static List<TradingUser> getTradingUsers(String ucid) {
		List<TradingUser> tradingUsers = new LinkedList<TradingUser>();
		List<User> users = Database.getInstance().getUsers();
		for (User user : users) {
			if (user.isTradingUser()) {
				TradingUser tradingUser = user.asTradingUser();
				if (tradingUser.isConfirmed()) {
					continue;
				}

				if (tradingUser.getCompareUser().getBaseCollection().getUcid().equals(ucid)) {
					tradingUsers.add(tradingUser);
				} else if (tradingUser.getCompareUser().getCollection().getUcid().equals(ucid)) {
					tradingUsers.add(tradingUser);
				}
			}
		}
		return tradingUsers;
	}

	/**
	 * Collections with the same visible name collapse into one entry.
	 */
	public static Set<String> getNames(List<? extends User> collection) {
		Set<String> result = new HashSet<String>();
		for (User user : collection) {
			result.add(getVisibleName(user));
		}
		return result;
	}

	/**
	 * Any non-zero count counts, negative ones included.
	 */
	public boolean hasCoins(User user) {
		for (List<UserCoinData> currentList : user.getCoins().values()) {
			for (UserCoinData data : currentList) {
				if (data.getCount() != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For each coin, absolute counts are added across its entries, and the result is true as soon
	 * as the sum is more than the number to keep. With 1 to keep, entries of 1 and -1 reach 2 and
	 * give true, while a single entry of 1 does not.
	 */
	public boolean hasTradableCoins(User user) {
		for (List<UserCoinData> currentList : user.getCoins().values()) {
			int sum = 0;
			for (UserCoinData data : currentList) {
				sum += Math.abs(data.getCount());
				if (sum > user.getCollectingPreferences().prefTradingCoinsToKeep) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each coin's first eachCoinCount pieces go to "<name>_1" and the rest to "<name>_2", taken
	 * across the coin's entries in order. With a limit of 2 and entries counting 1 and 3: _1 gets
	 * 1 and 1, _2 gets 0 (not added) and 2. Parts with a count of zero or below are not added.
	 */
	public void splitUser(User inputUser, Integer eachCoinCount) {
		// Both new collections are created in the Database first and saved only after all coins
		// are split. The input collection is not changed.
		final User inputUser1 = Database.getInstance().createUser(inputUser.getName() + "_1");
		final User inputUser2 = Database.getInstance().createUser(inputUser.getName() + "_2");

		for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : inputUser.getCoins().entrySet()) {
			Coin coin = entry.getKey();
			ArrayList<UserCoinData> userCoinDataList0 = entry.getValue();
			// The limit is counted again for each coin. eachCoinCount must not be null, since it
			// is unboxed here.
			int remainValue = eachCoinCount;
			for (UserCoinData userCoinData0 : userCoinDataList0) {
				int countForCoin1 = Math.min(remainValue, userCoinData0.getCount());
				remainValue -= countForCoin1;
				UserCoinData userCoinData1 = CoinHelper.cloneUserCoinData(coin, userCoinData0);
				UserCoinData userCoinData2 = CoinHelper.cloneUserCoinData(coin, userCoinData0);
				userCoinData1.setCount(countForCoin1);
				userCoinData2.setCount(userCoinData0.getCount() - countForCoin1);
				if (userCoinData1.getCount() > 0) {
					inputUser1.addCoin(coin, userCoinData1);
				}
				if (userCoinData2.getCount() > 0) {
					inputUser2.addCoin(coin, userCoinData2);
				}
			}
		}

		Database.getInstance().saveUser(inputUser1);
		Database.getInstance().saveUser(inputUser2);
	}

	/**
	 * For each share whose status is "REPORTED", fetches the reported coin images and shows them
	 * in a coin dialog where a coin can be opened.
	 */
	public void checkReportedImages(ArrayList<SharedCollection> shares) {
		for (final SharedCollection collection : shares) {
			if (collection.getStatus().equals("REPORTED")) {
				// show reported images at most every ten minutes
				if (lastShownReportedCoinImages != null) {
					Date now = new Date();
					// Within ten minutes (600000 ms) of the last fetch, the break ends the whole
					// loop, so no later share is checked in this call either.
					if (now.getTime() < lastShownReportedCoinImages.getTime() + 600000L) {
						break;
					}
				}

				BackupManager.getInstance().getReportedCoinImages(collection.getUcid(), new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response ret) {
						// The time is stamped when the reply arrives, and the notice is shown even
						// when the request failed.
						lastShownReportedCoinImages = new Date();
						NoteManager.getInstance().showNotification(R.string.collection_has_reported_coin_images, collection.getName());

						if (!ret.success) {
							return;
						}

						final ArrayList<CollectedCoin> coins = new ArrayList<CollectedCoin>();
						String[] rows = ret.output.split("\n");
						for (String row : rows) {
							// Each reply line is "coin text/image name". Lines without exactly one
							// "/" are reported and skipped.
							String[] tokens = row.split("/");
							if (tokens.length != 2) {
								NoteManager.getInstance().showNotification("Invalid reported coin image text");
								continue;
							}
							String coinText = tokens[0];
							CoinParser coinParser = new CoinParser(coinText, collection.getUser());
							final Coin coin = coinParser.parseCoin();

							String coinImage = tokens[1];
							// Lines whose coin text cannot be parsed against the collection are
							// skipped without notice.
							if (coin != null) {
								ArrayList<UserCoinData> userCoinDatas = collection.getUser().getCoins().get(coin);
								final UserCoinData userCoinData = CoinHelper.getUserCoinDataByCoinImage(userCoinDatas, coinImage);
								ArrayList<UserCoinData> list = new ArrayList<UserCoinData>(1);
								list.add(userCoinData);
								CollectedCoin collectedCoin = new CollectedCoin(collection.getUser(), coin, list);
								coins.add(collectedCoin);
							}
						}
						DialogHelper.getInstance().showDlgCoins(coins, R.string.reported_photos_title, new BuildScreenListener() {
							private CollectedCoin collectedCoin;

							@Override
							public void setUserCoinData(CollectedCoin collectedCoin) {
								this.collectedCoin = collectedCoin;
							}

							@Override
							public void finished() {
								final ArrayList<UserCoinData> userCoinDatas = collection.getUser().getCoins().get(collectedCoin.getCoin());
								// Opens the editor at the position of the reported entry among the
								// collection's entries for that coin.
								int currentUserDataPos = CoinHelper.getUserCoinDataPos(userCoinDatas, collectedCoin.getUserCoinDatas().get(0));
								DialogHelper.getInstance().showDlgUserCoinData(collectedCoin.getCoin(), false, null, currentUserDataPos, null);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Makes the user's country of residence and same-country partner setting match the global
	 * ones. Each value is written only when it differs, and both sides default to WORLD and true.
	 */
	public void fillUserPrefsFromGlobalPrefs(SharedPreferences userPrefs, SharedPreferences globalPrefs) {
		String key = "pref_country_residence";
		String defaultCountryResidence = Countries.country_WORLD.getCountryCode();
		String userCountryResidence = userPrefs.getString(key, defaultCountryResidence);
		String globCountryResidence = globalPrefs.getString(key, defaultCountryResidence);
		if (!userCountryResidence.equals(globCountryResidence)) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putString(key, globCountryResidence);
			editor.apply();
		}
		key = "pref_trading_partners_from_my_country_only";
		boolean userTradingPartnersFromMyCountryOnly = userPrefs.getBoolean(key, true);
		boolean globTradingPartnersFromMyCountryOnly = globalPrefs.getBoolean(key, true);
		if (userTradingPartnersFromMyCountryOnly != globTradingPartnersFromMyCountryOnly) {
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putBoolean(key, globTradingPartnersFromMyCountryOnly);
			editor.apply();
		}
	}

	public void sendToTradingPartner(final Context context, final TradingUser tradingUser, final HttpHelper.HttpRequestListener httpRequestListener) {
		// Everything is saved before the checks, so the upload sends the current state.
		Database.getInstance().saveAllUsers();

		// Either check failing stops here, and no dialog is shown.
		if (!CoinHelper.checkPreRequisitsCoinsAdded(tradingUser)) return;

		if(!CoinHelper.checkConfirmTradeDataPresent(context, tradingUser, true)) return;

		DialogHelper.getInstance().showConfirmationDialog(R.string.action_send_to_trading_partner, R.string.confirm_send_to_trading_partner, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BackupManager.getInstance().uploadCollection(tradingUser, new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response ret) {
						// The caller's listener gets every reply, while the success notice is
						// shown only on success.
						if (ret.success) {
							NoteManager.getInstance().showNotification(R.string.action_send_to_trading_partner);
						}
						if (httpRequestListener != null) {
							httpRequestListener.finished(ret);
						}
					}
				});
			}

		});
	}

	/**
	 * When the preconditions hold, the trade is confirmed on the server only after the user agrees
	 * in a dialog.
	 */
	public void confirmTrade(final Context context, final TradingUser tradingUser, final HttpHelper.HttpRequestListener httpRequestListener) {
		if(!CoinHelper.checkConfirmTradePreRequisits(context, tradingUser)) return;

		DialogHelper.getInstance().showConfirmationDialog(R.string.action_confirm_trade, R.string.confirm_trade_confirmation_message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackupManager.getInstance().confirmTrade(tradingUser, httpRequestListener);
			}
		});
	}

	/**
	 * Marks the trade executed only when the server reports success. The listener is called either
	 * way.
	 */
	private void executeTrade(final TradingUser tradingUser, final HttpHelper.HttpRequestListener listener) {
		BackupManager.getInstance().executeTrade(tradingUser, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response ret) {
				if (ret.success) {
					tradingUser.setExecuted(true);
				}
				if (listener != null) {
					listener.finished(ret);
				}
			}
		});
	}

	/**
	 * Asks how to finish a confirmed trade. Yes merges the traded coins into my collection and
	 * executes only if every coin merged. The neutral button reopens the trade for editing, and No
	 * executes without merging.
	 */
	public void showConfirmMergeExecuteTrade(final Context context, final TradingUser tradingUser, final HttpHelper.HttpRequestListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.action_trade_set_executed);
		dialog.setMessage(R.string.action_trade_set_executed_merge);
		
		// Failures end here, and the caller's listener is called only after a successful
		// execution.
		final HttpHelper.HttpRequestListener internalListener = new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response ret) {
				if (!ret.success) return;
				NoteManager.getInstance().showNotification(R.string.trade_was_executed);
				if (listener != null) {
					listener.finished(ret);
				}
			}
		};
		
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CoinMap notMergedCoins = UserHelper.getInstance().mergeTradingCollection(tradingUser);

				// When the unmerged count equals the trade's count, nothing merged. In that case,
				// as in the partial case below, the trade is not executed.
				if (notMergedCoins.getCount() == tradingUser.getCount()) {
					NoteManager.getInstance().showNotification(R.string.no_coins_from_trade_merged);
				} else if (!notMergedCoins.isEmpty()) {
					NoteManager.getInstance().addNotification(R.string.not_all_coins_from_trade_merged);
					for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : notMergedCoins.getCoins().entrySet()) {
						Coin coin = entry.getKey();
						for (UserCoinData userCoinData : entry.getValue()) {
							// Each unmerged coin is listed as country name, year, value, the cent
							// label and condition. For example, "Italy 2005 20 cent" followed by
							// the condition name.
							String coinLabel = coin.getCountry().getCountryCode();
							coinLabel = context.getText(Countries.getCountryByCountryCode(coinLabel).getNameResId()).toString();
							coinLabel += " " + coin.getYear();
							coinLabel += " " + coin.getValue();
							coinLabel += " " + context.getText(R.string.cent);
							String coinCondition = context.getText(userCoinData.getCoinCondition().getStrResId()).toString();
							coinLabel += " " + coinCondition;
							NoteManager.getInstance().addNotification(coinLabel);
						}
					}
					ArrayList<CollectedCoin> collectedCoins = CoinHelper.createCollectedCoins(tradingUser, notMergedCoins);
					DialogHelper.getInstance().showDlgCoins(collectedCoins, R.string.not_all_coins_from_trade_merged, null);
				} else {
					executeTrade(tradingUser, internalListener);
				}

			}
		});
		dialog.setNeutralButton(R.string.edit_trade_before_executed, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a confirmed trade can be reopened for editing.
				if (!tradingUser.isConfirmed()) {
					NoteManager.getInstance().addNotification("Wrong state. Trade not confirmed.");
					return;
				}
				tradingUser.setConfirmedButEditable(true);
				NoteManager.getInstance().showNotification(R.string.confirmed_trade_is_editable);
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeTrade(tradingUser, internalListener);
			}
		});
		dialog.show();
	}

	/**
	 * Applies the trade to my own collection and returns the coins that could not be applied. The
	 * collection is read from the Database by ucid, so the stored instance is the one that
	 * changes.
	 */
	private CoinMap mergeTradingCollection(TradingUser tradingUser) {
		User user = tradingUser.getMyUnderlyingUser();

		user = Database.getInstance().getUserByUcid(user.getUcid());
		// Without my collection, every coin of the trade counts as not merged.
		if (null == user) {
			return CoinHelper.createCoinMap(tradingUser.getCoins());
		}

		CoinMap result = new CoinMap();

		for (Map.Entry<Coin, ArrayList<UserCoinData>> entry : tradingUser.getCoins().entrySet()) {
			Coin coin = entry.getKey();
			for (UserCoinData userCoinData : entry.getValue()) {
				if (CoinHelper.isTradingCoinReceive(tradingUser, userCoinData.getCount())) {
					UserCoinData cloneUserCoinData = CoinHelper.cloneUserCoinData(coin, userCoinData);
					cloneUserCoinData.setIndex(null);
					if (!user.addCoin(coin, cloneUserCoinData)) {
						result.addCoin(coin, userCoinData);
					}
				} else { // remove
					ArrayList<UserCoinData> myUserCoinDatas = user.getOrCreateUserCoinDatas(coin);
					int currentUserDataPos = CoinHelper.getUserCoinDataPos(myUserCoinDatas, userCoinData);
					if (currentUserDataPos < 0 || !user.removeCoin(coin, currentUserDataPos)) {
						result.addCoin(coin, userCoinData);
					}
				}
			}
		}
		return result;
	}
	
}
