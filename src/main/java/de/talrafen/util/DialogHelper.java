/*
 * Builds and shows the app's AlertDialog menus, pickers and confirmations for coin collections,
 * and turns each choice into calls on the main activity, the database and the user, backup and
 * note helpers. One shared instance holds the current activity and database: getInstance(activity,
 * database) creates or rebinds it, and the static getInstance() returns whatever was last set,
 * which is null before the first such call. Three AtomicBoolean flags stop the delete, link and
 * coin-list dialogs from stacking; their buttons or cancel handlers clear them, and resetDialogs
 * clears all three. Network-backed flows run inside HttpRequestListener callbacks and often reopen
 * a dialog from there, for example by calling themselves again once a missing public name, edit
 * token or trading-partner reset has been supplied.
 */
package de.talrafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrafen.R;
import de.talrafen.alert.UserCoinDataDialog;
import de.talrafen.listener.BuildScreenListener;
import de.talrafen.listener.ChangeNameListener;
import de.talrafen.listener.ClickListener;
import de.talrafen.listener.CoinListener;
import de.talrafen.listener.CollectionListener;
import de.talrafen.listener.SelectTextListener;
import de.talrafen.listener.SelectUserListener;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSearch;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.CollectedCoin;
import de.talrafen.model.CompareUser;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.MultiUser;
import de.talrafen.model.SharedCollection;
import de.talrafen.model.SharedCollectionsDiff;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.StatisticCoinData;
import de.talrafen.model.TradingUser;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.view.AppPreferenceActivity;
import de.talrafen.view.GenericRowAdapter;
import de.talrafen.view.GenericRowItem;
import de.talrafen.view.MainActivity;
import de.talrafen.view.MessagesDialog;
import de.talrafen.view.UICoinSetViewPreferenceActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every dialog is built against the mainActivity and database fields, and the anonymous listeners
 * read those fields when they fire rather than when the dialog was built. So if getInstance
 * rebinds them while a dialog is open, that dialog's buttons act on the new activity and database.
 */
public class DialogHelper {
	/**
	 * Shared instance, written only by the two-argument getInstance; the static no-argument getter
	 * hands it out unchanged.
	 */
	private static DialogHelper instance;
	private MainActivity mainActivity;
	private Database database;
	/**
	 * Each flag is set when its dialog opens and is reset by that dialog's buttons or cancel
	 * handler. While a flag is true, the matching show method returns at once, so one dialog of
	 * that kind is open at a time.
	 */
	private AtomicBoolean showingDlgLinkCollection = new AtomicBoolean(false);
	private AtomicBoolean showingDlgDeleteCollection = new AtomicBoolean(false);
	private AtomicBoolean showingDlgCoinsAlert = new AtomicBoolean(false);

	/**
	 * Public, but the shared instance that the rest of the app reaches through getInstance() is
	 * only stored by getInstance(activity, database).
	 */
	public DialogHelper(MainActivity mainActivity, Database database) {
		this.mainActivity = mainActivity;
		this.database = database;
	}

	/**
	 * Resolves a string resource through the bound activity, so the text follows that activity's
	 * current locale and resources.
	 */
	private String getString(int resId) {
		return mainActivity.getString(resId);
	}

	/**
	 * A dialog that disappears without running any of its button or cancel handlers leaves its
	 * flag set, and every later request for that dialog is then ignored. Calling this clears all
	 * three guards so that the dialogs can open again.
	 */
	public void resetDialogs() {
		showingDlgLinkCollection.set(false);
		showingDlgDeleteCollection.set(false);
		showingDlgCoinsAlert.set(false);
	}

	/**
	 * The Ok button creates a plain collection. The negative button does not cancel; it hands the
	 * same name to the multi-view picker. Only the Ok path checks for an empty name, so the
	 * multi-view path accepts an empty name as long as no existing collection has that name.
	 */
	public void showDlgCreateCollection() { // UI
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.enter_new_name));
		final EditText input = new EditText(mainActivity);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();
				// An empty name creates nothing, nor does a '/', which no file name can hold.
				if (name.isEmpty() || !validCollectionName(name))
					return;
				// The collection is created first and then made current; passing true lets
				// switchToUser handle a user the activity has not shown yet.
				User user = database.createUser(name);
				mainActivity.switchToUser(user, true, null);
			}
		});
		alert.setNegativeButton(R.string.create_as_multiview, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();
				if (validCollectionName(name))
					showDlgCreateMultiView(name);
			}
		});
		alert.show();
	}

	/**
	 * A name is refused for either of two reasons: it contains '/', or it equals an existing
	 * collection name ignoring case. For example, "Main" is refused when "main" already exists.
	 * Each refusal shows its own notification before returning false. An empty name passes, unless
	 * some collection already has an empty name.
	 */
	private boolean validCollectionName(String name) {
		if (name.contains("/")) {
			NoteManager.getInstance().showNotification(R.string.user_name_contains_invalid_characters);
			return false;
		}
		// Reads the user list through the activity's database rather than the database field, so
		// both must point at the same store for the duplicate check to match what createUser adds
		// to.
		for (User user : mainActivity.getDatabase().getUsers())
			if (user.getName().equalsIgnoreCase(name)) {
				NoteManager.getInstance().showNotification(R.string.user_name_already_exists);
				return false;
			}
		return true;
	}

	/**
	 * The boolean array is the only selection state. The multi-choice listener writes into it, and
	 * Ok reads it back by index against the same users list, so the two arrays and the list have
	 * to keep the same order. Nothing requires a selection, so Ok with nothing ticked creates a
	 * multi-view over an empty list.
	 */
	private void showDlgCreateMultiView(final String name) {
		// Copies the real collections into a new list so that the indexes stay fixed while the
		// dialog is open, even if the database list changes.
		final ArrayList<User> users = new ArrayList<User>(database.copyRealCollections());
		final int n = users.size();
		final boolean[] items = new boolean[n];
		final CharSequence[] chars = new CharSequence[n];
		for (int i = 0; i < n; i++) {
			items[i] = false;
			chars[i] = UserHelper.getVisibleName(users.get(i));
		}
		new AlertDialog.Builder(mainActivity).setTitle(R.string.select_collections)
				.setMultiChoiceItems(chars, items, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						items[which] = isChecked;
					}
				}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ArrayList<User> selectedUsers = new ArrayList<User>();
						for (int i = 0; i < users.size(); i++) {
							if (items[i])
								selectedUsers.add(users.get(i));
						}
						MultiUser multiUser = database.createMultiUser(name, selectedUsers);
						mainActivity.switchToUser(multiUser, true, null);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Nominal value is divided by 100 before it is formatted (a stored 250 shows as 2.5), while
	 * the paid and value totals are formatted as they are. All six strings fill the placeholders
	 * of one resource message, in the order given.
	 */
	public void showDlgCountryStatistic(StatisticCoinData statisticData) { // UI
		String collectedCoins = String.valueOf(statisticData.getCollectedPossibleCoins());
		String singletonCoins = String.valueOf(statisticData.getSingletonPossibleCount());
		String coins = String.valueOf(statisticData.getCombined().getCount());
		double nominalValue = statisticData.getNominalValue();
		String nominalValueStr = CoinHelper.formatDecimal(nominalValue / 100.0, null);
		String totalAmountStr = CoinHelper.formatDecimal(statisticData.getCombined().getPaid(), null);
		String totalValueStr = CoinHelper.formatDecimal(statisticData.getCombined().getValue(), null);
		String statisticMsg = mainActivity.getString(R.string.country_statistic_message, collectedCoins,
				singletonCoins, coins, nominalValueStr, totalAmountStr, totalValueStr);
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.country_statistic).setMessage(statisticMsg).show();
	}

	/**
	 * Shows every country in the database's sorted order for the current user. The coin is null,
	 * so the chosen country opens without a specific coin.
	 */
	public void showDlgCountrySelection(User currentUser) {
		Country[] countries = database.getSortedCountries(true, currentUser);
		showDlgCountrySelection(countries, null);
	}

	/**
	 * An empty set shows nothing. Otherwise the set is copied into an array and sorted with the
	 * shared country comparator, because the set's own order is not the display order.
	 */
	public void showDlgCountrySelection(Set<Country> countrySet, Coin coin) {
		if (countrySet.isEmpty()) return;
		
		Country countries[] = new Country[countrySet.size()];
		int i = 0;
		for (Country c : countrySet)
			countries[i++] = c;
		
		Arrays.sort(countries, Countries.getCountryComparator());
		
		showDlgCountrySelection(countries, coin);
	}

	/**
	 * Builds one row per country, with flag, localized name and the global text size. The array
	 * order becomes the row order, which the click handler relies on to map a row index back to a
	 * country.
	 */
	private void showDlgCountrySelection(Country countries[], Coin coin) {
		GenericRowItem items[] = new GenericRowItem[countries.length];
		int i = 0;
		for (Country country : countries) {
			items[i] = new GenericRowItem();
			items[i].iconResId = country.getFlagResId();
			items[i].text = getString(country.getNameResId());
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
			i++;
		}
		showCountryAlertDialog(countries, items, coin);
	}

	/**
	 * Years are sorted with the shared year comparator. Each row shows the coin image at valueIdx
	 * from that year's coin set, the country flag on the right and the text year plus coin name.
	 * Year 0 drops the year, so only the coin name is shown. The coin must not be null, because
	 * its value is read for every row.
	 */
	public void showDlgYears(Country country, Set<Integer> years, int valueIdx, Coin coin) {
		if (years.isEmpty()) return;
		final Country dlgCountry = country;
		final Coin dlgCoin = coin;
		GenericRowItem items[] = new GenericRowItem[years.size()];
		int i = 0;
		int n = years.size();
		Integer yearsArray[] = new Integer[n];
		years.toArray(yearsArray);
		Arrays.sort(yearsArray, CoinHelper.getYearComparator());
		while (i < n) {
			int year = yearsArray[i];
			// The key carries only country and year; the two null parts select the basic set for
			// that year. If the country has no set for the key, getCoinSet decides what happens.
			CoinSetKey key = new CoinSetKey(country, year, null, null);
			items[i] = new GenericRowItem();
			items[i].iconResId = country.getCoinSet(key).getCoins()[valueIdx].getResId();
			items[i].imageSizeX = mainActivity.getImgSizeSmall();
			items[i].imageSizeY = mainActivity.getImgSizeSmall();
			items[i].rightImageResId = country.getFlagResId();
			String coinStr = CoinHelper.getCoinStringByValue(mainActivity, dlgCoin.getValue());
			items[i].text = (year != 0 ? year + " " : "") + coinStr;
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
			i++;
		}
		showYearsAlertDialog(dlgCountry, items, valueIdx, dlgCoin);
	}

	/**
	 * Whichever row is picked, the switch uses the country and coin passed in. The row index only
	 * goes through the bounds check.
	 */
	private void showYearsAlertDialog(final Country dlgCountry, final GenericRowItem items[], int valueIdx,
			final Coin dlgCoin) {
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A negative index or one past the end means no real row was chosen, so the dialog
				// just closes.
				if (which >= items.length || which < 0)
					return;
				mainActivity.switchToCountry(dlgCountry, dlgCoin, null);
			}
		});
		alert.show();
	}

	/**
	 * The current country is pre-checked through getIndexForCountry. If it is not in the list, -1
	 * leaves every row unchecked. realCountries and items must have the same order, because the
	 * clicked index picks from realCountries.
	 */
	public void showCountryAlertDialog(final Country realCountries[], final GenericRowItem items[], final Coin dlgCoin) {
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, getIndexForCountry(realCountries, mainActivity.getCurrentCountry()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which >= realCountries.length || which < 0)
							return;
						mainActivity.switchToCountry(realCountries[which], dlgCoin, null);
					}
				});
		alert.show();
	}

	/**
	 * Linear search using equals. Returns the first matching position, or -1 when nothing matches,
	 * including when currentCountry is null and no element equals null.
	 */
	public int getIndexForCountry(Country countries[], Country currentCountry) {
		for (int i = 0; i < countries.length; i++) {
			if (countries[i].equals(currentCountry))
				return i;
		}
		return -1;
	}

	/**
	 * The wrapper needs the AlertDialog that its own show() returned, so setDialog must follow
	 * show. The dismiss listener is attached only when one is given; otherwise the dialog's
	 * default dismiss behaviour stays in place.
	 */
	public void showDlgUserCoinData(Coin coin, boolean readOnly, ArrayList<Coin> coinList, int resultCode,
			DialogInterface.OnDismissListener onDismissListener) { // UI
		UserCoinDataDialog userCoinDataDialog = new UserCoinDataDialog(mainActivity, mainActivity.getCurrentUser(),
				coin, coinList, mainActivity.getVi(), readOnly, resultCode);
		AlertDialog dialog = userCoinDataDialog.show();
		userCoinDataDialog.setDialog(dialog);
		if (onDismissListener != null)
			dialog.setOnDismissListener(onDismissListener);
	}

	/**
	 * Custom coins have no text resources, so for them only the image is set and the layout's text
	 * fields keep their defaults. For catalogue coins, a resource id of 0 marks a missing volume,
	 * date or description, and that field is left untouched.
	 */
	public void showDlgCoinDetails(SpecialEuroCoin coin) {
		final boolean isCustomCoin = coin.isCustomCoin(); 
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(coin.getFullTitle(mainActivity));
		View dlgView = mainActivity.getVi().inflate(R.layout.coin_details, null);
		alert.setView(dlgView);
		
		if (!isCustomCoin) {
			((TextView) dlgView.findViewById(R.id.title_text)).setText(getString(coin.getTitleResId()));
			if (coin.getVolumeResId() != 0)
				((TextView) dlgView.findViewById(R.id.issuing_volume_text)).setText(getString(coin.getVolumeResId()));
			if (coin.getDateResId() != 0)
				((TextView) dlgView.findViewById(R.id.issuing_date_text)).setText(getString(coin.getDateResId()));
			if (coin.getDescResId() != 0)
				((TextView) dlgView.findViewById(R.id.description_text)).setText(getString(coin.getDescResId()));
		}
		((ImageView) dlgView.findViewById(R.id.coin_image)).setImageResource(coin.getResId());
		alert.setPositiveButton("Ok", null);
		alert.show();
	}

	/**
	 * Flattens the search result into rows. A coin held by several collections gives one row per
	 * collection, carrying that collection's data. A coin with a null or empty user map gives a
	 * single row with no user. For example, a coin found in two collections plus one found nowhere
	 * gives three rows, sorted lexically before display.
	 */
	private void showDlgCoinSearchResult(CoinSearch coinSearch) {
		Map<Coin, Map<User, ArrayList<UserCoinData>>> foundCoins = coinSearch.getFoundCoins();
		ArrayList<CollectedCoin> collectedCoins = new ArrayList<CollectedCoin>(foundCoins.size());
		for (Coin coin : foundCoins.keySet()) {
			Map<User, ArrayList<UserCoinData>> uMap = foundCoins.get(coin);
			if (uMap == null || uMap.isEmpty())
				collectedCoins.add(new CollectedCoin(null, coin, null));
			else {
				for (Map.Entry<User, ArrayList<UserCoinData>> entry : uMap.entrySet()) {
					User user = entry.getKey();
					ArrayList<UserCoinData> userCoinDatas = entry.getValue();
					collectedCoins.add(new CollectedCoin(user, coin, userCoinDatas));
				}
			}
		}
		Collections.sort(collectedCoins, CoinHelper.createCoinLexicalComperator(mainActivity));
		
		GenericRowItem items[] = new GenericRowItem[collectedCoins.size()];
		for (int i = 0; i < collectedCoins.size(); i++) {
			// Row i and collectedCoins entry i describe the same coin, which the coin dialog's
			// click handler depends on.
			items[i] = createSearchResultCoinItem(collectedCoins.get(i).getUser(), collectedCoins.get(i).getCoin());
		}
		showCoinsAlertDialog(items, collectedCoins, null, null);
	}

	/**
	 * Row text is the owner's visible name (only when there is a user), then the year, the common
	 * title text, a space and a title. The title is the custom title for custom coins, else the
	 * short-title resource when it is not 0, else the coin's value string.
	 */
	private GenericRowItem createSearchResultCoinItem(User user, Coin coin) {
		GenericRowItem item = new GenericRowItem();
		item.iconResId = coin.getResId();
		String textPrefix = (user != null ? UserHelper.getVisibleName(user) + " " : "") + coin.getYear()
		+ CoinHelper.getCommonTitleText(coin) + " ";
		item.text = textPrefix 
				+ (coin.isCustomCoin() ? coin.getCoinTitle() : coin.getShortTitleResId() != 0 ? getString(coin.getShortTitleResId())
						: CoinHelper.getCoinStringByValue(mainActivity, coin.getValue()));
		item.textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		item.imageSizeX = mainActivity.getImgSizeMedium();
		item.imageSizeY = mainActivity.getImgSizeMedium();
		item.rightImageResId = coin.getCountry().getFlagResId();
		return item;
	}

	/**
	 * Generic info popup: app name as title, the inflated layout as body and a single Ok button.
	 * The listener may be null, in which case Ok only closes the dialog.
	 */
	public void showSimpleDlg(int layoutId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(R.string.app_name);
		alert.setView(mainActivity.getVi().inflate(layoutId, null));
		alert.setPositiveButton("Ok", listener);
		alert.show();
	}

	/**
	 * Collection menu with eleven fixed rows. The switch below maps each row index to an action,
	 * so adding, removing or reordering a row means changing n, the item setup and the cases
	 * together. Disabled rows rely on GenericRowAdapter to block the click.
	 */
	public void showDlgCollection() { // UI
		final User user = mainActivity.getCurrentUser();
		final boolean isMultiUser = user.isMultiUser();
		final boolean isCompareUser = user.isCompareUser();
		final boolean isTradingUser = user.isTradingUser();
		final boolean isOnlineCollection = user.getCollectingPreferences().dataIsOnlineCollection;
		boolean isMyCollection = user.isMyCollection();
		// Owner-only actions need a collection of this device that is none of the derived kinds. A
		// multi, compare or trading view disables them even when isMyCollection is true.
		boolean enabledForOwner = isMyCollection && !isMultiUser && !isCompareUser && !isTradingUser;
		final int n = 11;
		GenericRowItem items[] = new GenericRowItem[n];
		items[0] = new GenericRowItem();
		items[0].iconResId = R.drawable.ic_menu_share;
		items[0].text = getString(R.string.action_share_with);
		items[0].enabled = enabledForOwner;
		items[1] = new GenericRowItem();
		items[1].iconResId = R.drawable.ic_menu_share;
		items[1].text = getString(R.string.action_manage_shared_collection);
		items[1].enabled = enabledForOwner;
		items[2] = new GenericRowItem();
		items[2].iconResId = R.drawable.ic_action_friendslist;
		items[2].text = getString(R.string.action_trading_partners);
		items[2].enabled = enabledForOwner || isTradingUser;
		items[3] = new GenericRowItem();
		items[3].iconResId = R.drawable.ic_action_info;
		items[3].text = getString(R.string.action_show_info);
		items[4] = new GenericRowItem();
		items[4].iconResId = R.drawable.ic_action_export;
		items[4].text = getString(R.string.action_export);
		items[4].enabled = !isMultiUser;
		items[5] = new GenericRowItem();
		items[5].iconResId = R.drawable.ic_action_createpdf;
		items[5].text = getString(R.string.action_createpdf);
		items[6] = new GenericRowItem();
		items[6].iconResId = R.drawable.ic_user_change;
		items[6].text = getString(R.string.change_name);
		items[6].enabled = !isCompareUser && !isTradingUser;
		items[7] = new GenericRowItem();
		items[7].iconResId = R.drawable.ic_user_change;
		items[7].text = getString(R.string.change_public_name);
		items[7].enabled = enabledForOwner;
		items[8] = new GenericRowItem();
		// Row 8 shows the mode the collection would switch to: an online collection shows the home
		// icon and the to-offline text. The click passes the inverse of the mode captured when the
		// menu opened.
		items[8].iconResId = isOnlineCollection ? R.drawable.ic_home : R.drawable.ic_world;
		items[8].text = getString(isOnlineCollection ? R.string.collection_modus_to_offline
				: R.string.collection_modus_to_online);
		items[8].enabled = enabledForOwner;
		items[9] = new GenericRowItem();
		items[9].iconResId = R.drawable.ic_menu_delete;
		items[9].text = getString(R.string.delete_collection);
		items[9].enabled = !isCompareUser;
		items[10] = new GenericRowItem();
		items[10].iconResId = R.drawable.ic_menu_copy;
		items[10].text = getString(R.string.split_collection);
		items[10].enabled = enabledForOwner;
		
		for (int i = 0; i < n; i++)
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= n || which < 0) return;
				switch (which) {
				case 0:
					showDlgAddShareCollection(mainActivity.getCurrentUser(), null);
					break;
				case 1:
					showDlgManageSharedCollection();
					break;
				case 2:
					showDlgTradingPartnersMenu();
					break;
				case 3:
					showDlgCollectionInfo(mainActivity.getCurrentUser());
					break;
				case 4:
					// Export and PDF go through the permission check with a workflow code. The
					// activity continues the workflow once storage permission is settled.
					mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_SD, MainActivity.WORKFLOW_EXPORT);
					break;
				case 5:
					mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_SD, MainActivity.WORKFLOW_CREATE_PDF);
					break;
				case 6:
					showDlgChangeCollectionName();
					break;
				case 7:
					showDlgChangePublicName(mainActivity.getCurrentUser(), null);
					break;
				case 8:
					mainActivity.setCollectionManagedBy(!isOnlineCollection);
					break;
				case 9:
					showDlgDeleteUser(mainActivity.getCurrentUser());
					break;
				case 10:
					showDlgSplitCollection(mainActivity.getCurrentUser());
					break;
				}
			}
		});
		alert.show();
	}

	/**
	 * Each collection's settings live in a preference file named after it. For a collection called
	 * "Main" the file is "user_Main", so renaming a collection changes which file this screen
	 * edits.
	 */
	public void showDlgCollectionSettings() {
		Intent intent = new Intent(mainActivity, AppPreferenceActivity.class);
		intent.putExtra("prefsName", "user_" + mainActivity.getCurrentUser().getName());
		mainActivity.startActivity(intent);
	}

	/**
	 * Blocked with an unlock hint when the app is in locked mode and the current collection is
	 * online. The number field starts at "1". An empty entry does nothing, and non-numeric text
	 * such as "two" throws NumberFormatException, which is only logged, so nothing is split.
	 */
	public void showDlgSplitCollection(final User user) {
		if(mainActivity.getModeLocked() && mainActivity.getCurrentUser().getCollectingPreferences().dataIsOnlineCollection) {
			NoteManager.getInstance().showNotification(R.string.how_to_unlock);
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(R.string.split_collection);
		alert.setMessage(getString(R.string.enter_number_of_coins_for_splitting));
		final EditText input = new EditText(mainActivity);
		input.setText("1");
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(input.getText().toString().isEmpty())
					return;
				try {
					Integer numberOfCoins = Integer.parseInt(input.getText().toString());
					UserHelper.getInstance().splitUser(user, numberOfCoins);
					NoteManager.getInstance().showNotification(R.string.collection_split_ok);
				} catch (NumberFormatException ex) {
					Log.i("talrafen", "error", ex);
				}
			}
		});
	
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
	}

	/**
	 * Returns at once while another delete confirmation is open. A collection that some trading
	 * collection still refers to by its ucid cannot be deleted; the notification lists those
	 * trading collections one per line instead. The flag is set only once the confirmation is
	 * really about to be shown.
	 */
	public void showDlgDeleteUser(final User user) {
		if(showingDlgDeleteCollection.get())
			return;
		
		String tradingUsers = UserHelper.join(UserHelper.getNames(UserHelper.getTradingUsers(user.getUcid())), "\n");
		if(!tradingUsers.isEmpty()) {
			NoteManager.getInstance().showNotification(R.string.collection_is_trading, "\n" + tradingUsers);
			return;
		}
		showingDlgDeleteCollection.set(true);
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete_collection)
				.setMessage(getString(R.string.delete_collection) + " '" + UserHelper.getVisibleName(user) + "' ?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showingDlgDeleteCollection.set(false);
						// The local delete runs before any server call. The backend step is chosen
						// afterwards, and only with an active account and a non-multi collection.
						UserHelper.getInstance().deleteUser(mainActivity, user, true);
						if(mainActivity.isAccountActive() && !user.isMultiUser()) {
							// A collection of this device is deleted on the server. A confirmed
							// trading collection, or any other linked collection, is only
							// unlinked. An unconfirmed trading collection is deleted.
							if(user.isMyCollection()) {
								if(mainActivity.isAccountActive())
									BackupManager.getInstance().deleteCollection(user, null);
							} else {
								if(user.isTradingUser()) {
									if(user.asTradingUser().isConfirmed())
										BackupManager.getInstance().unlinkCollection(user.getUcid(), null);
									else
										BackupManager.getInstance().deleteCollection(user, null);
								} else
									BackupManager.getInstance().unlinkCollection(user.getUcid(), null);
							}
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showingDlgDeleteCollection.set(false);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingDlgDeleteCollection.set(false);
					}
				}).show();
	}

	/**
	 * Renames the current collection after the same validity check used for new collections.
	 * Locked mode with an online collection shows the unlock hint instead. buildScreen then
	 * redraws the views that show the name.
	 */
	private void showDlgChangeCollectionName() {
		if(mainActivity.getModeLocked() && mainActivity.getCurrentUser().getCollectingPreferences().dataIsOnlineCollection) {
			NoteManager.getInstance().showNotification(R.string.how_to_unlock);
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.enter_new_name));
		final EditText input = new EditText(mainActivity);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = input.getText().toString();
				if (!validCollectionName(newName))
					return;

				UserHelper.getInstance().renameUser(mainActivity.getApplicationContext(), mainActivity.getCurrentUser(), newName);
				mainActivity.buildScreen(null);
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Two lock checks run in order. The first stops at once if the current collection is online
	 * and locked. The second covers a different online user: it asks the backend for an edit
	 * token, unlocks on success and calls this method again, so the name dialog opens only once
	 * editing is allowed.
	 */
	private void showDlgChangePublicName(final User user, final ChangeNameListener changeNameListener) {
		if(mainActivity.getModeLocked() && mainActivity.getCurrentUser().getCollectingPreferences().dataIsOnlineCollection) {
			NoteManager.getInstance().showNotification(R.string.how_to_unlock);
			return;
		}
		
		if(mainActivity.getModeLocked() && user.getCollectingPreferences().dataIsOnlineCollection) {
			BackupManager.getInstance().requestEditToken(user, false, new HttpHelper.HttpRequestListener() {
				@Override
				public void finished(HttpHelper.Response response) {
					if(!response.success) {
						NoteManager.getInstance().showNotification(R.string.how_to_unlock);
						return;
					}
					// The response output is split on ';', and its third field is read as a
					// millisecond offset from now. For example, a field of 600000 gives a token
					// that expires ten minutes from now. A response with fewer than three fields,
					// or a non-numeric third field, throws here.
					mainActivity.setEditToken(user, new Date(System.currentTimeMillis() + Integer.parseInt(response.output.split(";")[2])));
					mainActivity.setModeLocked(false);
					
					showDlgChangePublicName(user, changeNameListener);
				}
			});
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.enter_new_public_name));
		final EditText input = new EditText(mainActivity);
		input.setText(user.getPublicName());
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newPublicName = input.getText().toString();
				
				// Empty public names are refused, because the sharing prerequisites treat an empty
				// public name as not set.
				if(newPublicName.isEmpty()) {
					NoteManager.getInstance().showNotification(R.string.public_name_empty);
					return;
				}
				// This loop variable hides the parameter user for the loop only; setPublicName
				// below acts on the parameter. The check compares ignoring case and includes the
				// edited user itself, so entering its current public name again is refused as a
				// duplicate.
				for (User user : mainActivity.getDatabase().getUsers())
					if (user.getPublicName().equalsIgnoreCase(newPublicName)) {
						NoteManager.getInstance().showNotification(R.string.user_name_already_exists);
						return;
					}

				user.setPublicName(newPublicName);
				// Only a shared collection is uploaded again so that partners see the new name.
				// The listener then learns the name, which lets callers retry the flow that needed
				// it.
				if(user.isShared()) {
					BackupManager.getInstance().uploadCollection(user, null);
				}
				if(changeNameListener != null)
					changeNameListener.nameChanged(newPublicName);
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Menu for public sharing and trading. Several states are read once when the menu opens:
	 * public sharing, and for a trading collection whether the trade is confirmed or executed. The
	 * row enablement and the click actions both use these captured values, so changes made while
	 * the menu is open are not reflected.
	 */
	private void showDlgTradingPartnersMenu() { // UI
		final User user = mainActivity.getCurrentUser();
		boolean isTradingUser = mainActivity.isTradingUser();
		boolean isEditAllowed = isTradingUser ? 
				mainActivity.getModeLocked() && user.asTradingUser().isEditingAllowed() : false;
		
		final boolean isPublic = user.isSharedPublic();
		final boolean isConfirmed = mainActivity.isTradingUser() && user.asTradingUser().isConfirmed();
		final boolean isExecuted = mainActivity.isTradingUser() && user.asTradingUser().isExecuted();
		
		final int n = 7;
		GenericRowItem items[] = new GenericRowItem[n];
		items[0] = new GenericRowItem();
		items[0].iconResId = R.drawable.ic_menu_share;
		items[0].text = getString(isPublic ? R.string.action_retract_share_public : R.string.action_share_public);
		items[0].enabled = !mainActivity.isTradingUser();
		items[1] = new GenericRowItem();
		items[1].iconResId = R.drawable.ic_menu_send;
		items[1].text = getString(R.string.action_send_to_trading_partner);
		// Sending to the partner needs editing to be allowed and local changes not yet synced.
		items[1].enabled = isEditAllowed && user.isDirtySync();
		items[2] = new GenericRowItem();
		items[2].iconResId = R.drawable.ic_action_licenses;
		items[2].text = getString(isConfirmed ? R.string.action_trade_set_executed : R.string.action_confirm_trade);
		// An executed trade offers nothing here. A confirmed one can be marked executed. An
		// unconfirmed one can be confirmed only while editing is allowed and nothing is left
		// unsynced.
		items[2].enabled = !isExecuted && (isConfirmed || (isEditAllowed && !user.isDirtySync()));
		items[3] = new GenericRowItem();
		items[3].iconResId = R.drawable.ic_action_friendslist;
		items[3].text = getString(R.string.action_get_next_trading_partners);
		items[3].enabled = isPublic;
		items[4] = new GenericRowItem();
		items[4].iconResId = R.drawable.ic_sync;
		items[4].text = getString(R.string.action_reset_trading_partners);
		items[4].enabled = !mainActivity.isTradingUser();
		items[4].enabled = isPublic;
		items[5] = new GenericRowItem();
		items[5].iconResId = R.drawable.ic_action_licenses;
		items[5].text = getString(R.string.action_show_executed_trades);
		// Enabled only for a collection that is not itself a trading collection and that has at
		// least one executed trade recorded under its ucid.
		items[5].enabled = user.isTradingUser() || database.getExecutedTradingCollections(user.getUcid()).isEmpty() ? false : true;
		items[6] = new GenericRowItem();
		items[6].iconResId = R.drawable.ic_action_info;
		items[6].text = getString(R.string.action_help_trading_partners);
		
		for (int i = 0; i < n; i++)
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= n || which < 0) return;
				
				// Shared by the send and confirm actions: after a successful request, shares are
				// synchronized again so the trading state shown is refreshed.
				HttpHelper.HttpRequestListener httpRequestListener = new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						if(response.success)
							mainActivity.synchronizeShares(false);
					}
				};
				
				switch (which) {
				case 0:
					// "*" is the share target that means public. A public collection is retracted
					// from everyone, and a private one starts the public trading flow.
					if (user.isSharedPublic())
						retractCollection("*");
					else
						shareCollectionPublic(user);
					break;
				case 1:
					UserHelper.getInstance().sendToTradingPartner(mainActivity, user.asTradingUser(), httpRequestListener);
					break;
				case 2:
					if(isConfirmed)
						UserHelper.getInstance().showConfirmMergeExecuteTrade(mainActivity, user.asTradingUser(), httpRequestListener);
					else
						UserHelper.getInstance().confirmTrade(mainActivity, user.asTradingUser(), httpRequestListener);
					break;
				case 3:
					showDlgGetTradingPartners(user, true);
					break;
				case 4:
					BackupManager.getInstance().resetTradingPartners(new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							NoteManager.getInstance().showNotification(R.string.trading_partners_resetted);
						}
					});
					break;
				case 5:
					showExecutedTrades();
					break;
				case 6:
					showHowTradingWorks();
					break;
				}
			}
		});
		alert.show();
	}

	public void showHowTradingWorks() {
		showSimpleDlg(R.layout.trading_help, null);
	}

	/**
	 * Lists the executed trading collections recorded under the current collection's ucid and
	 * opens the one picked. With none, a notification is shown instead of an empty list.
	 */
	private void showExecutedTrades() {
		String ucid = mainActivity.getCurrentUser().getUcid();
		ArrayList<User> users = database.getExecutedTradingCollections(ucid);
		if(users.isEmpty()) {
			NoteManager.getInstance().showNotification(R.string.no_executed_trades);
			return;
		}
		showDlgUserSelection(users, new SelectUserListener() {
			@Override
			public void userSelected(User collection) {
				mainActivity.switchToUser(collection, true, null);
			}
		}, R.string.action_show_executed_trades);
	}

	/**
	 * If the account is not active or the public name is missing, the prerequisite step opens the
	 * fitting dialog and returns false. The listener reruns this method once a name is set. The
	 * publish confirmation appears only when CoinHelper's trading prerequisites also hold.
	 */
	public void shareCollectionPublic(final User user) {
		if (!verifyPrerequisiteSharePublic(user, new ChangeNameListener() {
			@Override
			public void nameChanged(String newName) {
				shareCollectionPublic(user);
			}
		})) return;
		
		if(CoinHelper.checkTradingPreRequisits(user)) 
			showConfirmationTradingCollection(user);
	}

	/**
	 * Fetches trading partners for a public collection. An empty result with
	 * askResetTradingPartners set offers a server-side reset and then calls this method again with
	 * false, so a second empty result shows a plain message instead of asking again. The positive
	 * button unlinks the first partner listed and queries again, which moves on to the next
	 * partner.
	 */
	private void showDlgGetTradingPartners(final User user, final boolean askResetTradingPartners) { // UI
		if (!verifyPrerequisiteSharePublic(user, new ChangeNameListener() {
			@Override
			public void nameChanged(String newName) {
				showDlgGetTradingPartners(user, askResetTradingPartners);
			}
		})) return;
		
		if(!user.isSharedPublic()) {
			NoteManager.getInstance().showNotification(R.string.collection_is_not_public);
			return;
		}
		
		mainActivity.getBackupManager().getTradingPartners(user, null, new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response response) {
				if (!response.success) return;
				// The server can answer successfully yet report that the collection is not public;
				// that text is handled as a separate case before any parsing.
				if (response.output.equals("not public")) {
					NoteManager.getInstance().showNotification(R.string.collection_is_not_public);
					return;
				}
				
				final List<SharedCollection> tradingPartnerArray = UserHelper.getInstance().createSharedCollections(response, "tradingpartner");
				if(tradingPartnerArray.isEmpty()) {
					if(askResetTradingPartners)
						DialogHelper.getInstance().showConfirmationDialog(R.string.title_no_trading_partners_found, R.string.confirm_reset_trading_partners, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mainActivity.getBackupManager().resetTradingPartners(new HttpHelper.HttpRequestListener() {
									@Override
									public void finished(HttpHelper.Response response) {
										if(!response.success) {
											NoteManager.getInstance().showNotification(R.string.title_no_trading_partners_found);
											return;
										}
										
										NoteManager.getInstance().showToast(mainActivity.getString(R.string.trading_partners_resetted));
										showDlgGetTradingPartners(user, false);
									}
								});
							}
						});
					else {
						String msg = mainActivity.getText(R.string.title_no_trading_partners_found).toString();
						
						// The extra hint appears only when the my-country-only preference is on,
						// because that preference narrows which partners can be found.
						if(user.getCollectingPreferences().globalPrefs.prefMyCountryOnly)
							msg += "\n" + mainActivity.getText(R.string.change_my_country_only_hint);
						
						NoteManager.getInstance().showNotification(msg);
					}
					return;
				}
				
				Collections.sort(tradingPartnerArray, UserHelper.getTraderComperator());
				
				ArrayList<GenericRowItem> items = new ArrayList<GenericRowItem>(tradingPartnerArray.size());
				for(SharedCollection c : tradingPartnerArray) {
					GenericRowItem item = new GenericRowItem();
					items.add(item);
					
					setTextSizes(item);
					item.iconResId = c.getCountryResidence().getFlagResId();
					item.text = c.getName();
					// The token count decides the second line. With fewer than ten tokens, only
					// the count is shown. Otherwise the line shows the residence country and the
					// tenth token, which is shown under the number-of-coins label.
					if(c.getTokens().length < 10)
						item.textItem2 = String.valueOf(c.getTokens().length);
					else {
						item.textItem2 = mainActivity.getString(R.string.country_residence) + ": " + mainActivity.getString(c.getCountryResidence().getNameResId());
						item.textItem2 += "; " + mainActivity.getString(R.string.number_of_coins) + ": " + c.getTokens()[9];
					}
				}
				// Positive-button handler. It always unlinks the first entry of the list, and on
				// success it calls this method again, which fetches the partner list afresh.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(tradingPartnerArray.size() != 1)
							Log.e("eurocoins", "tradingPartnerArray.length != 1! " + tradingPartnerArray.size());
						
						BackupManager.getInstance().unlinkCollection(tradingPartnerArray.get(0).getUcid(), new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if(!response.success)
									return;
								showDlgGetTradingPartners(user, askResetTradingPartners);
							}
						});
					}
				};
				// No row is pre-selected (-1). Picking a row links that partner; an out-of-range
				// index does nothing.
				showDlgSelection(R.string.title_trading_partner_found, createGenericRowItemArray(items), -1, onClickListener, R.string.action_get_next_trading_partners, new SelectTextListener() {
					public void selected(int which) {
						if(which >= tradingPartnerArray.size() || which < 0)
							return;
						linkTradingPartner(user, tradingPartnerArray.get(which));
					}
				});
			}
		});
	}

	/**
	 * Secondary row text is 40% of the main row text size, truncated to an int. A text size of 30
	 * gives 12, and 25 gives 10.
	 */
	public int getText2Size() {
		return (int)(mainActivity.getGlobalPrefs().prefTextSize3 * 0.4);
	}

	/**
	 * Same as a confirmation but with a single Ok button and no No.
	 */
	public void showInformationDialog(int titleId, int messageId, View.OnClickListener yesListener) {
		showConfirmationDialog(titleId, messageId, yesListener, null, false);
	}

	public void showConfirmationDialog(int titleId, int messageId, View.OnClickListener yesListener) {
		showConfirmationDialog(titleId, messageId, yesListener, null, true);
	}

	public void showConfirmationDialog(int titleId, int messageId, View.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		showConfirmationDialog(titleId, messageId, yesListener, noListener, true);
	}

	/**
	 * yesListener must not be null, because the positive button calls it unconditionally and
	 * passes a null View. With yesOrNo false there is no negative button, and the positive button
	 * reads Ok instead of Yes. noListener may be null, in which case No just closes the dialog.
	 */
	public void showConfirmationDialog(int titleId, int messageId, final View.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener, boolean yesOrNo) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(titleId);
		alert.setMessage(messageId);
		alert.setPositiveButton(yesOrNo ? R.string.yes : R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				yesListener.onClick(null);
			}
		});
		if(yesOrNo)
			alert.setNegativeButton(R.string.no, noListener);
		alert.show();
	}

	/**
	 * An inactive account opens the e-mail registration dialog, and a missing public name opens
	 * the public-name dialog. Either way the method returns false, so callers stop; the name
	 * dialog's listener is how they resume.
	 */
	private boolean verifyPrerequisiteSharePublic(User user, ChangeNameListener changeNameListener) {
		if (!mainActivity.isAccountActive()) {
			showDlgRegisterEmail();
			NoteManager.getInstance().showNotification(R.string.enter_email);
			return false;
		}
		if (user.getPublicName().isEmpty()) {
			showDlgChangePublicName(user, changeNameListener);
			return false;
		}
		return true;
	}

	/**
	 * Needs internet; otherwise only a notification is shown. After the remote collection has been
	 * linked, a trading collection pairing the local and the remote one is added to the database
	 * and registered on the server. It is then switched to the online mode and shares are synced.
	 * The screen switch happens right after registration, and the help popup opens once the screen
	 * is built.
	 */
	private void linkTradingPartner(final User user, SharedCollection collection) {
		if(BackupManager.getInstance().isInternetAvailable())
		UserHelper.getInstance().linkCollection(mainActivity, collection, new SelectUserListener() {
			@Override
			public void userSelected(User remoteUser) {
				// The CompareUser pairs the local collection with the linked remote one, and the
				// TradingUser wraps that pair.
				final TradingUser tradingUser = new TradingUser(new CompareUser(user, remoteUser));
				database.addUser(tradingUser);
				BackupManager.getInstance().addTradingCollection(tradingUser, new HttpHelper.HttpRequestListener() {
					@Override
					public void finished(HttpHelper.Response response) {
						BackupManager.getInstance().setCollectionManagedBy(tradingUser, true, new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								mainActivity.synchronizeShares(false);
							}
						});
						mainActivity.switchToUser(tradingUser, true, new BuildScreenListener() {
							@Override
							public void setUserCoinData(CollectedCoin collectedCoin) {}
							@Override
							public void finished() {
								showHowTradingWorks();
							}
						});
					}
				});
			}
		});
		else
			NoteManager.getInstance().showNotification(R.string.no_internet);
	}

	/**
	 * Owner text is "this device" for own collections, "your other device" when the activity
	 * reports a linked collection of the same account, and the stored owner otherwise. Button
	 * index 0 only closes; index 1 compares and index 2 lists the newest additions, both for the
	 * collection current at click time.
	 */
	private void showDlgCollectionInfo(User user) {
		String owner = "";
		if(user.isMyCollection())
			owner = mainActivity.getString(R.string.owner_this_device);
		else {
			if (mainActivity.isMyOwnLinkedCollection())
				owner = mainActivity.getString(R.string.owner_your_other_device);
			else
				owner = user.getOwner();
		}
		
		String synchronized_ = "";
		Date sd = user.getSynchronizedDate();  
		// A collection never synchronized shows an empty string instead of a date.
		synchronized_ = sd != null ? 
				SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(user.getSynchronizedDate()) : "";
				
		String sharedWith = getString(R.string.no);
		List<String> sharedEMails = new ArrayList<String>();
		sharedEMails.addAll(user.getSharedEMails());
		// The "*" entry marks public sharing. It is removed and replaced at the front by a
		// readable label, so for example ["*", a, b] shows as public; a; b.
		if(sharedEMails.remove("*"))
			sharedEMails.add(0, getString(R.string.collection_is_public));
		
		// With no share e-mails, a trading collection shows the trading-partners label. A
		// collection from elsewhere shows yes, because it reached this device through sharing. An
		// own collection keeps no.
		if(!sharedEMails.isEmpty())
			sharedWith = UserHelper.join(sharedEMails, "; ");
		else {
			if(user.isTradingUser())
				sharedWith = mainActivity.getString(R.string.action_trading_partners);
			else {
				if(!user.isMyCollection())
					sharedWith = getString(R.string.yes);
			}
		}
		
		String tradingPartners = "";

		String name = user.getName();
		if(user.isMultiUser()) {
			for(User u : ((MultiUser)user).getUsers()) {
				name += "\n - " + UserHelper.getInstance().getVisibleName(u);
			}
		}
		
		// A trading collection shows its status only once confirmed. Any other collection lists
		// the names of the trading collections that refer to its ucid.
		if(user.isTradingUser())
			tradingPartners = user.asTradingUser().isConfirmed() ? user.asTradingUser().getStatus() : "";
		else {
			tradingPartners = UserHelper.join(UserHelper.getNames(UserHelper.getTradingUsers(user.getUcid())), "; ");
		}
		
		showButtonDialog(R.string.action_show_info, 
				mainActivity.getString(R.string.collection_infos_general, name, user.getUcid(), user.getPublicName(), sharedWith, owner, synchronized_, tradingPartners),
				new int[] {R.string.close, R.string.compare_against_other_collection, R.string.show_newest_added_coins},
				new ClickListener() {
					@Override
					public void onClick(int which) {
						if(which == 1)
							showDlgCompareCollections(mainActivity.getCurrentUser());
						if(which == 2)
							showDlgNewestAddedCoins(mainActivity.getCurrentUser());
					}
				});
	}

	/**
	 * Offers every real collection except the base one. Collections with no differences show a
	 * notice and are not opened; otherwise the comparison view becomes the current user.
	 */
	private void showDlgCompareCollections(final User baseCollection) {
		final ArrayList<User> otherCollections = database.copyRealCollections();
		otherCollections.remove(baseCollection);
		showDlgUserSelection(otherCollections, new SelectUserListener() {
			@Override
			public void userSelected(User user) {
				CompareUser compareUser = new CompareUser(baseCollection, user);
				if(!compareUser.diffCollections()) {
					NoteManager.getInstance().showNotification(R.string.no_differences_in_collections_found);
					return;
				}
				mainActivity.switchToUser(compareUser, true, null);
			}
		}, 0);
	}

	/**
	 * A multi-view gathers coins from each of its member collections and labels every row with its
	 * member. A single collection contributes its own coins with no label. Only coins the
	 * collection actually has count. Nothing is shown when there are none.
	 */
	private void showDlgNewestAddedCoins(User user) {
		ArrayList<User> subUsers;
		if(user.isMultiUser())
			subUsers = ((MultiUser)user).getUsers();
		else {
			subUsers = new ArrayList<User>();
			subUsers.add(user);
		}
		
		// collect newest added coins
		ArrayList<CollectedCoin> collectedCoins = new ArrayList<CollectedCoin>();
		for(User u : subUsers) {
			for(Map.Entry<Coin, ArrayList<UserCoinData>> entry : u.getCoins().entrySet()) {
				if(u.hasCoin(entry.getKey())) {
					collectedCoins.add(new CollectedCoin(user.isMultiUser() ? u : null, entry.getKey(), entry.getValue()));
				}
			}
		}
		if(collectedCoins.isEmpty()) {
			return;
		}
		
		Collections.sort(collectedCoins, CoinHelper.createCoinDateComperator(mainActivity));
		
		// After the date sort, only the first 20 entries are kept: 35 collected coins give 20
		// rows, 7 give 7.
		ArrayList<CollectedCoin> newestAddedCoins = new ArrayList<CollectedCoin>(collectedCoins.subList(0, Math.min(20, collectedCoins.size())));
		showDlgCoins(newestAddedCoins, null, null);
	}

	/**
	 * Three guards, each with its own notification: the collection must be this device's, the
	 * account active and internet available. The server's share list is narrowed to the current
	 * collection's ucid. Each ticked e-mail is then retracted with its own request.
	 */
	private void showDlgManageSharedCollection() {
		if(!mainActivity.getCurrentUser().isMyCollection()) {
			NoteManager.getInstance().showNotification(R.string.linked_collection_read_only);
			return;
		}
		if (!mainActivity.isAccountActive()) {
			NoteManager.getInstance().showNotification(R.string.enter_email);
			return;
		}
		if(!mainActivity.getBackupManager().isInternetAvailable()) {
			NoteManager.getInstance().showNotification(R.string.no_internet);
			return;
		}
		mainActivity.getBackupManager().listSharedCollections(false, new HttpHelper.HttpRequestListener() {
			public void finished(HttpHelper.Response response) {
				if(!response.success)
					return;
				
				final List<SharedCollection> allSharedCollections = UserHelper.getInstance().createSharedCollections(response, "shared");
				final List<SharedCollection> sharedCollections = UserHelper.getInstance().filterSharedCollectionsByUcid(allSharedCollections, mainActivity.getCurrentUser().getUcid());
				
				final int n = sharedCollections.size();
				final boolean[] items = new boolean[n];
				final CharSequence[] chars = new CharSequence[n];
				for (int i = 0; i < n; i++) {
					SharedCollection sharedCollection = sharedCollections.get(i);
					items[i] = false;
					chars[i] = sharedCollection.getTargetEmail();
				}
				// Runs after the arrays are built; with zero entries they are empty and no dialog
				// is shown.
				if(n == 0) {
					NoteManager.getInstance().showNotification(R.string.collection_is_not_shared);
					return;
				}
				
				new AlertDialog.Builder(mainActivity).setTitle(R.string.collection_retract_sharing)
					.setMultiChoiceItems(chars, items, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							items[which] = isChecked;
						}
					}).setPositiveButton(R.string.action_retract_share, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							for (int i = 0; i < sharedCollections.size(); i++) {
								if (!items[i])
									continue;
								
								final String targetEmail = chars[i].toString();
								retractCollection(targetEmail);
							}
						}
					}).show();
			}
		}, true);
	}

	/**
	 * Retracts the current collection's share for one target. "*" is the public share and gets the
	 * trading-retraction message. Any other target is treated as an e-mail and named in the
	 * success message. Shares are resynced before either message.
	 */
	private void retractCollection(final String targetEmail) {
		mainActivity.getBackupManager().retractCollection(mainActivity.getCurrentUser().getUcid(), targetEmail, new HttpHelper.HttpRequestListener() {
			public void finished(HttpHelper.Response response) {
				if (!response.success) {
					NoteManager.getInstance().showNotification(R.string.sync_collection_error, UserHelper.getInstance().getVisibleName(mainActivity.getCurrentUser()));
					return;
				}
					
				mainActivity.synchronizeShares(false);
				if(!"*".equals(targetEmail)) {
					NoteManager.getInstance().showNotification(R.string.collection_sharing_retracted_ok, targetEmail);
				} else {
					NoteManager.getInstance().showNotification(R.string.collection_retracted_for_trading, targetEmail);
				}
			}
		});
	}

	/**
	 * Needs an own collection, an active account, internet and a public name. A missing name opens
	 * the public-name dialog, and this method runs again after a rename. The address is trimmed;
	 * empty input does nothing, and the only format check is that it contains '@'. The listener is
	 * told only when the server call succeeds.
	 */
	private void showDlgAddShareCollection(final User user, final CollectionListener listener) {
		if(!mainActivity.getCurrentUser().isMyCollection()) {
			NoteManager.getInstance().showNotification(R.string.linked_collection_read_only);
			return;
		}
		
		if (!mainActivity.isAccountActive()) {
			NoteManager.getInstance().showNotification(R.string.enter_email);
			return;
		}
		if(!mainActivity.getBackupManager().isInternetAvailable()) {
			NoteManager.getInstance().showNotification(R.string.no_internet);
			return;
		}
		if (user.getPublicName().isEmpty()) {
			showDlgChangePublicName(user, new ChangeNameListener() {
				@Override
				public void nameChanged(String newName) {
					if(newName.isEmpty())
						return;
					showDlgAddShareCollection(user, listener);
				}
			});
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.action_share_with));
		alert.setMessage(getString(R.string.enter_email_to_share_to));
		final EditText input = new EditText(mainActivity);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String targetEmail = input.getText().toString().trim();
				if (targetEmail.isEmpty())
					return;
				
				if (!targetEmail.contains("@")) {
    	    		NoteManager.getInstance().showNotification(R.string.email_invalid);
    	    		return;
				}
    	    	
				mainActivity.getBackupManager().shareCollection(user, targetEmail, true, new HttpHelper.HttpRequestListener() {
					public void finished(HttpHelper.Response response) {
						if (!response.success) 
							return;
						if(listener != null)
							listener.collectionShared(user, targetEmail);
					}
				});
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Confirms publishing with the number of coins to keep in the message. Yes shares the
	 * collection with the public target "*", and only after that succeeds does it ask whether to
	 * look for trading partners.
	 */
	private void showConfirmationTradingCollection(final User user) {
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.action_share_with)
				.setMessage(mainActivity.getString(R.string.confirm_publish_trading_collection, user.getCollectingPreferences().prefTradingCoinsToKeep))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mainActivity.getBackupManager().shareCollection(user, "*", true, new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if(!response.success) return;
								showConfirmationSearchTradingPartner(user);
							}
						});
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}

	private void showConfirmationSearchTradingPartner(final User user) {
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.action_get_next_trading_partners)
				.setMessage(mainActivity.getString(R.string.collection_published_for_trading))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// True lets an empty partner search offer the reset step.
						showDlgGetTradingPartners(user, true);
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}
	
	/**
	 * Help menu with seven fixed rows, matched by index to the switch below. uuid is passed
	 * through for the id display, and user is the collection the coin search runs against.
	 */
	public void showDlgInfo(final String uuid, final User user) {
		final int n = 7;
		GenericRowItem items[] = new GenericRowItem[n];
		items[0] = new GenericRowItem();
		items[0].iconResId = R.drawable.ic_action_help;
		items[0].text = getString(R.string.help);
		items[1] = new GenericRowItem();
		items[1].iconResId = R.drawable.ic_search;
		items[1].text = getString(R.string.search_coin);
		items[2] = new GenericRowItem();
		items[2].iconResId = R.drawable.ic_action_licenses;
		items[2].text = getString(R.string.show_licenses);
		items[3] = new GenericRowItem();
		items[3].iconResId = R.drawable.ic_action_version_history;
		items[3].text = getString(R.string.version_history);
		items[4] = new GenericRowItem();
		items[4].iconResId = R.drawable.ic_action_notifications;
		items[4].text = getString(R.string.action_show_notifications);
		items[5] = new GenericRowItem();
		items[5].iconResId = R.drawable.ic_action_uuid;
		items[5].text = getString(R.string.action_show_uuid);
		items[6] = new GenericRowItem();
		items[6].iconResId = R.drawable.ic_action_mode_locked;
		items[6].text = getString(R.string.action_show_data_privacy);
		for (int i = 0; i < n; i++)
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= n || which < 0) return;
				
				switch (which) {
				case 0:
					showSimpleDlg(R.layout.help, null);
					break;
				case 1:
					showDlgCoinSearch(user);
					break;
				case 2:
					showSimpleDlg(R.layout.licenses, null);
					break;
				case 3:
					showSimpleDlg(R.layout.version_history, mainActivity.getLastShownVersionListener());
					break;
				case 4:
					showDlgNotification();
					break;
				case 5:
					showDlgUuid(uuid);
					break;
				case 6:
					// The agreement flag is read under the activity's key, and the date under a
					// fixed key in the global preferences. The agreement message appears only when
					// the flag is set; the privacy text itself is always shown afterwards.
					SharedPreferences prefs = mainActivity.getApplicationContext().getSharedPreferences("global", Context.MODE_PRIVATE);
					boolean dsgvoAgreed = prefs.getBoolean(mainActivity.getDsgvoPrefKey(), false);
					String dateStr = prefs.getString("dsgvo_agreed_date", null);
					if(dsgvoAgreed) {
						String msg = mainActivity.getString(R.string.dsgvo_agreed_message, dateStr);
						NoteManager.getInstance().showNotification(msg);
					}	
					
					showSimpleDlg(R.layout.data_privacy, null);
					break;
				}
			}
		});
		alert.show();
	}
	
	public void showDlgNotification() {
		MessagesDialog.getInstance().showMessages(NoteManager.getInstance().getNotifications(), false);	
	}

	/**
	 * The body is the account e-mail above the short id. The send button and Ok exist only with an
	 * active account. Without one, a notification asks for an e-mail, and the dialog still opens
	 * with no buttons, so it is closed by back or by tapping outside.
	 */
	private void showDlgUuid(String uuid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.action_show_uuid).setMessage(mainActivity.getEmail() + "\n" + UserHelper.getInstance().getShortUuid());	
		if(mainActivity.isAccountActive()) {
			alert.setNegativeButton(R.string.send_id, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(mainActivity.getBackupManager().isInternetAvailable()) {
								mainActivity.getBackupManager().sendUuid(new HttpHelper.HttpRequestListener() {
									public void finished(HttpHelper.Response response) {
										if (!response.success) {
											NoteManager.getInstance().addNotification("Error E-Mail: " + response.output);
											NoteManager.getInstance().showNotification("Error");
										} else
											NoteManager.getInstance().showNotification(R.string.email_sent, mainActivity.getEmail());
									}
								});
							} else
								NoteManager.getInstance().showNotification(R.string.no_internet);
						}
					});
			alert.setPositiveButton(R.string.ok, null);
		} else 
			NoteManager.getInstance().showNotification(R.string.enter_email);
		alert.show();
	}

	/**
	 * Asks before deleting old backups; only Yes calls the backup manager.
	 */
	private void showDlgDeleteOldBackups() {
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attention).setMessage(getString(R.string.delete_old_backups))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mainActivity.getBackupManager().deleteOldBackups(mainActivity, null);
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Cloud backup names are listed only with an active account and internet. In that case the
	 * method returns and the list is continued in the callback. In every other case a notification
	 * explains why and the list is built from local files alone, with an empty cloud array.
	 */
	private void showDlgRestoreBackup() { // UI
		// get backup names from cloud and local storage
		if (mainActivity.isAccountActive()) {
			if(mainActivity.getBackupManager().isInternetAvailable()) {
				mainActivity.getBackupManager().getBackupFilenames(new HttpHelper.HttpRequestListener() {
					public void finished(HttpHelper.Response response) {
						if (!response.success) {
							NoteManager.getInstance().addNotification("Error loading cloud backups: " + response.httpCode + " " + response.message + " " + response.output);
							NoteManager.getInstance().showNotification(R.string.sync_collections_error);
						}
						
						// The response is read as one file name per line; lines without the backup
						// prefix are dropped by the next method.
						String[] cloudFiles = response.output.split("\n");
						showDlgRestoreBackup(cloudFiles);
					}
				});
				return;
			} else
				NoteManager.getInstance().showNotification(R.string.internet_not_available_for_backup);
		} else
			NoteManager.getInstance().showNotification(R.string.backup_no_cloud_features_activated);
		showDlgRestoreBackup(new String[]{});
	}
	
	/**
	 * Cloud entries come first, then local files from the app's private storage. Both keep only
	 * names with the backup prefix, and attachedObject records whether the entry is local. An
	 * empty result shows a notification and still opens an empty list.
	 */
	private void showDlgRestoreBackup(String[] cloudFiles) {
		LinkedList<GenericRowItem> backups = new LinkedList<GenericRowItem>();
		for (String backup : cloudFiles) {
			if (!backup.startsWith("backup_euro_coin_list_"))
				continue;
			backups.add(createBackupRowItem(extractBackupname(backup), false));
		}

		for (String backup : mainActivity.fileList()) {
			if (!backup.startsWith("backup_euro_coin_list_"))
				continue;
			backups.add(createBackupRowItem(extractBackupname(backup), true));
		}

		if (backups.size() == 0)
			NoteManager.getInstance().showNotification(R.string.no_backups_available);

		final GenericRowItem[] backupRowItems = new GenericRowItem[backups.size()];
		backups.toArray(backupRowItems);
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, backupRowItems);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= backupRowItems.length || which < 0)
					return;

				// The row shows only the bare backup name, so the file name is rebuilt from it.
				// Because a cloud and a local backup can share a name, the attached flag decides
				// where the file is read from.
				String backupName = getBackupname(backupRowItems[which].text);
				// The imported collection gets the display name with a "backup_" prefix: a backup
				// shown as "main" imports as "backup_main".
				final String importedName = "backup_" + backupRowItems[which].text;
				boolean isBackupLocal = (Boolean) backupRowItems[which].attachedObject;
				if (isBackupLocal) {
					final File backupFile = new File(mainActivity.getFilesDir(), backupName);
					final User user = database.importUser(backupFile, importedName, true, true);
					NoteManager.getInstance().showNotification(user != null ? R.string.import_ok : R.string.import_failed);
					if (user != null)
						mainActivity.switchToUser(user, true, null);
				} else {
					// The cloud copy is downloaded to a temporary ".cloud" file next to the local
					// backups. It is deleted on failure and after import, so it never shows up as
					// a local backup. Only this path calls saveUser explicitly after import.
					final File backupFile = new File(mainActivity.getFilesDir(), backupName + ".cloud");
					BackupManager.getInstance().downloadBackup(backupName, backupFile, new HttpHelper.HttpRequestListener() {
						@Override
						public void finished(HttpHelper.Response response) {
							if (!response.success) {
								NoteManager.getInstance().showNotification(response.message);
								backupFile.delete();
								return;
							}
							final User user = database.importUser(backupFile, importedName, true, true);
							backupFile.delete();
							NoteManager.getInstance().showNotification(user != null ? R.string.import_ok : R.string.import_failed);
							if (user != null) {
								database.saveUser(user);
								mainActivity.switchToUser(user, true, null);
							}
						}
					});
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Searches the given collection with the trimmed text. When nothing matches, a notification is
	 * shown and the input dialog opens again, so the user can retry until they cancel.
	 */
	private void showDlgCoinSearch(final User user) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.search_coin));
		alert.setMessage(getString(R.string.enter_coin_search_text));
		final EditText input = new EditText(mainActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String searchText = input.getText().toString().trim();
				CoinSearch coinSearch = CoinHelper.searchCoin(searchText, user);
				if(coinSearch.getNumberOfItems() == 0) {
					NoteManager.getInstance().showNotification(R.string.no_matching_coins_found);
					showDlgCoinSearch(user);
				}
				else
					showDlgCoinSearchResult(coinSearch);
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
	}
	
	/**
	 * Strips the 22-character prefix "backup_euro_coin_list_" and the 4-character extension, so
	 * "backup_euro_coin_list_main.txt" becomes "main". The name must be at least 26 characters
	 * long, or substring throws.
	 */
	private String extractBackupname(String backupFilename) {
		return backupFilename.substring(22,
				backupFilename.length() - 4);
	}
	
	/**
	 * Inverse of extractBackupname: "main" becomes "backup_euro_coin_list_main.txt".
	 */
	private String getBackupname(String text) { 
		return "backup_euro_coin_list_" + text + ".txt";
	}
	
	/**
	 * Icon and attachedObject both encode where the backup lives. The restore click reads
	 * attachedObject as a Boolean, so it must stay set here.
	 */
	private GenericRowItem createBackupRowItem(String text, boolean isLocal) {
		GenericRowItem bItem = new GenericRowItem();
		bItem.iconResId = isLocal ? R.drawable.ic_sdcard : R.drawable.ic_world;
		bItem.text = text;
		bItem.textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		bItem.imageSizeX = mainActivity.getImgSizeMedium();
		bItem.imageSizeY = mainActivity.getImgSizeMedium();
		bItem.attachedObject = isLocal;
		return bItem;
	}
	
	/**
	 * The current collection is pre-checked if it is in the list, else -1 leaves none checked. A
	 * title of 0 means no title. Only the upper bound of the clicked index is checked before the
	 * listener gets the collection at that position.
	 */
	public void showDlgUserSelection(final ArrayList<User> collections, final SelectUserListener selectionListener, int title) {
		final GenericRowAdapter adapter = new GenericRowAdapter(
				mainActivity, createGenericRowItemArray(createGenericUserRowItems(collections)));
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		if(title != 0)
			alert.setTitle(title);
		alert.setSingleChoiceItems(adapter, collections.indexOf(mainActivity.getCurrentUser()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= collections.size())
					return;
				selectionListener.userSelected(collections.get(which));
			}
		});
		alert.show();
	}

	/**
	 * Plain text list; each string becomes a row with the global text size. The listener receives
	 * the index into texts, and out-of-range clicks only close the dialog.
	 */
	public void showDlgSelection(int title, final ArrayList<String> texts, int selectedIndex, final SelectTextListener selectionListener) {
		final GenericRowItem items[] = createGenericRowItems(texts);
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(title);
		alert.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= texts.size() || which < 0)
					return;
				selectionListener.selected(which);
			}
		});
		alert.show();
	}

	/**
	 * Like the text variant, but with prepared rows and an extra positive button that has its own
	 * listener. The selection listener gets the row index, and out-of-range clicks are ignored.
	 */
	public void showDlgSelection(int title, final GenericRowItem[] items, int selectedIndex, 
			DialogInterface.OnClickListener buttonListener, int buttonText, final SelectTextListener selectionListener) {
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(title);
		final int n = items.length;
		alert.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which >= n || which < 0)
					return;
				selectionListener.selected(which);
			}
		});
		alert.setPositiveButton(buttonText, buttonListener);
		alert.show();
	}

	private GenericRowItem[] createGenericRowItems(ArrayList<String> strings) {
		GenericRowItem items[] = new GenericRowItem[strings.size()];
		for (int i = 0; i < strings.size(); i++) {
			items[i] = new GenericRowItem();
			items[i].text = strings.get(i);
			items[i].textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		}
		return items;
	}

	private ArrayList<GenericRowItem> createGenericUserRowItems(ArrayList<User> list) {
		ArrayList<GenericRowItem> items = new ArrayList<GenericRowItem>(list.size());
		for(User u : list)
			items.add(UserHelper.createGenericUserRowItem(u, mainActivity));
		return items;
	}

	/**
	 * Seven fixed rows matched by index. Transfer and both sync rows return silently without an
	 * active account. Row 2 resyncs normally and row 3 forces a full resync (the true flag).
	 * Import goes through the storage-permission workflow.
	 */
	public void showDlgUserSpecialFeatures() { // UI
		ArrayList<GenericRowItem> items = new ArrayList<GenericRowItem>();
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.register_email)
				.toString(), R.drawable.ic_register_mail));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.transfer_collection)
				.toString(), R.drawable.ic_action_uuid));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.action_sync_collections)
				.toString(), R.drawable.ic_sync));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.action_force_sync_collections)
				.toString(), R.drawable.ic_sync));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.action_import)
				.toString(), R.drawable.ic_action_import));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.action_restore_backup)
				.toString(), R.drawable.ic_action_import));
		addGenericRowItem(items, new GenericRowItem(mainActivity.getText(R.string.action_delete_old_backups)
				.toString(), R.drawable.ic_action_delete_old_backups));

		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, createGenericRowItemArray(items));
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which == 0) {
					showDlgRegisterEmail();
				}
				else if(which == 1) {
					if(!mainActivity.isAccountActive()) return;
					showDlgTransferCollection();
				}
				else if(which == 2) {
					if(!mainActivity.isAccountActive()) return;
					mainActivity.synchronizeShares(false);
				}
				if(which == 3) {
					if(!mainActivity.isAccountActive()) return;
					mainActivity.synchronizeShares(true);
				}
				else if(which == 4) {
					mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_SD, MainActivity.WORKFLOW_IMPORT);
				} else if(which == 5) {
					showDlgRestoreBackup();
				} else if(which == 6) {
					showDlgDeleteOldBackups();
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Inserting through this helper is what gives rows their global text size and secondary text
	 * size; rows added to the list directly keep the adapter defaults.
	 */
	private void addGenericRowItem(ArrayList<GenericRowItem> items, int pos, GenericRowItem item) {
		items.add(pos, item);
		item.textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		item.textItem2Size = getText2Size();
	}

	private void addGenericRowItem(ArrayList<GenericRowItem> items, GenericRowItem item) {
		addGenericRowItem(items, items.size(), item);
	}

	/**
	 * Row 0 creates a collection, rows 1 to n are the collections in list order and row n+1 lists
	 * executed trades. With three collections, the rows are 0 new, 1–3 collections and 4 trades.
	 */
	public void showDlgUserMenu(final ArrayList<User> allUsers) { // UI
		ArrayList<GenericRowItem> items = createGenericUserRowItems(allUsers);
		GenericRowItem item = createGenericRowItem(mainActivity.getText(R.string.new_collection).toString(), R.drawable.ic_user_new);
		addGenericRowItem(items, 0, item);
		item = createGenericRowItem(mainActivity.getText(R.string.action_show_executed_trades).toString(), R.drawable.ic_dialog_email);
		addGenericRowItem(items, item);
		
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity,	createGenericRowItemArray(items));
		// Because of the leading new-collection row, a match at list index i is checked as row
		// i+1. When the current collection is not in the list, indexOf gives -1 and no row is
		// checked.
		int checkedItem = allUsers.indexOf(mainActivity.getCurrentUser());
		for (int i = 0; i < allUsers.size(); i++)
			if (allUsers.get(i).equals(mainActivity.getCurrentUser())) {
				checkedItem = i + 1;
				break;
			}
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					showDlgCreateCollection();
				}
				else if (which >= 1 && which <= allUsers.size()) {
					User user = allUsers.get(which - 1);
					mainActivity.switchToUser(user, true, null);
				}
				else if(which == 1 + allUsers.size()) {
					// A null ucid asks for executed trades of all collections, not of one.
					ArrayList<User> allTradings = database.getExecutedTradingCollections(null);
					if(allTradings.isEmpty()) {
						NoteManager.getInstance().showNotification(R.string.no_executed_trades);
						return;
					}
					showDlgUserSelection(allTradings, new SelectUserListener() {
						@Override
						public void userSelected(User user) {
							mainActivity.switchToUser(user, true, null);
						}
					}, R.string.action_show_executed_trades);
				}
			}
		});
		alert.show();
	}

	private GenericRowItem createGenericRowItem(String text, int iconResId) {
		GenericRowItem item = new GenericRowItem(text, iconResId);
		setTextSizes(item);
		return item;
	}

	private GenericRowItem[] createGenericRowItemArray(ArrayList<GenericRowItem> items) {
		GenericRowItem array[] = new GenericRowItem[items.size()]; 
		items.toArray(array);
		return array;
	}

	/**
	 * Prefilled with the current address. The entered text goes to changeEmail untrimmed and
	 * without any format check here.
	 */
	public void showDlgRegisterEmail() { // UI
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(getString(R.string.pref_email));
		final EditText input = new EditText(mainActivity);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		input.setText(mainActivity.getEmail());
		alert.setView(input);
		alert.setPositiveButton(
						R.string.register,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mainActivity.changeEmail(input.getText().toString());
							}
						});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.show();
	}

	/**
	 * Lists the collections the server can transfer to this device. Each line is read as
	 * "name;ucid", so a line without ';' throws on the ucid. The ticked entries are sent as a
	 * ucid-to-name map, and nothing is sent when none are ticked.
	 */
	public void showDlgTransferCollection() { // UI
		BackupManager.getInstance().getTransferableCollections(new HttpHelper.HttpRequestListener() {
			public void finished(HttpHelper.Response response) {
				if(!response.success)
					return;
		
				final ArrayList<String> transferables = createTransferables(response.output);
				final boolean[] items = new boolean[transferables.size()];
				final int n = transferables.size();
				final CharSequence[] chars = new CharSequence[n];
				final String[] ucids = new String[transferables.size()];
				for (int i = 0; i < transferables.size(); i++) {
					String[] s = transferables.get(i).split(";");
					items[i] = false;
					chars[i] = s[0];
					ucids[i] = s[1];
				}
				if(n == 0) {
					NoteManager.getInstance().showNotification(R.string.no_collections_found);
					return;
				}
				
				new AlertDialog.Builder(mainActivity).setTitle(R.string.select_collections)
					.setMultiChoiceItems(chars, items, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,	boolean isChecked) {
							items[which] = isChecked;
						}
					})
					.setPositiveButton(R.string.transfer_collection, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Map<String, String> collectionMap = new HashMap<String, String>();
							for (int i = 0; i < items.length; i++)
								if (items[i])
									collectionMap.put(ucids[i], chars[i].toString());
							if(collectionMap.size() > 0)
								BackupManager.getInstance().transferCollections(mainActivity, collectionMap, null);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
			}
		});
	}	
		
	/**
	 * Drops blank or whitespace-only lines and sorts the rest by natural String order, so the list
	 * is alphabetical by the name before ';', with ties broken by what follows.
	 */
	private ArrayList<String> createTransferables(String transferableCollectionsOutput) {
		ArrayList<String> items = new ArrayList<String>();
		List<String> list = Arrays.asList(transferableCollectionsOutput.split("\n"));
		for(String s : list) {
			if(s.trim().isEmpty())
				continue;
			items.add(s);
		}
		Collections.sort(items, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		return items;
	}

	/**
	 * Resolves the heading resource, then uses the String variant.
	 */
	public void showDlgCoins(final ArrayList<CollectedCoin> collectedCoins, int headResId, BuildScreenListener screenListener) {
		String head = mainActivity.getString(headResId);
		showDlgCoins(collectedCoins, head, screenListener);
	}
	
	/**
	 * Shows at most MAX_COIN_DLG_ITEMS rows, taken from the front of the list, and shows nothing
	 * for an empty list. Clicks still index into the full collectedCoins list; this works because
	 * rows map one to one to its first entries.
	 */
	public void showDlgCoins(final ArrayList<CollectedCoin> collectedCoins, String head, BuildScreenListener screenListener) {
		if(collectedCoins.isEmpty()) return;
		GenericRowItem items[] = new GenericRowItem[Math.min(CoinHelper.MAX_COIN_DLG_ITEMS, collectedCoins.size())];
		
		for (int i = 0; i < items.length; i++) {
			final CollectedCoin collectedCoin = collectedCoins.get(i);
			Coin coin = collectedCoin.getCoin();
			
			items[i] = new GenericRowItem();
			// The default icon is the shared image for the coin's value. A special coin with an
			// image of its own uses that image instead.
			items[i].iconResId = database.getCommonImageResId(CoinHelper.getIdByCoinValue(coin.getValue()));
			if(coin instanceof SpecialEuroCoin && coin.getResId() != 0)
				items[i].iconResId = coin.getResId();
			String text = "";
			// Year 0 marks a coin with no specific year, so the country's start year is shown in
			// its place.
			if(coin.getYear() != 0)
				text += String.valueOf(coin.getYear());
			else
				text += String.valueOf(coin.getCountry().getStartYear());
			
			if(coin.isCustomCoin())
				text += " " + coin.getCoinTitle();
			else {
				if (coin.getShortTitleResId() != 0)
					text += " " + getString(coin.getShortTitleResId());
			}
			text += CoinHelper.getCommonTitleText(coin);
			text += CoinHelper.getSpecialnTitleText(coin);

			// The second line holds the newest added date of the coin's entries, if any, and the
			// owning collection's name, if set. With both present they are joined by a line break.
			String text2 = null;
			if (collectedCoin.getUserCoinDatas() != null && !collectedCoin.getUserCoinDatas().isEmpty())
				text2 = CoinHelper.getNewestAddedDate(collectedCoin.getUserCoinDatas()).getAddedDateStr();
			if (collectedCoin.getUser() != null) {
				text2 = text2 != null ? text2 + "\n" : "";
				
				text2 = text2 + UserHelper.getVisibleName(collectedCoin.getUser());
			}
			
			setTextSizes(items[i]);
			items[i].text = text;
			items[i].textItem2 = text2;
			items[i].imageSizeX = mainActivity.getImgSizeMedium();
			items[i].imageSizeY = mainActivity.getImgSizeMedium();
			items[i].rightImageResId = coin.getCountry().getFlagResId();
		}
		
		showCoinsAlertDialog(items, collectedCoins, head, screenListener);
	}

	/**
	 * Sets both text sizes from the global preference, with the second at 40% of the first.
	 */
	public void setTextSizes(GenericRowItem item) {
		item.textSize = mainActivity.getGlobalPrefs().prefTextSize3;
		item.textItem2Size = getText2Size();
	}

	/**
	 * Does nothing while another coin list is open. On a pick, the listener first receives the
	 * coin. If the coin belongs to another collection, that collection becomes current, and then
	 * the coin's country is shown. The flag is cleared on a pick or on cancel.
	 */
	private void showCoinsAlertDialog(GenericRowItem[] items, final ArrayList<CollectedCoin> collectedCoins, String head, final BuildScreenListener screenListener) {
		if(showingDlgCoinsAlert.get())
			return;
		
		GenericRowAdapter adapter = new GenericRowAdapter(mainActivity, items);
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		if (head != null)
			alert.setTitle(head);
		showingDlgCoinsAlert.set(true);
		alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showingDlgCoinsAlert.set(false);
				dialog.dismiss();
				if (which >= collectedCoins.size() || which < 0)
					return;
				final CollectedCoin collectedCoin = collectedCoins.get(which);
				
				if(screenListener != null)
					screenListener.setUserCoinData(collectedCoin);
				if(collectedCoin.getUser() != null && mainActivity.getCurrentUser() != collectedCoin.getUser()) {
					// Always true at this point, because the enclosing check has already required
					// a non-null owner.
					boolean allowCreateNewUser = collectedCoin.getUser() != null;
					mainActivity.switchToUser(collectedCoin.getUser(), allowCreateNewUser, null);
				}
				mainActivity.switchToCountry(collectedCoin.getCoin().getCountry(), collectedCoin.getCoin(), screenListener);
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showingDlgCoinsAlert.set(false);
			}
		});
		alert.show();
	}

	/**
	 * Yes clears the current collection's load-error flag and unlocks editing, so both must be
	 * reset for editing to resume.
	 */
	public void showDlgForceUnlock() {
		new AlertDialog.Builder(mainActivity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attention).setMessage(getString(R.string.force_unlock_user))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mainActivity.getCurrentUser().setLoadErrorOccured(false);
						mainActivity.setModeLocked(false);
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * The caller supplies the title and what Yes does; No only closes the dialog.
	 */
	public void showDlgForceUnlockEditing(int resId, DialogInterface.OnClickListener yesListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(resId);
		alert.setMessage(getString(R.string.collection_editing_locked_force_unlock));
		alert.setPositiveButton(R.string.yes, yesListener);
		alert.setNegativeButton(R.string.no, null);
		alert.show();		
	}

	/**
	 * Index values passed to the ClickListener by showDsgvoDialog for its Yes and No buttons.
	 */
	public static final int DSGVO_BUTTON_ID_YES = 0;
	public static final int DSGVO_BUTTON_ID_NO = 1;

	/**
	 * Shares its timestamp with showToastHowToUnlock, so the two hints together appear at most
	 * once every 2000 ms. A tap 1500 ms after the last hint is ignored, and one at 2500 ms shows
	 * it and restarts the interval.
	 */
	public void showToastUseLongTouch() {
		long now = Calendar.getInstance().getTime().getTime();
		if (now > mainActivity.getLastHowToUnlockTime() + 2000) {
			mainActivity.setLastHowToUnlockTime(now);
			NoteManager.getInstance().showNotification(R.string.use_long_touch_to_force_details);
		}
	}

	/**
	 * Same 2000 ms throttle, on the same timestamp as the long-touch hint.
	 */
	public void showToastHowToUnlock() {
		final long now = Calendar.getInstance().getTime().getTime();
		if (now > mainActivity.getLastHowToUnlockTime() + 2000) {
			mainActivity.setLastHowToUnlockTime(now);
			NoteManager.getInstance().showNotification(R.string.how_to_unlock);
		}
	}

	/**
	 * Does nothing while the multi-view is the current collection. Otherwise it opens the coin-set
	 * view preferences in the file named by getUiCoinSetPrefsName, with the current language.
	 */
	public void showDlgTitleSettings(String countryCode, CoinSetKey coinSetKey) { // UI
		if(mainActivity.getCurrentUser() == mainActivity.getMultiUser())
			return;
		Intent intent = new Intent(mainActivity, UICoinSetViewPreferenceActivity.class);
        intent.putExtra("prefsName", getUiCoinSetPrefsName(countryCode, coinSetKey));
        intent.putExtra("languageCode", mainActivity.getCurrentPrefs().globalPrefs.prefLanguage);
        mainActivity.startActivity(intent);
	}

	/**
	 * Every ';' in the key's serialized form becomes '_'. Country "de" with a serialized key "a;b"
	 * gives "ui_de_coinset_a_b".
	 */
	public static String getUiCoinSetPrefsName(String countryCode, CoinSetKey coinSetKey) {
		return "ui_" + countryCode + "_coinset_" + coinSetKey.getSerString().replace(";", "_");
	}

	/**
	 * The layout brings its own Yes and No buttons, and their listeners need the shown dialog in
	 * order to dismiss it, so they are wired after show(). The dialog can still be closed by back
	 * or an outside tap without the listener running.
	 */
	public void showDsgvoDialog(int text, final ClickListener clickListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(mainActivity.getString(R.string.dsgvo_ack_title));
		View view = mainActivity.getVi().inflate(R.layout.dsgvo, null);
    	alert.setView(view);
    	((TextView)view.findViewById(R.id.message)).setText(mainActivity.getText(text)); 
		Button dsgvoAckYes = (Button) view.findViewById(R.id.btn_dsgvo_ack_yes);
      	Button dsgvoAckNo = (Button) view.findViewById(R.id.btn_dsgvo_ack_no);
      	final AlertDialog dialog = alert.show(); 
        dsgvoAckYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clickListener.onClick(DSGVO_BUTTON_ID_YES);
			}
		});
        dsgvoAckNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clickListener.onClick(DSGVO_BUTTON_ID_NO);
			}
		});
	}

	/**
	 * Buttons are created at runtime, one per resource id, in array order. Each one dismisses the
	 * dialog and reports its array index, so callers branch on positions within buttonTextIds.
	 */
	public void showButtonDialog(int titleId, String message, int buttonTextIds[], final ClickListener clickListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
		alert.setTitle(titleId);
		View view = mainActivity.getVi().inflate(R.layout.btn_popup, null);
    	alert.setView(view);
    	LinearLayout contentLayout = ((LinearLayout)view.findViewById(R.id.content));
    	((TextView)view.findViewById(R.id.message)).setText(message); 
    	final AlertDialog dialog = alert.show();
    	for(int i = 0; i < buttonTextIds.length; i++) {
    		Button button = new Button(mainActivity);
    		button.setText(mainActivity.getString(buttonTextIds[i]));
    		final int buttonIndex = i;
    		button.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    				clickListener.onClick(buttonIndex);
    			}
    		});
    		contentLayout.addView(button);
    	}
	}

	/**
	 * Applies a sharing diff from the server. New shares trigger the link prompts. Updated linked
	 * collections are refreshed, and removed ones are handled by kind. Updated own shares are
	 * uploaded again, and own shares the server dropped are retracted. At the end only the
	 * unchanged shares with a local collection are marked synced.
	 */
	public void processSharedCollectionsDiff(MainActivity activity, SharedCollectionsDiff diff) {
		ArrayList<SharedCollection> newlySharedCollections = diff.linkedCollections.newlySharedCollections;
		ArrayList<SharedCollection> updatedLinkedCollections = diff.linkedCollections.updatedSharedCollections;
		ArrayList<SharedCollection> removedCollections = diff.linkedCollections.removedSharedCollections;
		ArrayList<SharedCollection> updatedMyCollections = diff.mySharedCollections.updatedSharedCollections;
		ArrayList<SharedCollection> deletedCollections = diff.mySharedCollections.removedSharedCollections;
		
		ArrayList<SharedCollection> allSharedCollections = new ArrayList<SharedCollection>();
		allSharedCollections.addAll(diff.linkedCollections.unchangedSharedCollections);
		allSharedCollections.addAll(diff.mySharedCollections.unchangedSharedCollections);
		
		// process linked collections
		if(!newlySharedCollections.isEmpty()) {
			showDlgLinkNewCollections(newlySharedCollections);
		}
		for(int i = 0; i < updatedLinkedCollections.size(); i++) {
			SharedCollection sharedCollection = updatedLinkedCollections.get(i);
			UserHelper.getInstance().updateLinkedCollection(activity, sharedCollection);
		}
		for(int i = 0; i < removedCollections.size(); i++) {
			SharedCollection sharedCollection = removedCollections.get(i);
			// A removed trading collection is offered for deletion only while it is unconfirmed
			// and no delete dialog is open; a confirmed one is kept. Any other removed collection
			// is deleted locally without asking, after a notice naming it.
			if(sharedCollection.getUser().isTradingUser() ) {
				if(!sharedCollection.getUser().asTradingUser().isConfirmed() && !showingDlgDeleteCollection.get()) {
					showDlgDeleteUser(sharedCollection.getUser());
					NoteManager.getInstance().showNotification(R.string.trading_collection_deleted_by_counterparty, 
							sharedCollection.getUser().getPublicName());
				}
			} else {
				NoteManager.getInstance().showNotification(R.string.collection_sharing_retracted, sharedCollection.getUser().getName());
				UserHelper.getInstance().deleteUser(activity, sharedCollection.getUser(), false);
			}
		}
		// update own collections
		for(int i = 0; i < updatedMyCollections.size(); i++) {
			SharedCollection sharedCollection = updatedMyCollections.get(i);
			BackupManager.getInstance().uploadCollection(sharedCollection.getUser(), null);
		}
		for(int i = 0; i < deletedCollections.size(); i++) {
			SharedCollection sharedCollection = deletedCollections.get(i);
			BackupManager.getInstance().retractCollection(sharedCollection.getUcid(), sharedCollection.getTargetEmail(), null);
		}
		
		// set synced flag
		for(SharedCollection c : allSharedCollections) {
			// Entries with no local collection have nothing to mark.
			if(c.getUser() == null) continue;
			c.getUser().synced(CoinListener.Action.SYNCED);
		}
	}

	/**
	 * The flag is tested only when the method starts, so calls made while a link prompt is open
	 * return at once. A single call still walks the whole list and can open one prompt per usable
	 * entry.
	 */
	public void showDlgLinkNewCollections(ArrayList<SharedCollection> newlySharedCollections) {
		if(showingDlgLinkCollection.get())
			return;
		
		for(final SharedCollection sharedCollection : newlySharedCollections) {
			// Entries without a last-update time are skipped and get no prompt.
			if(sharedCollection.getLastUpdate() == null) {
				if(sharedCollection.getUser() == null && sharedCollection.getName().contains("<->")) {
					// linked trading collection
				}
				continue;
			}
			
			showingDlgLinkCollection.set(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(R.string.title_collection_shared_with_me);
			
			boolean isTrading = false;
			String msg = mainActivity.getString(R.string.ask_link_collection,
					sharedCollection.getOwner(), sharedCollection.getName());
			// For a trading collection the target field carries a local ucid, and it must resolve
			// to a local collection, whose name goes into the message. Such prompts get only an Ok
			// button and cannot be declined.
			if(sharedCollection.isTradingCollection()) {
				User user = database.getUserByUcid(sharedCollection.getTargetEmail());
				msg = mainActivity.getString(R.string.ask_link_trading_collection,
						user.getName(), sharedCollection.getName());
				isTrading = true;
			}
			builder.setMessage(msg);
			
			builder.setPositiveButton(isTrading ? R.string.ok : R.string.yes,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SelectUserListener selectionListener = new SelectUserListener() {
						public void userSelected(User newCollection) {
							// if user == null the user should get lost
							if(newCollection == null) return;
							mainActivity.switchToUser(newCollection, true, null);
						}
					};
					if(sharedCollection.isTradingCollection()) {
						linkTradingCollection(sharedCollection, selectionListener);
					}
					else
						UserHelper.getInstance().linkCollection(mainActivity, sharedCollection, selectionListener);
					showingDlgLinkCollection.set(false);
				}
			});
			
			if(!isTrading)
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BackupManager.getInstance().unlinkCollection(sharedCollection.getUcid(), new HttpHelper.HttpRequestListener() {
							@Override
							public void finished(HttpHelper.Response response) {
								if(!response.success)
									NoteManager.getInstance().showNotification(R.string.sync_collection_error, sharedCollection.getName());
							}
						});
						showingDlgLinkCollection.set(false);
					}
				});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingDlgLinkCollection.set(false);
				}
			});
			
			builder.show();
		}
	}

	/**
	 * Linking a trading collection first needs the owner's own partner collection. Exactly one
	 * partner must come back, otherwise an error naming the owner is shown. That partner is linked
	 * first, and the shared trading collection is linked only after the partner link yields a
	 * collection.
	 */
	private void linkTradingCollection(final SharedCollection sharedCollection, final SelectUserListener selectionListener) {
		final User user = Database.getInstance().getUserByUcid(sharedCollection.getTargetEmail());
		BackupManager.getInstance().getTradingPartners(user, sharedCollection.getOwner(), new HttpHelper.HttpRequestListener() {
			@Override
			public void finished(HttpHelper.Response response) {
				if(!response.success)
					return;
				
				List<SharedCollection> tradingPartner = UserHelper.getInstance().createSharedCollections(response, "tradingpartner");
				
				if(tradingPartner.size() != 1) {
					NoteManager.getInstance().showNotification(R.string.sync_collection_error, sharedCollection.getOwner());
					return;
				}
				
				
				UserHelper.getInstance().linkCollection(mainActivity, tradingPartner.get(0), new SelectUserListener() {
					@Override
					public void userSelected(User userSelected) {
						if(userSelected == null)
							return;
						
						UserHelper.getInstance().linkCollection(mainActivity, sharedCollection, selectionListener);
					}
				});
			}
		});
	}

	/**
	 * May return null if the two-argument overload has never been called.
	 */
	public static DialogHelper getInstance() {
		return instance;
	}

	/**
	 * The first call creates the instance. Later calls keep the same object and swap in the new
	 * activity and database, so holders of the old reference use the new pair too.
	 */
	public static DialogHelper getInstance(MainActivity mainActivity, Database database) {
		if(instance == null)
				instance = new DialogHelper(mainActivity, database);
		else {
			instance.mainActivity = mainActivity;
			instance.database = database;
		}
	
		return instance;
	}

	/**
	 * Wraps each coin without a collection or user data, sorts with the shared collected-coin
	 * comparator and shows the list under the given title. An empty collection shows nothing.
	 */
	public void showCoins(Collection<Coin> values, String title) {
		if(values.isEmpty())
			return;

		ArrayList<CollectedCoin> collectedCoins = new ArrayList<CollectedCoin>(values.size());
		for(Coin coin : values)
			collectedCoins.add(new CollectedCoin(null, coin, null));
		
		Collections.sort(collectedCoins, CoinHelper.getCollectedCoinComparator());
		
		showDlgCoins(collectedCoins, title, null);
	}
		
}
