/*
 * Loads, seeds and refreshes the color schemes kept in the "color_schemes" database table.
 * getStoredSchemes always puts the default scheme first, followed by the table's rows. It reseeds
 * the table with built-in schemes when the stored seed version differs from 19 or the table is
 * empty. Server checks compare the version saved in preferences with the one the backend reports,
 * and skip the network while the last saved fetch is under a day old, unless forced.
 * updateFromServer blocks, inserts the fetched schemes and then saves the version and time. update
 * runs on the background looper, and hasNewContentOnServer runs on a new thread and reports
 * through the app handler.
 */
package com.velvatra.superexplorer2.common.res;

import android.graphics.Color;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.backend.seApi.model.ColorSchemeCollection;
import com.velvatra.superexplorer2.common.backend.BackendManager;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ColorSchemeDataSource {

	/**
	 * Returns at once. The scheme is read later on the background thread, and a failed update is
	 * only logged.
	 */
	public static void update(final ColorScheme scheme) {
		BackgroundLooper.handler().post(new Runnable() {
			@Override
			public void run() {
				ColorSchemeTable table = (ColorSchemeTable) SEDatabase.getInstance().getTable("color_schemes");
				boolean result = table.update(scheme, false);
				if (!result)
					SELog.e("Couldn't update the scheme ", scheme.getStringId());
			}
		});
	}

	/**
	 * The callback receives a version number, not a yes/no answer, so callers compare it with the
	 * stored one. When the check is skipped or fails, it receives the stored version. It runs on
	 * the SEApp handler's thread.
	 */
	public static void hasNewContentOnServer(final AsyncReturn<Long> callback) {
		new Thread() {
			@Override
			public void run() {
				final long serverVersion = getServerVersion(false);
				// Deliver the result through the app handler
				SEApp.handler().post(new Runnable() {
					@Override
					public void run()
					{
						callback.onReturn(serverVersion);
					}
				});
			}
		}.start();
	}

	/**
	 * Runs database work on the caller's thread. The default scheme at index 0 is built fresh and
	 * never stored in the table.
	 */
	public static List<ColorScheme> getStoredSchemes() {
		List<ColorScheme> output = new ArrayList<>();
		output.add(ColorScheme.getDefault());

		ColorSchemeTable table = (ColorSchemeTable) SEDatabase.getInstance().getTable("color_schemes");
		List<ColorScheme> schemes;
		// Any other stored value, including 0 on a first run, clears the table and reseeds it.
		// Resetting the server version to 0 makes the next server check treat any positive server
		// version as newer.
		if (Preferences.get("def_schemes_version", 0) != 19) {
			Preferences.put("def_schemes_version", 19, false);
			table.clear();
			schemes = getDefaultSchemes();
			table.insert(schemes, false);
			// Reset the stored server version
			Preferences.put("color_schemes_version", 0L, false);
		} else {
			schemes = table.select();
			// Insert predefined color schemes in the db in case there aren't any
			if (schemes.size() == 0) {
				schemes = getDefaultSchemes();
				table.insert(schemes, false);
			}
		}

		output.addAll(schemes);
		return output;
	}

	/**
	 * Every built-in scheme has rowId 0 and keeps state and timestamp at 0, so none counts as new
	 * and getCurrentScheme never skips one.
	 */
	private static List<ColorScheme> getDefaultSchemes() {
		List<ColorScheme> schemes = new ArrayList<>();

		schemes.add(new ColorScheme(0, "olive", "Olive", Color.parseColor("#40411E"), Color.parseColor("#C03000"), Color.parseColor("#FFF8CD"), Color.parseColor("#202113")));
		schemes.add(new ColorScheme(0, "pepper", "Pepper", Color.parseColor("#8C0707"), Color.parseColor("#F28E13"), Color.parseColor("#F2EBE5"), Color.parseColor("#290C02")));
		schemes.add(new ColorScheme(0, "jungle", "Jungle", Color.parseColor("#4F8911"), Color.parseColor("#5DA611"), Color.parseColor("#EEFFE3"), Color.parseColor("#12210E")));
		schemes.add(new ColorScheme(0, "dawn", "Dawn", Color.parseColor("#5D3A3A"), Color.parseColor("#FFB357"), Color.parseColor("#FFF3DF"), Color.parseColor("#211B21")));
		schemes.add(new ColorScheme(0, "rotten", "Rotten", Color.parseColor("#8A2724"), Color.parseColor("#568D80"), Color.parseColor("#F4F1DE"), Color.parseColor("#141515")));
		schemes.add(new ColorScheme(0, "yellow_grey", "Yellow Grey", Color.parseColor("#5E7C88"), Color.parseColor("#FEB41C"), Color.parseColor("#E5EAF5"), Color.parseColor("#24221F")));
		schemes.add(new ColorScheme(0, "instagram", "Instagram", Color.parseColor("#125688"), Color.parseColor("#256888"), Color.parseColor("#F0F0F0"), Color.parseColor("#161819")));
		schemes.add(new ColorScheme(0, "blackberry", "Blackberry", Color.parseColor("#4A1B43"), Color.parseColor("#CC2A41"), Color.parseColor("#E8DED1"), Color.parseColor("#120610")));
		schemes.add(new ColorScheme(0, "pale", "Pale", Color.parseColor("#FA5456"), Color.parseColor("#56A3B0"), Color.parseColor("#FBF9E9"), Color.parseColor("#222D33")));
		schemes.add(new ColorScheme(0, "ocean", "Ocean", Color.parseColor("#3B8686"), Color.parseColor("#A8DBA8"), Color.parseColor("#E3F0E4"), Color.parseColor("#041B29")));
		schemes.add(new ColorScheme(0, "watercolours", "Watercolour", Color.parseColor("#2B5266"), Color.parseColor("#60B9E5"), Color.parseColor("#E7FAFF"), Color.parseColor("#001B29")));
		schemes.add(new ColorScheme(0, "lime", "Lime", Color.parseColor("#176631"), Color.parseColor("#BAE84A"), Color.parseColor("#E2FFE3"), Color.parseColor("#06190C")));
		schemes.add(new ColorScheme(0, "retro", "Retro", Color.parseColor("#579A89"), Color.parseColor("#8E3A1E"), Color.parseColor("#F8F7D9"), Color.parseColor("#211C11")));

		schemes.add(new ColorScheme(0, "color_scheme_crocodile", "Crocodile", Color.parseColor("#6D8C7A"), Color.parseColor("#F05526"), Color.parseColor("#DFE5D6"), Color.parseColor("#282624")));
		schemes.add(new ColorScheme(0, "color_scheme_neopink", "Neo Pink", Color.parseColor("#3AB0A4"), Color.parseColor("#CC0441"), Color.parseColor("#E8E8E8"), Color.parseColor("#21262E")));
		schemes.add(new ColorScheme(0, "color_scheme_orblue", "Orange Blue", Color.parseColor("#4196AF"), Color.parseColor("#F26101"), Color.parseColor("#E8E8E8"), Color.parseColor("#202029")));
		schemes.add(new ColorScheme(0, "color_scheme_murder", "Murder", Color.parseColor("#8B0430"), Color.parseColor("#B40324"), Color.parseColor("#EDF8FF"), Color.parseColor("#19191C")));
		schemes.add(new ColorScheme(0, "color_scheme_ocean_breeze", "Ocean breeze", Color.parseColor("#1F6480"), Color.parseColor("#11C2D9"), Color.parseColor("#DBF5FF"), Color.parseColor("#252A2B")));
		schemes.add(new ColorScheme(0, "color_scheme_garden", "Garden", Color.parseColor("#284907"), Color.parseColor("#8E3A1E"), Color.parseColor("#DBD4C0"), Color.parseColor("#191814")));
		schemes.add(new ColorScheme(0, "color_scheme_wolf", "Wolf", Color.parseColor("#374140"), Color.parseColor("#DC3522"), Color.parseColor("#E3F2FF"), Color.parseColor("#1E1E20")));
		schemes.add(new ColorScheme(0, "color_scheme_facebook", "Facebook", Color.parseColor("#46629E"), Color.parseColor("#BF5656"), Color.parseColor("#E3F2FF"), Color.parseColor("#242424")));
		schemes.add(new ColorScheme(0, "color_scheme_mint_orange", "Mint & Orange", Color.parseColor("#00A388"), Color.parseColor("#FF6138"), Color.parseColor("#EFFEFF"), Color.parseColor("#232B29")));
		schemes.add(new ColorScheme(0, "color_scheme_bluegrey", "Blue Grey", Color.parseColor("#37474f"), Color.parseColor("#0288D1"), Color.parseColor("#EBEBEB"), Color.parseColor("#0F0F0F")));

		return schemes;
	}

	public static ColorScheme getCurrentScheme() {
		// The preference holds a stringId; a missing preference yields the default scheme.
		ColorScheme scheme = getById(Preferences.get("color_scheme", null));
		// A scheme with state 1 is replaced by the default even if it is selected.
		return scheme.getState() != 0 ? ColorScheme.getDefault() : scheme;
	}

	public static ColorScheme getById(String schemeId) {
		ColorScheme scheme = null;
		if (schemeId != null) {
			ColorSchemeTable table = (ColorSchemeTable) SEDatabase.getInstance().getTable("color_schemes");
			// Looks the row up with a probe scheme that carries only the stringId.
			scheme = table.selectOne(new ColorScheme(0, schemeId, null, 0, 0, 0, 0));
		}
		// A null id and an id with no row both give the default scheme.
		return scheme == null ? ColorScheme.getDefault() : scheme;
	}

	static long getServerVersion(boolean force) {
		// Starts from the stored version, which is also the result when the query is skipped or
		// fails.
		long online = Preferences.get("color_schemes_version", 0L);

		try {
			// Query the server at most once a day unless forced
			if (!force)
				if (System.currentTimeMillis() - Preferences.get("color_scheme_timestamp", 0L) > 86400000L)
					force = true;

			if (force)
				online = BackendManager.getApi().getColorSchemesVersion().execute().getVersion();
		} catch (Exception ex) {
			// Network and API failures are logged, and the stored version is returned, so callers
			// see nothing newer.
			SELog.w(ex);
		}

		return online;
	}

	private static void saveServerVersion(long version) {
		// Written only after a successful insert, so a failed fetch leaves both values unchanged
		// and a later call tries again.
		Preferences.put("color_schemes_version", version, false);
		Preferences.put("color_scheme_timestamp", System.currentTimeMillis(), false);
	}

	private static List<ColorScheme> getSchemesFromServer() throws IOException {
		List<ColorScheme> schemes = new ArrayList<>();

		// Runs the backend request synchronously.
		ColorSchemeCollection colorSchemeCollection = BackendManager.getApi().getColorSchemes().execute();
		if (colorSchemeCollection != null && colorSchemeCollection.getItems() != null) {
			for (com.velvatra.superexplorer2.backend.seApi.model.ColorScheme scheme : colorSchemeCollection.getItems()) {
				// Each backend item becomes a local scheme with rowId 0 that keeps its state and
				// timestamp. Color.parseColor throws IllegalArgumentException on a malformed
				// color, which ends the whole mapping.
				schemes.add(
					new ColorScheme(
						0,
						scheme.getId(),
						scheme.getName(),
						Color.parseColor(scheme.getColorPrimary()),
						Color.parseColor(scheme.getColorAccent()),
						Color.parseColor(scheme.getBackgroundLight()),
						Color.parseColor(scheme.getBackgroundDark())
					).setState(scheme.getState()).setTimestamp(scheme.getTimestamp())
				);
			}
		}
		return schemes;
	}

	/**
	 * Fetches the server's schemes when its version is newer than the stored one (or when forced),
	 * stores them and saves the version; returns the stored schemes. Blocks.
	 */
	public static List<ColorScheme> updateFromServer(boolean force) {
		// seeds the table first, so a later first read does not wipe the fetched schemes
		getStoredSchemes();
		long stored = Preferences.get("color_schemes_version", 0L);
		long server = getServerVersion(force);
		// When the query is skipped, server equals stored, so nothing is fetched unless forced.
		// With stored 5 and server 7, the fetch runs.
		if (force || server > stored) {
			try {
				ColorSchemeTable table = (ColorSchemeTable) SEDatabase.getInstance().getTable("color_schemes");
				// An exception from the fetch or insert skips saveServerVersion and is only
				// logged.
				table.insert(getSchemesFromServer(), false);
				saveServerVersion(server);
			} catch (Exception e) {
				SELog.w(e);
			}
		}
		// Read again so the result includes any rows just inserted, with the default still first.
		return getStoredSchemes();
	}

}
