/*
 * Shows a dialog where the user enters the year, value and name of a custom coin, sets the
 * 2-Euro-CC flag and can add a photo, then reports the checked input through CoinCreatorListener.
 * The constructor builds a PhotoHelper whose callback stores the cropped image and previews it in
 * the open dialog. Both photo buttons hand that helper to MainActivity before the permission check
 * starts a camera or gallery workflow. The Ok button gets its own click listener after show(), so
 * a failed check keeps the dialog open, and only valid input calls coinCreated and then dismisses
 * it.
 */
package de.talrafen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrafen.R;
import de.talrafen.listener.PhotoHelperListener;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.util.CalendarHelper;
import de.talrafen.util.NoteManager;
import de.talrafen.util.PhotoHelper;

import java.io.File;

// create a custom coin and show a dialog to ask for the custom coin name
public class CoinCreator {
    PhotoHelper photoHelper;
    /**
     * Set by the photo callback and null until a photo has been cropped; it is passed to the
     * listener as it stands.
     */
    private File croppedImageFile;
    /**
     * Assigned only when builder.show() returns near the end of the constructor, so the photo
     * callback must check it for null.
     */
    private AlertDialog dialog;

    public interface CoinCreatorListener {
        /**
         * Called at most once per Ok click, with values that passed every check; coinImageFile is
         * null when no photo was chosen or its file no longer exists.
         */
        void coinCreated(int year, int value, String name, File coinImageFile, boolean is2ECC);
    }
    public CoinCreator(final MainActivity mainActivity, final CollectingPreferences collectingPrefs, int value, final CoinCreatorListener coinCreatorListener) {
        photoHelper = new PhotoHelper(mainActivity, collectingPrefs.globalPrefs.prefCoinPhotoSize, new PhotoHelperListener() {
            @Override
            public void setImage(File imageFile) {
                if (dialog == null) {
                    // already closed the dialog
                    photoHelper.cleanup();
                    return;
                }
                croppedImageFile = imageFile;
                // Previews the new image in the open dialog. Choosing another photo replaces both
                // the preview and croppedImageFile.
                ImageView imageView = dialog.findViewById(R.id.custom_coin_image);
                imageView.setImageURI(Uri.fromFile(imageFile));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.enter_coin_name));
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.add_coin, null);
        builder.setView(view);
        final EditText yearView = view.findViewById(R.id.year);
        yearView.setText(String.valueOf(CalendarHelper.getCurrentYear()));
        final EditText valueView = view.findViewById(R.id.value);
        valueView.setText(String.valueOf(value));
        CheckBox is2ECCView = view.findViewById(R.id.is_2_euro_cc);
        is2ECCView.setChecked(true);   // default to the 2-Euro-CC

        ImageView btnAddPhoto = view.findViewById(R.id.btn_add_photo);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is registered before the permission check starts the workflow, so the
                // activity already holds the listener when an image comes back.
                mainActivity.setPhotoListener(photoHelper);
                mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, MainActivity.WORKFLOW_TAKE_PHOTO);
            }
        });
        ImageButton btnAddPhotoGallery = view.findViewById(R.id.btn_add_photo_gallery);
        btnAddPhotoGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.setPhotoListener(photoHelper);
                mainActivity.checkPermissions(MainActivity.MY_PERMISSIONS_REQUEST_SD, MainActivity.WORKFLOW_SELECT_IMAGE);
            }
        });

        // Set up the buttons
        builder.setPositiveButton("Ok", null);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The buttons exist only after show(), so getButton below must run after this line.
        dialog = builder.show();

        // Setting the button's own listener replaces AlertDialog's default handling, which would
        // dismiss the dialog on any Ok click. This lets invalid input leave the dialog open.
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    String yearStr = yearView.getText().toString().trim();
                    if (yearStr.isEmpty()) {
                        NoteManager.getInstance().showNotification(R.string.invalid_year);
                        return;
                    }
                    int year = 0;
                    try {
                        year = Integer.parseInt(yearStr);
                        // Both bounds are inclusive: -4000 and 2100 are accepted, while 2101 or
                        // -4001 show invalid_year.
                        if (year < -4000 || year > 2100) {
                            NoteManager.getInstance().showNotification(R.string.invalid_year);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        NoteManager.getInstance().showNotification(R.string.invalid_year);
                        return;
                    }
                    String valueStr = valueView.getText().toString();
                    if (valueStr.isEmpty()) {
                        NoteManager.getInstance().showNotification(R.string.enter_coin_value);
                        return;
                    }
                    int value = 0;
                    try {
                        value = Integer.parseInt(valueStr);
                        // Zero is accepted and only negative numbers are rejected. A number too
                        // large for int throws NumberFormatException and ends up in the catch
                        // below.
                        if (value < 0) {
                            NoteManager.getInstance().showNotification(R.string.invalid_value);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        NoteManager.getInstance().showNotification(R.string.enter_coin_value);
                        return;
                    }
                    TextView nameView = view.findViewById(R.id.custom_name);
                    String name = nameView.getText().toString().trim();
                    if (name.isEmpty()) {
                        NoteManager.getInstance().showNotification(R.string.enter_coin_name);
                        return;
                    }
                    boolean is2ECC = is2ECCView.isChecked();
                    // A photo file deleted after cropping is sent as null, the same as when no
                    // photo was chosen.
                    if (croppedImageFile != null && !croppedImageFile.exists()) {
                        Log.e("eurocoins", "croppedImageFile has been deleted!");
                        croppedImageFile = null;  // handle as it would not have been defined
                    }
                    coinCreatorListener.coinCreated(year, value, name, croppedImageFile, is2ECC);
                    // Dismissal follows the listener call, so if coinCreated throws, the outer
                    // catch reports it and the dialog stays open.
                    CoinCreator.this.dialog.dismiss();
                } catch (Exception e) {
                    // Any other exception shows the generic name note to the user and logs the
                    // detailed message through addNotification.
                    NoteManager.getInstance().showNotification(R.string.enter_coin_name);
                    NoteManager.getInstance().addNotification("Create coin error: "+e.getLocalizedMessage());
                }
            } });

    }
}
