/*
 * Renders a user's collection as a multi-page A4 PDF by filling inflated Android layouts and
 * drawing them onto PdfDocument pages. createPdf opens the target file and hands the stream to
 * writePdf. writePdf walks every country from the newest app year down to the country's start year
 * and adds one table row per coin set into a country block; up to four blocks share one page view.
 * When a page is full, and again after the last country, createPdfPage sizes the page view to the
 * PDF page and draws it into the document, which is then written to the stream and closed.
 */
package de.talrafen.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrafen.R;
import de.talrafen.model.Coin;
import de.talrafen.model.CoinSet;
import de.talrafen.model.CoinSetMintGroup;
import de.talrafen.model.CollectingPreferences;
import de.talrafen.model.Country;
import de.talrafen.model.Database;
import de.talrafen.model.SpecialEuroCoin;
import de.talrafen.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfHelper {

	/**
	 * Number of cols for one country.
	 */
	private static final int MAX_PDF_COLUMNS = 11;

	/**
	 * Number of country blocks placed on one page view before that page is drawn into the
	 * document.
	 */
	private static final int NUMBER_OF_COLS_PER_PAGE = 4;
	/**
	 * Page size passed to PdfDocument.PageInfo, in PostScript points (1/72 inch); createPdfPage
	 * measures the page view to the canvas size that results from it.
	 */
	private int dinA4Width = 597;
	private int dinA4Height = 842;
	private int pageMargin = 10;
	/**
	 * Alternating row shades: even row numbers use the first color, while odd rows and the header
	 * row use the second.
	 */
	private int tableRowBackground1 = Color.rgb(0Xdd, 0Xdd, 0Xdd);
	private int tableRowBackground2 = Color.rgb(0Xee, 0Xee, 0Xee);
	private Context context;
	private Database database;

	private PdfHelper(Context context, Database database) {
		this.context = context;
		this.database = database;
	}

	public static PdfHelper createInstance(Context context, Database database) {
		return new PdfHelper(context, database);
	}

	/**
	 * Returns null on success and an error text otherwise. The PDF API needs KitKat, so older
	 * devices get the localized message and no file is opened. An exception while closing replaces
	 * any earlier write error message.
	 */
	public String createPdf(User user, CollectingPreferences collectingOptions, File file) {
		String errorMessage = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return context.getString(R.string.pdfApiLevelTooLow);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (IOException e) {
			return "File " + file.getAbsolutePath() + " not creatable. " + e.getLocalizedMessage();
		}
		try {
			writePdf(user, fos, collectingOptions);
		} catch (Exception e) {
			errorMessage = "File write error " + file.getAbsolutePath();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				errorMessage = ex.getLocalizedMessage();
			}
		}
		if (errorMessage != null) {
			Log.e("Eurocoins", errorMessage);
		}
		return errorMessage;
	}

	private void writePdf(User user, OutputStream os, CollectingPreferences collectingOptions) throws IOException {
		PdfDocument document = new PdfDocument();
		LayoutInflater inflater = LayoutInflater.from(context);
		Country[] countries = database.getSortedCountries(false, user);
		int pageNo = 1;
		int countryCount = 0;
		boolean firstTableEntry = true;
		TableLayout table = null;
		ViewGroup page = null;
		ViewGroup countryLayout = null;
		ViewGroup legendLayout = null;
		int rowNo = 0;
		// State carried across countries: page is the current page view, countryCount the blocks
		// already on it, and table and legendLayout belong to the block that rows are currently
		// added to.
		for (Country country : countries) {
			// every country starts with its own table
			firstTableEntry = true;
			int startYear = country.getStartYear();
			int endYear = CalendarHelper.getMaxAppYear();
			// Years run from the app's maximum year down to the country's first year, so the
			// newest coin sets come first in each table.
			for (int year = endYear; year >= startYear; year--) {
				ArrayList<CoinSet> coinSets = country.getCoinSets(year);
				// For German collections the year's first set is cast to a mint group and its
				// sub-sets are appended after the year's sets, so each mint gets its own row; the
				// first set must be a CoinSetMintGroup.
				if (CoinHelper.isGerman(user, country)) {
					ArrayList<CoinSet> allCoinSets = new ArrayList<CoinSet>(coinSets);
					allCoinSets.addAll(((CoinSetMintGroup) coinSets.get(0)).getCoinSets());
					coinSets = allCoinSets;
				}
				for (CoinSet coinSet : coinSets) {
                    // Greek 2002 sets from foreign mints are left out unless the user collects
                    // them.
                    if (CoinHelper.isGreece2002Foreign(country, coinSet) &&
                            !user.getCollectingPreferences().prefCollectGreece2002ForeignMints) {
                        continue;
                    }
					// A new block starts with each country and also when the current table passes
					// its row limit, so a long country continues in a further block with the same
					// title.
					if (firstTableEntry) {
						// When a fifth block is needed, the full page is drawn as page pageNo and
						// a fresh page view is inflated below.
						if (countryCount == NUMBER_OF_COLS_PER_PAGE) {
							createPdfPage(pageNo, page, document);
							pageNo++;
							countryCount = 0;
						}
						if (countryCount == 0) {
							page = (ViewGroup) inflater.inflate(R.layout.pdf_export_page, null);
						}
						countryLayout = (ViewGroup) inflater.inflate(R.layout.pdf_export_country, null);
						page.addView(countryLayout);
						table = countryLayout.findViewById(R.id.country_table);
						TextView titleView = countryLayout.findViewById(R.id.country_title);
						legendLayout = countryLayout.findViewById(R.id.legend);
						titleView.setText(context.getString(country.getNameResId()));
						firstTableEntry = false;
						rowNo = 0;
						countryCount++;

						// country header
						TableRow titleRow = (TableRow) inflater.inflate(R.layout.pdf_export_row, countryLayout, false);
						titleRow.setBackgroundColor(tableRowBackground2);
						table.addView(titleRow);
						for (int colViewId = 0; colViewId < MAX_PDF_COLUMNS + 4; colViewId++) {
							if (colViewId < MAX_PDF_COLUMNS) {
								TextView cview = titleRow.findViewById(CoinHelper.getResColViewIdByIndex(colViewId));
								int coinValue = CoinHelper.getCoinValueById(colViewId);
								String text = String.valueOf(coinValue);
								if (coinValue >= 100) {
									text = (coinValue / 100) + "€";
								}
								// Header cells show coin values: values of 100 or more are shown
								// in euros (200 becomes "2€"), smaller ones as plain numbers such
								// as 50; the last three of the eleven columns, indexes 8 to 10,
								// are labelled "*" instead.
								if (colViewId >= MAX_PDF_COLUMNS - 3) {
									text = "*";
								}
								cview.setText(text);
							}
						}
					}

					//row for coin set
					TableRow row = (TableRow) inflater.inflate(R.layout.pdf_export_row, countryLayout, false);
					int rowBackground = (rowNo % 2 == 0) ? tableRowBackground1 : tableRowBackground2;
					row.setBackgroundColor(rowBackground);
					table.addView(row);

					TextView titleView = row.findViewById(R.id.rowTitle);
					titleView.setText(CoinHelper.createTitle(context, coinSet.getKey()));
					Coin[] coins = coinSet.getCoins();
					// Coin index i maps directly to the cell view id, so a null slot or a zero
					// count leaves that cell empty.
					for (int i = 0; i < coins.length; i++) {
						Coin coin = coins[i];
						if (coin == null) {
							continue;
						}
						TextView colView = row.findViewById(CoinHelper.getResColViewIdByIndex(i));
						if (colView != null) {
							int itemCount = user.getCoinCount(coin);
							if (itemCount == 0) {
								continue;
							}
							String prefix = "";
							String colText = prefix + itemCount;
							// Special coins get a numbered marker taken from the legend's child
							// count before the new entry is added, so a cell reads for example
							// "2)3" and the matching legend line names the coin; the legend
							// becomes visible with its first entry.
							if (coin instanceof SpecialEuroCoin) {
								String abbreviation = legendLayout.getChildCount() + ")";
								colText = abbreviation + colText;

								ViewGroup legendEntry = (ViewGroup) inflater.inflate(R.layout.pdf_export_legend_entry, countryLayout, false);
								TextView abbreviationView = legendEntry.findViewById(R.id.abbreviation);
								abbreviationView.setText(abbreviation);
								String legendTitle = coin.isCustomCoin() ? coin.getCoinTitle() : context
										.getString(((SpecialEuroCoin) coin).getTitleResId());
								TextView legendTitleView = legendEntry.findViewById(R.id.title);
								legendTitleView.setText(legendTitle);

								legendLayout.setVisibility(View.VISIBLE);
								legendLayout.addView(legendEntry);
							}

							colView.setText(colText);
						}
					}
					// Legend lines take room from the table: with 3 legend entries the block
					// closes after row number 47, so the next coin set opens a new block.
					if (rowNo >= 50 - legendLayout.getChildCount()) {
						firstTableEntry = true;
					}
					rowNo++;
				}
			}
		}
		// The last page, which may be only partly filled, is drawn here, because the loop draws a
		// page only when a fifth block is needed.
		createPdfPage(pageNo, page, document);
		document.writeTo(os);
		document.close();
	}

	/**
	 * Measures the page view with EXACTLY specs at the canvas size, lays it out at the origin and
	 * then draws it, so the inflated layout has the page's size before rendering; finishPage has
	 * to run before the next startPage.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void createPdfPage(int pageNo, View pageView, PdfDocument document) {
		PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(dinA4Width, dinA4Height, pageNo).create());
		Canvas canvas = page.getCanvas();
		int pdfWidth = canvas.getWidth();
		int pdfHeight = canvas.getHeight();
		int pdfMeasuredWidth = View.MeasureSpec.makeMeasureSpec(pdfWidth, View.MeasureSpec.EXACTLY);
		int pdfMeasuredHeight = View.MeasureSpec.makeMeasureSpec(pdfHeight, View.MeasureSpec.EXACTLY);
		pageView.measure(pdfMeasuredWidth, pdfMeasuredHeight);
		pageView.layout(0, 0, pdfWidth, pdfHeight);
		pageView.draw(page.getCanvas());
		document.finishPage(page);
	}

}
