/*
 * Shows statistic lines in the TextView children of a layout, or hides the layout when the user
 * has turned statistics off. Child i gets line i in the user's text size, and children beyond the
 * list are hidden, so the layout must hold TextViews and at least as many children as there are
 * lines.
 */
package de.talrafen.util;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrafen.model.CollectingPreferences;

import java.util.ArrayList;

public class StatisticHelper {

	public static void setStatText(LinearLayout statLayout, ArrayList<String> listStat, CollectingPreferences options) {
		if (statLayout == null) {
			return;
		}
		if (!options.prefShowStatistics) {
			statLayout.setVisibility(View.GONE);
			return;
		} else {
			statLayout.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < listStat.size(); i++) {
			((TextView) statLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, options.globalPrefs.prefTextSize1);
			((TextView) statLayout.getChildAt(i)).setText(listStat.get(i));
			statLayout.getChildAt(i).setVisibility(View.VISIBLE);
		}
		for (int i = listStat.size(); i <statLayout.getChildCount(); i++) {
			statLayout.getChildAt(i).setVisibility(View.GONE);
		}
	}

}
