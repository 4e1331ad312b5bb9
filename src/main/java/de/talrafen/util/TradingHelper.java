/*
 * Builds the two coin rows of the trading screen for a trading user: the top row starts with an
 * incoming-basket icon, the bottom row with an outgoing-basket icon. buildTradingBaskets clears
 * both rows, then adds the money difference item and one view per UserCoinData of each coin in
 * comparator order, placing each by CoinHelper.isTradingCoinReceive. Tapping a coin opens its data
 * dialog and rebuilds the baskets when it closes; a long press removes the coin after confirmation
 * and rebuilds the whole screen. Because both rows are cleared first, the method can be called
 * again for the same layouts.
 */
package de.talrafen.util;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.talrafen.R;
import de.talrafen.alert.RemoveCoinAlert;
import de.talrafen.listener.BuildScreenListener;
import de.talrafen.model.Coin;
import de.talrafen.model.CollectedCoin;
import de.talrafen.model.TradingUser;
import de.talrafen.model.UserCoinData;
import de.talrafen.view.MainActivity;

import java.util.ArrayList;
import java.util.TreeSet;

public class TradingHelper {
   	
	public static void buildTradingBaskets(final MainActivity mainActivity, final TradingUser tradingUser, final LinearLayout coinListTop, final LinearLayout coinListBottom) {
		coinListTop.removeAllViews();
		coinListBottom.removeAllViews();
		coinListTop.setVisibility(View.VISIBLE);
		coinListBottom.setVisibility(View.VISIBLE);
   		int imageSize = mainActivity.getImageSize();
		// checkTradingCoins runs before the coins are read, so the ordered set below reflects its
		// result.
		tradingUser.checkTradingCoins(mainActivity);
		TreeSet<Coin> orderedColletionCoins = new TreeSet<Coin>(CoinHelper.getCoinComparator());
		orderedColletionCoins.addAll(tradingUser.getCoins().keySet());
		LayoutInflater inflater = mainActivity.getLayoutInflater();
		View basketIn = createBasketIcon(inflater, R.drawable.ic_basket_in, imageSize);
		coinListTop.addView(basketIn);
		View basketOut = createBasketIcon(inflater, R.drawable.ic_basket_out, imageSize);
		coinListBottom.addView(basketOut);

		// The collection value is in cents and only its size is shown, so -250 becomes 2.5 before
		// formatting. Its sign decides through isTradingCoinReceive which row gets the item, and a
		// difference of zero adds no item.
		int moneyDiff = CoinHelper.getCollectionValue(tradingUser);
		double moneyDiffValue = Math.abs(moneyDiff) / 100.0;
		View moneyItem = CoinHelper.createCoinView(mainActivity, 7, CoinHelper.formatDecimal(moneyDiffValue, null) + " €", imageSize, mainActivity.getGlobalPrefs().prefTextSize2);
		CoinHelper.brightenImage(moneyItem.findViewById(R.id.coinImage), true);
		final boolean payMoney = CoinHelper.isTradingCoinReceive(tradingUser, moneyDiff);
		moneyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NoteManager.getInstance().showNotification(payMoney ? R.string.trading_diff_amount_pay : R.string.trading_diff_amount_receive);
			}
		});
		if (moneyDiff != 0) {
			if (payMoney) {
				coinListBottom.addView(moneyItem);
			} else {
				coinListTop.addView(moneyItem);
			}
		}
		for (final Coin coin : orderedColletionCoins) {
			ArrayList<UserCoinData> coinDatas = tradingUser.getOrCreateUserCoinDatas(coin);
			for (int i = 0; i < coinDatas.size(); i++) {
				final UserCoinData userCoinData = coinDatas.get(i);
				// Caption lines: the country name, the year, and the condition abbreviation when a
				// condition is set.
				String title = mainActivity.getString(coin.getCountry().getNameResId()) + "\n";
				title += coin.getYear() + "\n";
				if (userCoinData.getCoinCondition() != null) {
					title += mainActivity.getText(userCoinData.getCoinCondition().getAbrStrResId()).toString();
				}
				View coinView = CoinHelper.createCoinView(mainActivity, CoinHelper.getIdByCoinValue(coin.getValue()), title, imageSize, mainActivity.getGlobalPrefs().prefTextSize1);
				// Entries that fail tradingDataOk reuse the rare-marker view as a stop sign, with
				// its text cleared.
				if (!CoinHelper.tradingDataOk(userCoinData)) {
					TextView markerView = coinView.findViewById(R.id.coinRareMarkerView);
					markerView.setText("");
					markerView.setBackgroundResource(R.drawable.trade_stop_coin);
					markerView.setVisibility(View.VISIBLE);
				}
				// Custom coins, and coins for which getIs2ECC is true, load their own image. If
				// that throws, a note is shown and the entry is skipped: it is neither added to a
				// row nor given listeners.
				if (coin.isCustomCoin() || coin.getIs2ECC()) {
					ImageView coinImageView = coinView.findViewById(R.id.coinImage);
					try {
						CoinHelper.setCoinViewImage(mainActivity, coinImageView, coin, false, imageSize);
					} catch (Exception e) {
						NoteManager.getInstance().showNotification(R.string.trading_collection_image_error);
						continue;
					}
				}
				// Each entry's own count decides its row, so copies of the same coin can end up in
				// different rows.
				if (CoinHelper.isTradingCoinReceive(tradingUser, userCoinData.getCount())) {
					coinListTop.addView(coinView);
				} else {
					coinListBottom.addView(coinView);
				}
				coinView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog position is looked up in the compare user's data by this
						// entry's index; after the dialog closes, the baskets are rebuilt to match
						// the edited data.
						int pos = CoinHelper.getUserCoinDataPos(tradingUser.getCompareUser().getOrCreateUserCoinDatas(coin), userCoinData.getIndex());
						mainActivity.getDialogHelper().showDlgUserCoinData(coin,  !mainActivity.getModeLocked(), null, pos, new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
				   				TradingHelper.buildTradingBaskets(mainActivity, tradingUser, coinListTop, coinListBottom);
				   				mainActivity.switchToCountry(coin.getCountry(), coin, null);
							}
						});
					}
				});
				coinView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						new RemoveCoinAlert(mainActivity, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The editing lock is checked when the removal is confirmed, not
								// when the alert opens.
								if (!mainActivity.isEditingAllowed()) {
									NoteManager.getInstance().showNotification(R.string.collection_editing_locked);
									return;
								}
								// The entry index is turned into the trading user's position
								// before removal; the screen is then rebuilt and, once that has
								// finished, switches to the coin's country.
								int coinNo = CoinHelper.getTradingUserPos(tradingUser, coin, userCoinData.getIndex());
								tradingUser.removeCoin(coin, coinNo);
								mainActivity.buildScreen(new BuildScreenListener() {
	
									@Override
									public void setUserCoinData(CollectedCoin collectedCoin) {
									}
	
									@Override
									public void finished() {
										mainActivity.switchToCountry(coin.getCountry(), coin, null);
									}
								});
							}
						}).show();
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			}
		}
	}

	/**
	 * The icon is inflated without a parent, so the image gets explicit square layout params of
	 * imageSize.
	 */
	private static View createBasketIcon(LayoutInflater inflater, int resId, int imageSize) {
		View view = inflater.inflate(R.layout.coin, null);
		ImageView imageView = view.findViewById(R.id.coinImage);
		imageView.setImageResource(resId);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
		return view;
	}

}
