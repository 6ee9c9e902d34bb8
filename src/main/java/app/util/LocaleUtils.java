/*
 * Locale and time-zone helpers: formatting the current time in a named zone, shifting a calendar
 * into another zone, reading the current locale, mapping country codes to flag images and
 * overriding the app's language. setLanguageResource uses get to skip the update when the language
 * already matches.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import app.util2.StringUtils;

import com.dalnolin.postcard.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class LocaleUtils {

	public static String TimeZoneTime(Context context, String timeZone, String format) {

		if (StringUtils.isNotEmpty(timeZone)) {
			TimeZone MyTimeZone = TimeZone.getTimeZone(timeZone);
			Calendar myTimeZoneCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			// format receives three arguments in order: the AM or PM string, Calendar.HOUR (0 to
			// 11, so noon shows 0), and the minute.
			return String.format(format, context.getString(myTimeZoneCalendar.get(Calendar.AM_PM) == Calendar.PM ? R.string.pm : R.string.am), myTimeZoneCalendar.get(Calendar.HOUR), myTimeZoneCalendar.get(Calendar.MINUTE));

		} else {
			return "";
		}
	}

	public static Calendar convertCalendar(Calendar calendar, TimeZone toTz) {

		Calendar cal = new GregorianCalendar(toTz);
		// Moves the instant by toTz's offset minus the device zone's offset; with the device at
		// UTC+0 and toTz at UTC+9 it moves 9 hours forward.
		cal.setTimeInMillis(calendar.getTimeInMillis() + toTz.getOffset(calendar.getTimeInMillis()) - TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
		cal.getTime();

		return cal;
	}

	@SuppressWarnings("deprecation")
	public static Locale get(Context context) {

		Locale locale;
		Resources res = context.getResources();
		if (Build.VERSION.SDK_INT >= 24) {
			// From API 24 the first configured locale that the app's assets support is used.
			locale = res.getConfiguration().getLocales().getFirstMatch(res.getAssets().getLocales());

		} else {
			locale = res.getConfiguration().locale;
		}
		return locale;
	}

	public static int getFlag(Context context, String iso) {

		if (StringUtils.isEmpty(iso)) {
			return R.mipmap.flag_none;
		}

		String name = "flag_" + iso.toLowerCase();
		// "KR" looks up mipmap flag_kr; an unknown name gives id 0 and falls back to flag_none.
		int id = context.getResources().getIdentifier(name.toLowerCase(), "mipmap", context.getPackageName());
		if (id == 0) {
			id = R.mipmap.flag_none;
		}
		return id;
	}

	public static void setLanguageResource(Context context, String languageKey) {

		if (StringUtils.isNotEmpty(languageKey)) {

			if (!get(context).getLanguage().equals(languageKey)) {

				Locale locale = new Locale(languageKey);

				@SuppressWarnings("deprecation")
				Configuration configuration = new Configuration();
				configuration.locale = locale;
				context.getResources().updateConfiguration(configuration, null);
			}
		}
	}
}
