/*
 * Builds one Coin from a semicolon-separated line of a saved coin list. The leading token is a
 * format version. It decides which optional fields follow and which legacy key corrections apply,
 * and getVersionCode reports it after parsing. Parsing goes in order: country, year, titles and
 * key, then value and an optional picture. These build a CoinSetKey, and the coin is looked up in
 * that set. Each rejected line adds a notification and returns null.
 */
package de.talrafen.util;

import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetKey;
import de.talrafen.model.Countries;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.User;

import java.io.File;
import java.util.StringTokenizer;

class CoinParser
{
	private String		line;
	private User		user;
	/**
	 * Version of the last parsed line. It is 0 before parseCoin runs, or when the first token is
	 * not a number.
	 */
	private int			version	 = 0;
	private StringTokenizer	strtok;
	private String			delimiter;

	public CoinParser(String line, User user)
	{
		this.line = line;
		this.user = user;
	}

	public int getVersionCode()
	{
		return (version);
	}

	public Coin parseCoin()
	{
		// A fresh tokenizer on each call. Because StringTokenizer skips empty tokens, ";;" counts
		// as one delimiter.
		strtok = new StringTokenizer(line, ";");

		version = 0;
		try
		{
			// The first token is used up even when it is not numeric, so such a line is then read
			// from its second token as the country code.
			version = Integer.parseInt(strtok.nextToken());
		}
		catch (NumberFormatException e)
		{
		}

		// Lines below version 51 have no flag, so they count as silver.
		boolean special = false, silver = true;

		// From version 30 on, the fields are "*" for special, then "2ECC" from version 51, then a
		// picture key that is skipped.
		if (version >= 30)
		{
			special = strtok.nextToken().equals("*");
			if (version >= 51)
			{
				silver = strtok.nextToken().equals("2ECC");
			}
			// picture key, not used here
			strtok.nextToken();
		}

		String countryCode = strtok.nextToken();
		Country country = Countries.getCountryByCountryCode(countryCode);

		if (country == null)
		{
			NoteManager.getInstance().addNotification("Unknown countrycode: " + countryCode + "; coin:" + line);
			return null;
		}

		String yearToken = strtok.nextToken();
		int year;
		try
		{
			year = Integer.valueOf(yearToken);
		}
		catch (Exception ex)
		{
			NoteManager.getInstance().addNotification("Invalid year: " + yearToken + "; coin:" + line);
			return null;
		}

		// The three titles and key are read in this fixed order. The null checks below treat a
		// null result as an absent field.
		String commonTitle = CoinHelper.getSerToken(strtok);
		String specialTitle = CoinHelper.getSerToken(strtok);
		String coinKey = CoinHelper.getSerToken(strtok);

		// Vor Version 52: fuer Vatikan 2005 ohne specialTitle wird specialTitle="X" gesetzt
		if (version < 52)
		{
			if (country.equals(Countries.country_vatican))
			{
				if (year == 2005)
				{
					if (specialTitle == null)
					{
						specialTitle = "X";
					}
				}
			}
		}
		String coinValueToken = strtok.nextToken();
		int coinValue;
		try
		{
			coinValue = Integer.parseInt(coinValueToken);
		}
		catch (Exception e)
		{
			NoteManager.getInstance().addNotification("Invalid coin value: " + coinValueToken + "; coin:" + line);
			return null;
		}

		File pictureFile = null;

		// Only version 57 and later carry a picture file name. It is resolved inside the private
		// pictures directory.
		if (version >= 57)
		{
			String pictureFileName = CoinHelper.getSerToken(strtok);
			if (pictureFileName != null)
			{
				pictureFile = new File(CoinHelper.getPrivatePicturesDirectory(Database.getInstance().getContext()), pictureFileName);
			}
		}

		CoinSetKey coinSetKey = new CoinSetKey(country, year, commonTitle, specialTitle);

		// In any version, key "X" in the auNationalBank15 set is moved to the auNationalBank16
		// set.
		if (coinKey != null)
		{
			if (coinSetKey.equals(CoinHelper.auNationalBank15))
			{
				if (coinKey.equals("X"))
				{
					coinSetKey = CoinHelper.auNationalBank16;
				}
			}
		}
		// Lines below version 93 store key "Y" in it18Constitution as "X".
		if (version < 93)
		{
			if (coinSetKey.equals(CoinHelper.it18Constitution))
			{
				if ("Y".equals(coinKey))
				{
					coinKey = "X";
				}
			}
		}

		// The lookup uses the key after the remapping above.
		CoinSet coinset = country.getCoinSet(coinSetKey);
		if (coinset == null)
		{
			NoteManager.getInstance().addNotification("Invalid coin set key: " + country.getCountryCode() + ";" + year + ";" + commonTitle + ";" + specialTitle + "; coin:"
					+ line);
			return null;
		}

		// With a null user, the special flag is ignored and the coin is only looked up. Otherwise
		// the custom coin is registered before the lookup, and parsing fails if no free slot can
		// be prepared.
		if (special && user != null)
		{
			if (!CoinHelper.checkAndPrepareNewCustomCoin(country, year))
			{
				NoteManager.getInstance().addNotification("custom coins full; coin:" + line);
				return null;
			}
			Database.getInstance().addCustomSpecialEuroCoin(coinKey, country, year, coinValue, silver, pictureFile, user);
		}

		Coin result = coinset.getCoin(coinValue, coinKey);
		if (result != null)
		{
			return result;
		}
		NoteManager.getInstance().addNotification("Coin not found: " + coinValueToken + "/" + coinKey + "; coin:" + line);
		return null;
	}

	/**
	 * Returns the tokenizer left just after the fields parseCoin consumed, or null before the
	 * first call.
	 */
	public StringTokenizer getStringTokenizer()
	{
		return strtok;
	}
}
