/*
 * Builds a dialog that shows and edits the collection entries of one or more coins: date added,
 * paid, value, note, condition, the not-collected and block-trading flags, and a photo. All
 * entries of every coin in allCoins are addressed by one flat index, currentIndex. getCoin and
 * getIndexForCoin turn that index into a coin and a position in that coin's entry list, and
 * getUserCoinData returns the entry itself. updateUI copies the entry into the views, and
 * updateModel writes the views back and saves the user. The navigation and add buttons call
 * updateModel first, so an entry that fails to parse cannot be left. For a trading user the
 * entries come from its compare user and stay read-only, and the add and remove buttons move
 * entries into or out of the trade instead.
 */
package de.talrafen.alert;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.talrafen.R;
import de.talrafen.listener.CoinListener;
import de.talrafen.listener.PhotoHelperListener;
import de.talrafen.listener.SelectTextListener;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinCondition;
import de.talrafen.model.CompareUser;
import de.talrafen.model.Database;
import de.talrafen.model.TradingUser;
import de.talrafen.model.User;
import de.talrafen.model.UserCoinData;
import de.talrafen.util.BackupManager;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.CoinHelper;
import de.talrafen.util.HttpHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.PhotoHelper;
import de.talrafen.util.UserHelper;
import de.talrafen.view.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Extends the builder rather than the dialog, so the constructor sets the view, buttons and title
 * before show() creates the AlertDialog.
 */
public class UserCoinDataDialog extends AlertDialog.Builder {
    private static final String EMPTY_STRING = "";

    /**
     * When this is a trading user, getCoin, getIndexForCoin, getCoinCount and getUserCoinData read
     * the entries of its compare user, not of this object.
     */
    private User currentUser;

    /**
     * The coin passed in. getCoin falls back to it when currentIndex is past the last entry, and
     * the add buttons always add an entry for this coin, even when currentIndex points at another
     * coin.
     */
    private Coin realCoin;

    /**
     * When false, updateModel returns without writing anything and the edit buttons are hidden.
     */
    private boolean editable;

    /**
     * Holds the date being edited outside the entry. The date picker sets it, updateModel copies
     * it into the entry, and updateUI resets it for each shown entry.
     */
    private GregorianCalendar addedDate = new GregorianCalendar();

    //for mix coins:
    private int currentIndex = 0;
    /**
     * The order of this list defines the flat index: the entries of each coin take one consecutive
     * range. After the constructor it is never null.
     */
    private ArrayList<Coin> allCoins;

    private ImageButton btnPrevCoin;
    private ImageButton btnNextCoin;
    private TextView coinIndexView;

    private TextView dateAddedView;
    private EditText paidView;
    private EditText valueView;
    private EditText noteView;
    private TextView coinConditionView;
    private CheckBox coinNotCollectedView;
    private CheckBox blockTradingView;
    private ImageView coinImageView;
    private ImageView cartView;
    private ImageButton btnNewCoin;
    private ImageButton btnDeleteCoin;
    private ImageView btnAddImagePhoto;
    private ImageView btnDeletePhoto;
    private ImageView btnChangeDate;
    private ImageView btnChangeCoinCondition;
    private TextView txtReportPhoto;
    private ImageView btnReportPhoto;
    private ImageView floatingActionButton;

    /**
     * Set from outside through setDialog. Once it is set, updateUI changes the title on the live
     * dialog, because a title set on the builder reaches only dialogs created later.
     */
    private AlertDialog dialog;
    /**
     * Captured by the show() override so that closeMyDialog can dismiss the dialog after its last
     * entry is deleted.
     */
    private AlertDialog myDialog;

    private View userCoinSettingsView;


    /**
     * initialIndex picks the first entry to show and is used only when it lies inside the flat
     * range. Every listener below works on whatever entry currentIndex selects when it fires, not
     * on the entry shown when it was registered.
     */
    public UserCoinDataDialog(
            final MainActivity mainActivity,
            final User user,
            Coin coin,
            ArrayList<Coin> allCoins,
            LayoutInflater inflater,
            boolean editable,
            int initialIndex
    )
    {
        super(mainActivity);

        this.currentUser = user;
        this.realCoin = coin;
        this.editable = editable;
        this.allCoins = allCoins;
        // A caller with a single coin passes null. The one-element list lets the same index
        // arithmetic cover both cases.
        if (allCoins==null) {
            this.allCoins = new ArrayList<Coin>(1);
            this.allCoins.add(coin);
        }

        int visibleIfEditable = editable ? View.VISIBLE : View.GONE;
        // Runs getCoinCount, which iterates allCoins, so allCoins must be assigned above first.
        // The report-photo controls show only when the owner that UserHelper returns is not the
        // own collection.
        int visibileIfNotMyCollection = UserHelper.getOwnerOfCoin(currentUser, getCoinCount()).isMyCollection() ? View.GONE : View.VISIBLE;

        // Inflated without a parent. The builder attaches the layout when the dialog is created.
        userCoinSettingsView = inflater.inflate(R.layout.coin_settings, null);
        setView(userCoinSettingsView);

        btnPrevCoin = userCoinSettingsView.findViewById(R.id.btn_prev_coin);
        btnPrevCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateModel returns false when no entry is selected or a number does not parse.
                // The index then stays put, so the invalid input remains visible for correction.
                if (!updateModel()) {
                    return;
                }
                // updateUI shows this button only when currentIndex > 0, so the index cannot go
                // below zero.
                currentIndex--;
                updateUI();
            }
        });

        btnNextCoin = userCoinSettingsView.findViewById(R.id.btn_next_coin);
        btnNextCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!updateModel()) {
                    return;
                }
                // updateUI shows this button only when currentIndex is below count - 1, so the
                // index stays inside the range.
                currentIndex++;
                updateUI();
            }
        });

        coinIndexView = userCoinSettingsView.findViewById(R.id.coin_index);
        dateAddedView = userCoinSettingsView.findViewById(R.id.addedDate);
        paidView = userCoinSettingsView.findViewById(R.id.paid);
        valueView = userCoinSettingsView.findViewById(R.id.value);
        noteView = userCoinSettingsView.findViewById(R.id.note);
        coinConditionView = userCoinSettingsView.findViewById(R.id.coinCoindition);
        coinNotCollectedView = userCoinSettingsView.findViewById(R.id.coin_not_collected);
        blockTradingView = userCoinSettingsView.findViewById(R.id.block_trading);
        coinImageView = userCoinSettingsView.findViewById(R.id.coin_image);
        cartView = userCoinSettingsView.findViewById(R.id.cart);
        btnNewCoin = userCoinSettingsView.findViewById(R.id.btn_new_coin);
        btnDeleteCoin = userCoinSettingsView.findViewById(R.id.btn_delete_coin);
        btnAddImagePhoto = userCoinSettingsView.findViewById(R.id.btn_add_photo);
        btnDeletePhoto = userCoinSettingsView.findViewById(R.id.btn_delete_photo);
        btnChangeDate = userCoinSettingsView.findViewById(R.id.btnDate);
        btnChangeCoinCondition = userCoinSettingsView.findViewById(R.id.btnCoinCondition);
        txtReportPhoto = userCoinSettingsView.findViewById(R.id.txt_report_photo);
        btnReportPhoto = userCoinSettingsView.findViewById(R.id.btn_report_photo);
        floatingActionButton = userCoinSettingsView.findViewById(R.id.floating_action_button_to_bottom);

        btnNewCoin.setVisibility(visibleIfEditable);
        btnDeleteCoin.setVisibility(visibleIfEditable);
        btnAddImagePhoto.setVisibility(visibleIfEditable);
        btnDeletePhoto.setVisibility(visibleIfEditable);
        txtReportPhoto.setVisibility(visibileIfNotMyCollection);
        btnReportPhoto.setVisibility(visibileIfNotMyCollection);
        btnChangeDate.setVisibility(visibleIfEditable);
        btnChangeCoinCondition.setVisibility(visibleIfEditable);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the scroll view on each click instead of keeping a field, and jumps to
                // its bottom.
                ScrollView scroll = userCoinSettingsView.findViewById(R.id.coin_detail_scroll_view);
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
        // The editable branch wires up the edit controls. The read-only branch disables the
        // inputs. A trading user gets trade add and remove actions instead.
        if (!user.isTradingUser()) {
            if (editable) {
                btnNewCoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!updateModel()) {
                            return;
                        }
                        UserCoinData coinData = new UserCoinData(realCoin.getCountry(), 1);
                        // addCoin must run before the arithmetic below so that size() includes the
                        // new entry. Example: allCoins = [A, B], A has 2 entries, B now has 3
                        // after the add, and currentIndex is 1 (on A). getIndexForCoin(B) = 1 - 2
                        // = -1, so currentIndex grows by 3 - 1 + 1 = 3 to 4, the last B entry. A
                        // negative offset is what makes this work from any coin.
                        currentUser.addCoin(realCoin, coinData);
                        // Selects the flat position of the entry that was just added, the last
                        // one of realCoin.
                        currentIndex += currentUser.getOrCreateUserCoinDatas(realCoin).size() - 1 - getIndexForCoin(realCoin);  //jump to new one
                        updateUI();
                    }
                });
                btnDeleteCoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RemoveCoinAlert(mainActivity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The coin is captured before the removal, because afterwards the
                                // same flat index can map to a different coin.
                                Coin myCoin = getCoin();
                                ArrayList<User> blockingTradingUsers = getBlockingTradingUsersOnRemove(user, myCoin);
                                if (!blockingTradingUsers.isEmpty()) {
                                    // The warning names the first trading user that holds this
                                    // coin. The removal below still runs.
                                    NoteManager.getInstance().showToast(R.string.coin_used_in_trade, blockingTradingUsers.get(0).getPublicName());
                                }
                                // Removes by the position inside the coin's own list, not by the
                                // flat index.
                                currentUser.removeCoin(myCoin, getIndexForCoin(myCoin));

                                // Deleting the last entry closes the dialog through myDialog,
                                // which is set only when the dialog was opened through this
                                // class's show().
                                if (getCoinCount() == 0) {
                                    closeMyDialog();
                                }
                                else {
                                    // Clamps the index after a deletion at the end. Example: with
                                    // 3 entries and currentIndex 2, deleting leaves 2 entries, so
                                    // the index becomes 1.
                                    if (currentIndex >= getCoinCount()) {
                                        currentIndex = getCoinCount() - 1;
                                    }
                                    updateUI();
                                }
                            }
                        }).show();
                    }
                });
                btnChangeDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getUserCoinData()==null) {
                            return;
                        }
                        GregorianCalendar gc = new GregorianCalendar();
                        // An entry without a date starts the picker at today.
                        if (getUserCoinData().getAddedDate() != null) {
                            gc.setTime(getUserCoinData().getAddedDate());
                        }
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months and GregorianCalendar.set months are both
                                // zero-based, so the values pass through unchanged. The date
                                // reaches the entry only when updateModel next runs.
                                addedDate.set(year, monthOfYear, dayOfMonth);
                                dateAddedView.setText(CalendarHelper.formatDateMedium(addedDate.getTime()));
                            }
                        }, gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));

                        datePickerDialog.show();
                    }
                });
                btnChangeCoinCondition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getUserCoinData() == null) {
                            return;
                        }

                        // The list positions 0 to 4 must match convertCoinConditionFromListPos and
                        // convertCoinConditionToListPos, with position 0 standing for no
                        // condition.
                        ArrayList<String> names = new ArrayList<String>(5);
                        names.add(CoinHelper.getCoinConditionText(mainActivity, null));
                        names.add(CoinHelper.getCoinConditionText(mainActivity, CoinCondition.UNCIRCULATED));
                        names.add(CoinHelper.getCoinConditionText(mainActivity, CoinCondition.CIRCULATED_QUALITY_HIGH));
                        names.add(CoinHelper.getCoinConditionText(mainActivity, CoinCondition.CIRCULATED_QUALITY_MEDIUM));
                        names.add(CoinHelper.getCoinConditionText(mainActivity, CoinCondition.CIRCULATED_QUALITY_LOW));
                        mainActivity.getDialogHelper().showDlgSelection(R.string.coinCondition, names, convertCoinConditionToListPos(getUserCoinData().getCoinCondition()), new SelectTextListener() {
                            @Override
                            public void selected(int selectionId) {
                                CoinCondition coinCondition = convertCoinConditionFromListPos(selectionId);
                                // Unlike the date, the condition is written straight into the
                                // entry object. It is saved with the next saveUser call, for
                                // example in updateModel.
                                getUserCoinData().setCoinCondition(coinCondition);
                                coinConditionView.setText(CoinHelper.getCoinConditionText(getContext(), coinCondition));
                            }
                        });
                    }
                });
                coinNotCollectedView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only checking the box warns, and only when
                        // getBlockingTradingUsersOnRemove reports a conflict. The count itself is
                        // stored by updateModel.
                        if (isChecked) {
                            //on box checked, check if coin is used in trading
                            ArrayList<User> blockingTradingUsers = getBlockingTradingUsersOnRemove(user, getCoin());
                            if (!blockingTradingUsers.isEmpty()) {
                                NoteManager.getInstance().showToast(R.string.coin_used_in_trade, blockingTradingUsers.get(0).getPublicName());
                            }
                        }
                    }
                });

                setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //save information:
                        updateModel();
                    }
                });

            } else {
                setPositiveButton(R.string.close, null);
                // Edit buttons are already hidden through visibleIfEditable. This disables the
                // input views as well, so the data cannot be typed over.
                dateAddedView.setEnabled(editable);
                paidView.setEnabled(editable);
                valueView.setEnabled(editable);
                noteView.setEnabled(editable);
                coinConditionView.setEnabled(editable);
                coinNotCollectedView.setEnabled(editable);
                blockTradingView.setEnabled(editable);
            }
        }
        else {
            //trading user: data is read-only
            btnAddImagePhoto.setVisibility(View.GONE);
            btnDeletePhoto.setVisibility(View.GONE);
            btnChangeDate.setVisibility(View.GONE);
            btnChangeCoinCondition.setVisibility(View.GONE);
            cartView.setVisibility(View.VISIBLE);

            dateAddedView.setEnabled(false);
            paidView.setEnabled(false);
            valueView.setEnabled(false);
            noteView.setEnabled(false);
            coinConditionView.setEnabled(false);
            coinNotCollectedView.setEnabled(false);
            blockTradingView.setEnabled(false);

            setPositiveButton(R.string.close, null);

            btnDeleteCoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RemoveCoinAlert(mainActivity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getTradingUserPos locates the shown entry within the trade. updateUI
                            // then swaps the button from remove to add and empties the cart icon.
                            currentUser.removeCoin(getCoin(), getTradingUserPos());
                            updateUI();
                        }
                    }).show();
                }
            });

            btnNewCoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry without an index cannot be matched against the trade, so it is
                    // rejected before anything is cloned.
                    if (getUserCoinData().getIndex()==null) {
                        NoteManager.getInstance().showToast("Missing coin index!");
                        return;
                    }

                    // Checks against the base collection when it holds realCoin, and otherwise
                    // against the collection.
                    User userToUse = getUserToUse();


                    ArrayList<User> blockingTradingUsersOnRemove = getBlockingTradingUsersOnRemove(userToUse, realCoin);
                    if (!blockingTradingUsersOnRemove.isEmpty()) {
                        // The trading user being edited also appears in the list, so it is dropped
                        // here. If others remain, the coin is already promised in another trade.
                        // If none remain, the copies left are the ones the user keeps.
                        blockingTradingUsersOnRemove.remove(user);
                        if (!blockingTradingUsersOnRemove.isEmpty()) {
                            NoteManager.getInstance().showToast(R.string.coin_used_in_trade, blockingTradingUsersOnRemove.get(0).getPublicName());
                        } else {
                            //this is a remaining not tradable coin of the user -> can't take it
                            NoteManager.getInstance().showToast(R.string.user_keeps_non_tradable_coins, userToUse.getName());
                        }
                        return;
                    }

                    // Adds a copy of the shown entry to the trade, so the compare user's own entry
                    // is not moved.
                    UserCoinData coinData = CoinHelper.cloneUserCoinData(realCoin, getUserCoinData());
                    currentUser.addCoin(realCoin, coinData);
                    updateUI();

                    // Checks the compare user's entries for this coin at currentIndex and shows a
                    // notification only for a positive resource id.
                    int conditionHintResId = CoinHelper.checkTradingBetterCoin(currentUser.asTradingUser().getCompareUser().getOrCreateUserCoinDatas(getCoin()), currentIndex);
                    if (conditionHintResId>0) {
                        NoteManager.getInstance().showNotification(conditionHintResId);
                    }
                }
            });
        }

        btnAddImagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only warns when offline and still starts the photo flow.
                if (!BackupManager.getInstance().isInternetAvailable()) {
                    NoteManager.getInstance().showToast(R.string.no_internet);
                }

                // Registers the photo helper on the activity with the user's photo size
                // preference. The permission check after it starts the camera workflow, whose
                // result comes back through setImage.
                mainActivity.setPhotoListener(new PhotoHelper(mainActivity, currentUser.getCollectingPreferences().globalPrefs.prefCoinPhotoSize, new PhotoHelperListener() {
                    @Override
                    public void setImage(final File croppedImageFile) {
                        NoteManager.getInstance().showToast(mainActivity.getText(R.string.uploading_coin_image).toString());

                        // The entry and previous file are captured now, because the upload
                        // finishes asynchronously and the user may navigate in the meantime.
                        final UserCoinData tmpUserCoinData = getUserCoinData();
                        // The file is read now. After a successful upload the old file is deleted
                        // from the server, so the old photo is replaced, not kept.
                        final File oldImageFile = tmpUserCoinData.getCoinImageFile();
                        
                        BackupManager.getInstance().uploadCoinImage(currentUser, croppedImageFile, new HttpHelper.HttpRequestListener() {
                            @Override
                            public void finished(HttpHelper.Response response) {
                                if (!response.success) {
                                    NoteManager.getInstance().showToast(R.string.coin_image_upload_error);
                                    // After a failed upload the cropped file is removed from the
                                    // app's private files by name, and whether that worked is
                                    // logged.
                                    Log.i("eurocoins", "File deleted: " + mainActivity.deleteFile(croppedImageFile.getName()) + " - " + croppedImageFile.getName());
                                }
                                else {
                                    NoteManager.getInstance().showToast(R.string.uploaded_coin_image);

                                    // The new image is attached to the captured entry, even if
                                    // the dialog shows another one by now.
                                    setNewCoinImage(tmpUserCoinData, croppedImageFile);

                                    if (oldImageFile!=null) {
                                        BackupManager.getInstance().deleteCoinImage(currentUser, oldImageFile, null);
                                    }
                                }
                            }
                        });
                    }
                }));
                mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, MainActivity.WORKFLOW_TAKE_PHOTO);
            }
        });

        btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BackupManager.getInstance().isInternetAvailable()) {
                    NoteManager.getInstance().showToast(R.string.no_internet);
                    return;
                }

                // loadedCoinImage is null when the built-in resource or the download placeholder
                // is shown. In that case there is no loaded photo file to delete.
                if (loadedCoinImage==null) {
                    return;
                }

                new AlertDialog.Builder(mainActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_photo)
                        .setMessage(R.string.delete_photo)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entry is captured before the asynchronous delete, so the
                                // callback clears the photo of the entry that was confirmed, even
                                // if the user has moved on.
                                final UserCoinData tmpUserCoinData = getUserCoinData();
                                BackupManager.getInstance().deleteCoinImage(currentUser, tmpUserCoinData.getCoinImageFile(), new HttpHelper.HttpRequestListener() {
                                    @Override
                                    public void finished(HttpHelper.Response response) {
                                        setNewCoinImage(tmpUserCoinData, null);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        btnReportPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BackupManager.getInstance().isInternetAvailable()) {
                    NoteManager.getInstance().showToast(R.string.no_internet);
                    return;
                }
                new AlertDialog.Builder(mainActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.report_photo)
                        .setMessage(R.string.report_photo_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                User owner = UserHelper.getOwnerOfCoin(currentUser, getCoinCount());
                                // The report message is the version code and the coin's serialized
                                // form, joined by a semicolon.
                                String message = BackupManager.getInstance().getVersionCode() + ";" + getCoin().getSerString();
                                BackupManager.getInstance().reportCoinImage(owner, getUserCoinData().getCoinImageFile(), message, new HttpHelper.HttpRequestListener() {
                                    @Override
                                    public void finished(HttpHelper.Response response) {
                                        NoteManager.getInstance().showToast(R.string.photo_reported);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // An out-of-range or negative initialIndex keeps currentIndex at 0.
        if (getCoinCount() > initialIndex && initialIndex>=0) {
            currentIndex = initialIndex;
        }

        // The first call sets the title on the builder, because dialog is still null at this
        // point.
        updateUI();
    }

    /**
     * Picks the collection whose copies count for a trade. A regular user is its own source. A
     * trading user uses the base collection when that holds realCoin, and the collection
     * otherwise. The download of coin images also uses this to choose the ucid.
     */
    private User getUserToUse() {
        User userToUse;
        if (!currentUser.isTradingUser()) {
            userToUse = currentUser;
        }
        else {
            CompareUser compareUser = currentUser.asTradingUser().getCompareUser();
            if (compareUser.getBaseCollection().hasCoin(realCoin)) {
                userToUse = compareUser.getBaseCollection();
            }
            else {
                userToUse = compareUser.getCollection();
            }
        }
        return userToUse;
    }

    /**
     * Stores the new file, or null, on the given entry and saves the whole user. The delete-button
     * visibility and the shown image are refreshed from the current entry, which may differ from
     * the given one.
     */
    private void setNewCoinImage(UserCoinData userCoinData, File imageFile) {
        userCoinData.setCoinImageFile(imageFile);
        updateDeletePhotoButtonVisibility();
        Database.getInstance().saveUser(currentUser);

        showCoinImage();
    }

    /**
     * Collects the trading users that hold this coin and subtracts each one's absolute count from
     * the user's count. The list is returned only when the remainder is at most
     * prefTradingCoinsToKeep, and it is empty otherwise. Example: 3 copies, trades with counts 1
     * and -1, keep preference 1: the remainder is 1, which is not above 1, so both users are
     * returned. With a keep preference of 0 the list is emptied.
     */
    private ArrayList<User> getBlockingTradingUsersOnRemove(final User user, final Coin coin) {
        int coinCount = user.getCoinCount(coin);
        ArrayList<User> blockingTradingUsers = new ArrayList<>();
        for (TradingUser tradingUser : UserHelper.getTradingUsers(user.getUcid())) {
            int tradingCount = tradingUser.getCoinCount(coin);
            if (tradingCount==0) {
                continue;
            }
            coinCount -= Math.abs(tradingCount);
            blockingTradingUsers.add(tradingUser);
        }

        if (coinCount > user.getCollectingPreferences().prefTradingCoinsToKeep) {
            blockingTradingUsers.clear();
        }
        return blockingTradingUsers;
    }

    /**
     * updateUI treats a non-negative result as "this entry is in the trade" and -1 as "not in the
     * trade".
     */
    private int getTradingUserPos() {
        return CoinHelper.getTradingUserPos(currentUser, getCoin(), getUserCoinData().getIndex());
    }

    @Override
    public AlertDialog show() {
        // Keeps the created dialog so that it can be dismissed from inside the delete listener.
        return myDialog = super.show();
    }

    private void closeMyDialog() {
        myDialog.dismiss();
    }

    /**
     * Sums the entry counts of every coin in allCoins for the same user that getCoin uses. This
     * keeps the navigation limits and the "n / m" label consistent with the flat index.
     */
    private int getCoinCount() {
        User user = currentUser.isTradingUser() ? currentUser.asTradingUser().getCompareUser() : currentUser;
        int sum = 0;
        for (Coin coin : allCoins) {
            sum += user.getOrCreateUserCoinDatas(coin).size();
        }
        return sum;
    }

    /**
     * Returns true without writing when the dialog is not editable or shows a trading user.
     * Returns false when no entry is selected or a number fails to parse. In that case the toast
     * shows the error and nothing is saved, though setters that already ran keep their values.
     */
    private boolean updateModel() {

        if (!editable) {
            return true;
        }
        if (currentUser.isTradingUser()) {
            //can't change data on trading user
            return true;
        }
        UserCoinData coinData = getUserCoinData();

        if (coinData==null) {
            return false;
        }

        try {
            coinData.setAddedDate(addedDate.getTime());
            // An empty field is stored as null rather than zero, so "not entered" stays separate
            // from 0.
            coinData.setPaid(paidView.getText().length()>0 ? CoinHelper.convertToDouble(paidView.getText().toString()) : null);
            coinData.setValue(valueView.getText().length()>0 ? CoinHelper.convertToDouble(valueView.getText().toString()) : null);
            coinData.setNote(noteView.getText().length()>0 ? noteView.getText().toString() : null);
            // The checkbox maps to a count of 0 when checked and 1 otherwise, which overwrites any
            // other count the entry had.
            coinData.setCount(coinNotCollectedView.isChecked() ? 0 : 1);
            coinData.setBlockTrading(blockTradingView.isChecked());

            // Marks the coin as changed for listeners and then saves the whole user.
            currentUser.setDirty(true, getCoin(), CoinListener.Action.CHANGED);
            Database.getInstance().saveUser(currentUser);
            return true;
        }
        catch (Exception ex) {
            Toast.makeText(getContext(), "Invalid number. Error: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Inverse of convertCoinConditionToListPos. Position 0, or any unknown position, gives a null
     * condition.
     */
    private CoinCondition convertCoinConditionFromListPos(int pos) {
        switch (pos) {
            case 1 :
                return CoinCondition.UNCIRCULATED;
            case 2 :
                return CoinCondition.CIRCULATED_QUALITY_HIGH;
            case 3 :
                return CoinCondition.CIRCULATED_QUALITY_MEDIUM;
            case 4 :
                return CoinCondition.CIRCULATED_QUALITY_LOW;
            default:
                return null;
        }
    }

    /**
     * A null condition, or a value not listed here, maps to position 0, the empty first choice of
     * the selection list.
     */
    private int convertCoinConditionToListPos(CoinCondition coinCondition) {
        if (coinCondition==null) {
            return 0; //empty
        }
        switch (coinCondition) {
            case UNCIRCULATED :
                return 1;
            case CIRCULATED_QUALITY_HIGH :
                return 2;
            case CIRCULATED_QUALITY_MEDIUM :
                return 3;
            case CIRCULATED_QUALITY_LOW :
                return 4;
            default:
                return 0; //empty
        }
    }

    /**
     * Returns null when the position inside the coin's list is out of range. This happens when
     * currentIndex is past the total and getCoin falls back to realCoin, or when realCoin is not
     * in allCoins and getIndexForCoin returns -1.
     */
    private UserCoinData getUserCoinData() {
        Coin coin = getCoin();
        int index = getIndexForCoin(coin);

        User user = currentUser.isTradingUser() ? currentUser.asTradingUser().getCompareUser() : currentUser;
        java.util.ArrayList<de.talrafen.model.UserCoinData> coinDataList = user.getOrCreateUserCoinDatas(coin);

        if (index>=0 && index<coinDataList.size()) {
            return coinDataList.get(index);
        }
        else {
            return null;
        }
    }

    private void updateUI() {
        // Before setDialog is called, the title goes to the builder for the dialog still to be
        // created. Afterwards it goes to the live dialog.
        if (dialog==null) {
            setTitle(getCoin().getFullTitle(getContext()));
        }
        else {
            dialog.setTitle(getCoin().getFullTitle(getContext()));
        }

        int coinCount = getCoinCount();
        // With fewer than two entries there is nothing to step through. Otherwise INVISIBLE keeps
        // the arrows' layout space, so the label does not shift when one arrow is not needed.
        if (coinCount <2) {
            btnPrevCoin.setVisibility(View.GONE);
            btnNextCoin.setVisibility(View.GONE);
            coinIndexView.setVisibility(View.GONE);
        }
        else {
            btnPrevCoin.setVisibility(View.INVISIBLE);
            btnNextCoin.setVisibility(View.INVISIBLE);
            coinIndexView.setVisibility(View.VISIBLE);
            if (currentIndex>0) {
                btnPrevCoin.setVisibility(View.VISIBLE);
            }
            if (currentIndex <getCoinCount()-1) {
                btnNextCoin.setVisibility(View.VISIBLE);
            }
        }

        UserCoinData coinData = getUserCoinData();
        // Stops before filling the fields when no entry is selected. The title and navigation
        // above are already updated.
        if (coinData==null) {
            return;
        }

        // For a trading user at most one of the two buttons shows: remove when the entry is
        // already in the trade, add when it is not and the entry does not block trading.
        if (currentUser.isTradingUser()) {
            btnNewCoin.setVisibility(View.GONE);
            btnDeleteCoin.setVisibility(View.GONE);

            coinIndexView.setVisibility(View.VISIBLE);
            if (editable) {
                if (getTradingUserPos() >= 0) {
                    btnDeleteCoin.setVisibility(View.VISIBLE);
                }
                else if (!coinData.isBlockTrading()) {
                    btnNewCoin.setVisibility(View.VISIBLE);
                }
            }
        }

        if (currentUser.isTradingUser()) {
            if (getTradingUserPos() == -1) {
                cartView.setImageResource(R.drawable.ic_cart_empty);
            }
            else {
                cartView.setImageResource(R.drawable.ic_cart_full);
            }
        }

        // The label is one-based. Example: currentIndex 1 of 5 entries shows "2 / 5".
        coinIndexView.setText((currentIndex +1) + " / " + getCoinCount());
        dateAddedView.setText(CalendarHelper.formatDateMedium(coinData.getAddedDate()));
        // Resets the pending date so that a date picked for one entry does not carry over to
        // another. An entry without a date gets today, as a new entry does.
        addedDate.setTime(coinData.getAddedDate() != null ? coinData.getAddedDate() : new Date());
        // A null amount is formatted as an empty string, which updateModel reads back as null.
        paidView.setText(CoinHelper.formatDecimal(coinData.getPaid(), ""));
        valueView.setText(CoinHelper.formatDecimal(coinData.getValue(), ""));
        noteView.setText(coinData.getNote());
        coinConditionView.setText(CoinHelper.getCoinConditionText(getContext(), coinData.getCoinCondition()));
        coinNotCollectedView.setChecked(coinData.getCount()==0);
        blockTradingView.setChecked(coinData.isBlockTrading());
        coinImageView.setOnClickListener(null);

        updateDeletePhotoButtonVisibility();

        showCoinImage();
    }

    /**
     * Shown only for an editable, non-trading view whose current entry has a photo file.
     */
    private void updateDeletePhotoButtonVisibility() {
        UserCoinData tmpUserCoinData = getUserCoinData();
        btnDeletePhoto.setVisibility(editable && tmpUserCoinData != null && tmpUserCoinData.getCoinImageFile()!=null && !currentUser.isTradingUser() ? View.VISIBLE : View.GONE);
    }

    /**
     * The file whose bitmap is shown now, or null when a resource or the download placeholder is
     * shown. showCoinImage compares against it to skip reloading the same file.
     */
    private File loadedCoinImage;

    /**
     * Prefers the entry's own photo, then the coin's photo, then the built-in resource. A file is
     * reloaded only when it differs from the one already shown.
     */
    private void showCoinImage() {
        if (getUserCoinData().getCoinImageFile()!=null) {
            if (!getUserCoinData().getCoinImageFile().equals(loadedCoinImage)) {
                loadCoinImage(getUserCoinData().getCoinImageFile());
            }
        }
        else if (getCoin().getCoinImageFile()!=null) {
            if (!getCoin().getCoinImageFile().equals(loadedCoinImage)) {
                loadCoinImage(getCoin().getCoinImageFile());
            }
        }
        else {
            coinImageView.setImageResource(getCoin().getResId());
            loadedCoinImage = null;
        }
    }

    private void loadCoinImage(File coinImageFile) {
        // A file that is present locally is decoded directly. Otherwise it is fetched first.
        if (coinImageFile.exists()) {
            loadCoinImageFromFile(coinImageFile);
        }
        else {
            loadCoinImageFromInternet(coinImageFile);
        }
    }

    private void loadCoinImageFromInternet(final File coinImageFile) {
        // The placeholder stays on screen when there is no internet. loadedCoinImage is cleared so
        // that the next showCoinImage tries again.
        coinImageView.setImageResource(R.drawable.ic_menu_download);
        loadedCoinImage = null;
        if (BackupManager.getInstance().isInternetAvailable()) {
            BackupManager.getInstance().downloadCoinImage(getUserToUse().getUcid(), coinImageFile.getName(), coinImageFile, new HttpHelper.HttpRequestListener() {

                @Override
                public void finished(HttpHelper.Response response) {
                    if (!response.success) {
                        NoteManager.getInstance().showToast(R.string.image_load_error);
                        return;
                    }
                    // On success the image is read from coinImageFile, the path handed to
                    // downloadCoinImage.
                    loadCoinImageFromFile(coinImageFile);
                }
            });
        }
    }

    private void loadCoinImageFromFile(File coinImageFile) {
        Bitmap myBitmap = CoinHelper.loadBitmap(coinImageFile);
        if (myBitmap != null) {
            coinImageView.setImageBitmap(myBitmap);
            loadedCoinImage = coinImageFile;
        }
        else {
            // A file that cannot be decoded is deleted, so the next loadCoinImage finds it missing
            // and downloads it again. The notifications record a failed delete and the decode
            // failure.
            if (coinImageFile.exists() && !coinImageFile.delete()) {
                NoteManager.getInstance().addNotification("cannot delete local bitmap file: " + coinImageFile.getAbsolutePath() + " exists=" + coinImageFile.exists());
            }
            NoteManager.getInstance().addNotification("cannot create Bitmap from File: " + coinImageFile.getAbsolutePath() + " exists=" + coinImageFile.exists());
            NoteManager.getInstance().showToast(R.string.image_load_error);
            coinImageView.setImageResource(getCoin().getResId());
            loadedCoinImage = null;
        }
    }

    /**
     * Returns currentIndex minus the number of entries of all coins before the given one. Example:
     * allCoins = [A, B], A has 2 entries, currentIndex 3: for B the result is 1. The result is
     * negative or too large when currentIndex lies in another coin, and -1 when the coin is not in
     * allCoins.
     */
    private int getIndexForCoin(Coin coin) {
        User user = currentUser.isTradingUser() ? currentUser.asTradingUser().getCompareUser() : currentUser;
        int sum = 0;
        for (Coin tmpCoin : allCoins) {
            if (tmpCoin.equals(coin)) {
                return currentIndex - sum;
            }
            sum+=user.getOrCreateUserCoinDatas(tmpCoin).size();
        }
        return -1;
    }

    /**
     * Walks the cumulative entry counts of currentUser, or of its compare user for a trading user.
     * Example: allCoins = [A, B], A has 2 entries and B has 3; currentIndex 3 passes A (sum 2) and
     * stops at B (sum 5). Falls back to realCoin when currentIndex is past the end.
     */
    private Coin getCoin() {
        User user = currentUser.isTradingUser() ? currentUser.asTradingUser().getCompareUser() : currentUser;
        int sum = 0;
        for (Coin coin : allCoins) {
            sum+=user.getOrCreateUserCoinDatas(coin).size();
            if (currentIndex<sum) {
                return coin;
            }
        }
        return realCoin;
    }

    /**
     * Must be given the dialog created from this builder so that later title changes in updateUI
     * reach the visible dialog.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }


}
