/*
 * Converts between date-time strings, Date and GregorianCalendar values. Two static formatters are
 * shared across calls: one with a numeric zone offset and one plain local date-time. Both parsers
 * normalise or check the length of the input first, then parse; on bad input they log and return
 * null. The display formatters use the default locale's styles and turn a null date into an empty
 * string.
 */
package de.talrafen.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarHelper
{
	private static SimpleDateFormat sdfIso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat sdfStandard = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Adds one month before reading the year, so in December this gives the next year and in every
	 * other month the current one.
	 */
	public static int getMaxAppYear()
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, 1);
		return cal.get(Calendar.YEAR);
	}

	public static int getCurrentYear()
	{
		GregorianCalendar cal = new GregorianCalendar();
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Turns an offset with a colon, or "Z", into the colon-free form the Z pattern parses. For
	 * example, 19 date-time characters plus "+01:00" make 25. An offset of just "+01" makes 22 and
	 * gets ":00" added. The colon at index 22 is then cut, giving "+0100". Every "Z" in the string
	 * is replaced, not only a trailing one.
	 */
	public static GregorianCalendar parseIso8601(String dateString)
	{
		dateString = dateString.replace("Z", "+00:00");

		if (dateString.length() == 22)
			dateString += ":00";

		// Any other length, including the 24-character colon-free form, is rejected here.
		if (dateString.length() != 25)
			return null;

		// remove the colon of the time zone offset
		dateString = dateString.substring(0, 22) + dateString.substring(23);
		GregorianCalendar cal = new GregorianCalendar();
		try
		{
			cal.setTime(sdfIso8601.parse(dateString));
		}
		catch (ParseException e)
		{
			Log.e("Eurocoins", dateString + " " + e.getLocalizedMessage());
			return null;
		}

		return cal;
	}

	public static GregorianCalendar parseStandard(String dateString)
	{
		// Exactly 19 characters match "yyyy-MM-dd HH:mm:ss". The result is read in the default
		// time zone.
		if (dateString.length() != 19)
		{
			Log.e("Eurocoins", dateString + " is not 19 characters long");
			return null;
		}
		GregorianCalendar cal = new GregorianCalendar();
		try
		{
			cal.setTime(sdfStandard.parse(dateString));
		}
		catch (ParseException e)
		{
			Log.e("Eurocoins", dateString + " " + e.getLocalizedMessage());
			return null;
		}

		return cal;
	}

	public static String getIso8601(Date date)
	{
		// The output offset has no colon, for example "+0100".
		return sdfIso8601.format(date);
	}

	public static String formatDateMedium(Date date)
	{
		if (date == null)
			return "";
		return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
	}

	public static String formatDateTimeShort(Date date)
	{
		if (date == null)
			return "";
		return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(date);
	}
}
