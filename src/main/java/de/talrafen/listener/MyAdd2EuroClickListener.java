/*
 * Opens a coin creation dialog on click and, when the dialog reports a new coin, adds it as a
 * custom special euro coin for the country and user given to the constructor, then rebuilds the
 * main screen.
 */
package de.talrafen.listener;

import android.view.View;
import android.widget.Toast;

import de.talrafen.R;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.User;
import de.talrafen.util.CoinHelper;
import de.talrafen.view.CoinCreator;
import de.talrafen.view.MainActivity;

import java.io.File;

public class MyAdd2EuroClickListener implements View.OnClickListener {

    private User user;
    private MainActivity mainActivity;
    private CollectingPreferences currentPrefs;
    private Country country;

    public MyAdd2EuroClickListener(MainActivity mainActivity, Country country, CollectingPreferences currentPrefs, User user) {
        super();
        this.mainActivity = mainActivity;
        this.country = country;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        new CoinCreator(mainActivity,
                user.getCollectingPreferences(), 200, new CoinCreator.CoinCreatorListener() {

            @Override
            public void coinCreated(int year, int value, String title, File coinImageFile, boolean is2ECC) {
                // CoinHelper must accept the country and year first; on refusal a long toast says
                // the commemorative coins are full and nothing is added.
                if (!CoinHelper.checkAndPrepareNewCustomCoin(country, year)) {
                    Toast.makeText(mainActivity, R.string.commemorative_coins_full, Toast.LENGTH_LONG).show();
                    return;
                }
                Database.getInstance().addCustomSpecialEuroCoin(title, country, year, value, is2ECC, coinImageFile, user);

                // The screen is rebuilt only after the database holds the new coin.
                mainActivity.buildScreen(null);
            }
        });
    }
}
