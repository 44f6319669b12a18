/*
 * Builds the beta settings screen from an XML preference resource and wires theme, color,
 * thumbnail, security, backup and startup-panel options to handlers. The fragment handles each
 * change twice. onPreferenceChange runs before a value is stored and can veto it, and the
 * shared-preference listener runs after storage and applies the result. That listener is
 * registered in onCreate and unregistered in onDestroy. The color scheme list is filled by a
 * background fetch, and backup creation and restore run on the thread-pool executor, reporting
 * through toasts.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorerPicker;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs.DialogDismissListener;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.res.ColorScheme;
import com.velvatra.superexplorer2.common.res.ColorSchemeDataSource;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.security.SecurityManagerCallback;
import com.velvatra.superexplorer2.common.security.SolidSecurityManager;
import com.velvatra.superexplorer2.files.DirPicker;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.preferences.iconsets.IconSetPreference;
import com.velvatra.superexplorer2.thumbs.AnimatedThumbnail;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.BackupManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BetaSettingsFragment extends PreferenceFragment
	implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Runs after a value is stored. The theme and color keys, and color_navbar, rebuild the host
	 * activity, which must be a BaseActivity because of the cast.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if ("color_primary".equals(key) || "color_accent".equals(key) || "theme".equals(key) || "color_scheme".equals(key))
			{
				// Resources are told about the new theme configuration before the activity is
				// recreated.
				SEResources.get().onThemeConfigurationChanged();
				((BaseActivity) getActivity()).recreateSmoothly();
			}
			else if ("color_navbar".equals(key))
			{
				((BaseActivity) getActivity()).recreateSmoothly();
			}
			else if (key.equals("iconSet"))
			{
				IconSetPreference iconsPreference = (IconSetPreference) findPreference(key);
				iconsPreference.refresh();
			}
			else if (key.equals("animate_thumbs"))
			{
				// A missing value counts as enabled.
				boolean enabled = sharedPreferences.getBoolean(key, true);
				// The flag is held true for the manager call and only then set to the stored
				// value, so turning the option off leaves it true during the call and false after.
				AnimatedThumbnail.ENABLED = true;
				ThumbnailManager.getInstance().setAnimatedThumbnailsRunning(enabled);
				AnimatedThumbnail.ENABLED = enabled;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Inflation must come first, since every findPreference below looks up keys defined in
		// this resource.
		addPreferencesFromResource(R.xml.preferences_beta);

		// Paired with the unregister in onDestroy.
		Preferences.register(preferenceChangeListener);

		//listeners
		ListPreference theme = (ListPreference) findPreference("theme");
		// Labels are rewritten before the summary is read, so getEntry returns the rewritten
		// label.
		initAutoThemePreference(theme);

		theme.setOnPreferenceChangeListener(this);
		theme.setSummary(theme.getEntry());

		final ListPreference schemePref = (ListPreference) findPreference("color_scheme");
		// The summary comes from the active scheme, not from the list, which is still empty at
		// this point.
		schemePref.setSummary(SEResources.get().getColorScheme().getName());
		// Offered once the server's schemes are stored; the chosen id is kept under color_scheme.
		schemePref.setEnabled(false);
		// The fetch runs off the UI thread, and onPostExecute fills the list back on it.
		new AsyncTask<Void, Void, List<ColorScheme>>()
		{
			@Override
			protected List<ColorScheme> doInBackground(Void... params)
			{
				return ColorSchemeDataSource.updateFromServer(false);
			}

			@Override
			protected void onPostExecute(List<ColorScheme> schemes)
			{
				// Both lists are parallel, so index i links a scheme's name to its id.
				List<String> names = new ArrayList<>(), ids = new ArrayList<>();
				for (ColorScheme scheme : schemes)
				{
					// withdrawn schemes (state 1) would show as the default one
					if (scheme.getState() == 0)
					{
						names.add(scheme.getName());
						// A null id is stored as an empty string so that every name keeps a value
						// at the same index.
						ids.add(scheme.getStringId() == null ? "" : scheme.getStringId());
					}
				}
				schemePref.setEntries(names.toArray(new String[0]));
				schemePref.setEntryValues(ids.toArray(new String[0]));
				// The list is enabled only after entries and values are both set, so it is never
				// opened half filled.
				schemePref.setEnabled(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// These keys route to onPreferenceChange, which logs the event and returns true for keys
		// without a case, so their values are stored as chosen.
		findPreference("color_primary").setOnPreferenceChangeListener(this);
		findPreference("color_accent").setOnPreferenceChangeListener(this);

		findPreference("horizontal_dual").setOnPreferenceChangeListener(this);
		findPreference("list_zoom").setOnPreferenceChangeListener(this);
		findPreference("network_thumbs").setOnPreferenceChangeListener(this);
		findPreference("animate_thumbs").setOnPreferenceChangeListener(this);
		findPreference("app_folder_thumbs").setOnPreferenceChangeListener(this);
		findPreference("force_single_column").setOnPreferenceChangeListener(this);
		findPreference("show_root").setOnPreferenceChangeListener(this);
		findPreference("show_free_space").setOnPreferenceChangeListener(this);

		//listeners
		findPreference("analytics_enabled").setOnPreferenceChangeListener(this);
		findPreference("security_user_pass_enabled").setOnPreferenceChangeListener(this);
		findPreference("change_password").setOnPreferenceClickListener(this);
		findPreference("default_panel").setOnPreferenceClickListener(this);

		initPasswordTimeoutPreference();

		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);

		//navigation bar color is only offered on Android 5.0+
		if (!Utils.isLollipop())
			getPreferenceScreen().removePreference(findPreference("color_navbar"));
	}

	/**
	 * Replaces the labels at indexes 3 and 4 in place, so the list must have at least five
	 * entries. Each label becomes the automatic string, the light theme string, a plus sign and
	 * the dark or black theme string.
	 */
	private void initAutoThemePreference(ListPreference theme)
	{
		CharSequence[] entries = theme.getEntries();
		entries[3] = ResUtils.getString(R.string.automatic) + " " + ResUtils.getString(R.string.theme_light) + " + " + ResUtils.getString(R.string.theme_dark);
		entries[4] = ResUtils.getString(R.string.automatic) + " " + ResUtils.getString(R.string.theme_light) + " + " + ResUtils.getString(R.string.theme_black);
		theme.setEntries(entries);
	}

	private void initPasswordTimeoutPreference()
	{
		// Fill each entry's timeout value into its label, skipping the first and last entries.
		ListPreference pref = (ListPreference) findPreference("master_password_timeout");
		CharSequence[] entries = pref.getEntries();
		CharSequence[] entryValues = pref.getEntryValues();
		for (int i = 1; i < entries.length - 1; i++)
		{
			// Each label acts as a format string with the value as its argument, so a label "%s
			// min" with value "5" would become "5 min".
			entries[i] = String.format(entries[i].toString(), entryValues[i].toString());
		}

		pref.setSummary(getSummaryForValue((ListPreference) pref, pref.getValue()));

		pref.setOnPreferenceChangeListener(this);
	}

	/**
	 * Linear search for the label whose entry value equals newValue. If no value matches, the
	 * first label is returned, so a value of "7" that is absent from the values falls back to
	 * entries[0].
	 */
	private CharSequence getSummaryForValue(ListPreference pref, Object newValue)
	{
		CharSequence[] entries = pref.getEntries();
		CharSequence[] values = pref.getEntryValues();
		for (int i = 0; i < entries.length; i++)
		{
			if (newValue.equals(values[i]))
			{
				return entries[i];
			}
		}
		return entries[0];
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.settings_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true, and any other id falls through to the superclass.
		switch (item.getItemId())
		{
			case R.id.action_clear_cache:
				SEApp.sendMenuOptionEvent("Clear cache");
				DialogFragment cacheRemover = new CacheCleaner();
				cacheRemover.show(getFragmentManager(), "cacheDialog");
				return true;
			case R.id.action_create_backup:
				SEApp.sendMenuOptionEvent("Create backup");

				final DirPicker dirPicker = new DirPicker();
				// The chosen directory becomes the backup destination.
				dirPicker.setCallback(new AsyncReturn<SEFile>()
				{
					@Override
					public void onReturn(SEFile dir)
					{
						createBackup(dir);
					}
				});

				dirPicker.show(getFragmentManager(), "dirpicker");
				return true;
			case R.id.action_restore_backup:
				SEApp.sendMenuOptionEvent("Restore backup");

				Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickIntent.putExtra("file_type", "seb");

				// The explicit component sends the intent to the app's own picker activity, not to
				// a system chooser.
				pickIntent.setComponent(new ComponentName(SEApp.get().getPackageName(), SolidExplorerPicker.class.getName()));

				// The request code 1212 is matched again in onActivityResult.
				startActivityForResult(pickIntent, 1212);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Preference schemePref = findPreference("color_scheme");
		// The summary is re-read from the active scheme on every resume.
		schemePref.setSummary(SEResources.get().getColorScheme().getName());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After this, theme changes no longer reach the listener, whose handlers call getActivity.
		Preferences.unregister(preferenceChangeListener);
	}

	final void createBackup(final SEFile file)
	{
		// The task returns null for success or the exception message for failure, and
		// onPostExecute picks the toast from that.
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				SEApp.toast(getString(R.string.creating_backup));
			}

			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					// The backup is written under the chosen directory's path through the local
					// file system.
					BackupManager.createDataBackup(file.getPath(), new LocalFileSystem());
					return null;
				}
				catch (SEException e)
				{
					SELog.w(e);
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String errorMessage)
			{
				if (errorMessage == null)
					SEApp.toast(ResUtils.getString(R.string.backup_created));
				else
					SEApp.toast(errorMessage);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only the picker request with an OK result is handled, so a cancelled pick does nothing.
		if (requestCode == 1212 && resultCode == Activity.RESULT_OK)
		{
			try
			{
				// If the URI cannot be turned into a file, an alert is shown and no restore
				// starts.
				SEFile file = Utils.getFileFromUri(data.getData());
				restoreBackup(file);
			}
			catch (SEException e)
			{
				Dialogs.showAlertDialog(getActivity(), e);
			}

		}
	}

	private void restoreBackup(final SEFile file)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected void onPreExecute()
			{
				SEApp.toast(getString(R.string.restoring_backup));
			}

			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					BackupManager.restoreBackup(file);
					return null;
				}
				catch (SEException e)
				{
					SELog.w(e);
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String errorMessage)
			{
				if (errorMessage == null)
				{
					SEApp.toast(ResUtils.getString(R.string.backup_restored));

					// The fragment may be detached by the time the task ends. The success toast is
					// still shown, but the restart prompt is skipped.
					if (getActivity() != null)
					{
						Dialogs.showConfirmDialog(getActivity(),
						                          getString(R.string.restart_prompt), R.string.restart,
						                          new DialogDismissListener()
						                          {
							                          @Override
							                          public void dialogDismiss(SEDialog dialog, int action, String input)
							                          {
								                          // Confirming ends the process with System.exit, and
								                          // any other action only closes the dialog.
								                          if (action == R.id.button1)
									                          System.exit(0);
								                          dialog.dismiss();
							                          }
						                          }
						);
					}
				}
				else
				{
					SEApp.toast(errorMessage);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		SolidSecurityManager securityManager = SolidSecurityManager.getInstance();
		String key = preference.getKey();
		switch (key)
		{
			case "change_password":
				securityManager.changePassword(getActivity(), new SecurityManagerCallback()
				{
					@Override
					public void onFinish(String... params)
					{
						Toast.makeText(getActivity(), "Password changed", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(String error)
					{
						Dialogs.showAlertDialog(getActivity(), R.string.error, error);
					}

					@Override
					public void onCancel()
					{
					}
				});
				break;
			case "default_panel":
				PanelStartupDialog panelDialog = new PanelStartupDialog();
				panelDialog.show(getFragmentManager(), "panelstartup");
				break;
			default:
				// Keys without a case return false so that default click handling still applies.
				return false;
		}

		return true;
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue)
	{
		// Every change is reported first, including the one that is vetoed below.
		SEApp.sendPreferenceEvent(preference.getKey(), newValue);
		final SolidSecurityManager securityManager = SolidSecurityManager.getInstance();
		switch (preference.getKey())
		{
			case "analytics_enabled":
				SEApp.setAnalyticsEnabled((Boolean) newValue);
				break;
			case "security_user_pass_enabled":
				// The manager does the enabling or disabling. onFinish then sets the checkbox from
				// the manager's real state, not from newValue.
				securityManager.toggle(getActivity(), new SecurityManagerCallback()
				{
					@Override
					public void onFinish(String... params)
					{
						CheckBoxPreference cb = (CheckBoxPreference) preference;
						cb.setChecked(securityManager.isUserPassEnabled());
					}

					@Override
					public void onError(String error)
					{
						Dialogs.showAlertDialog(getActivity(), R.string.error, error);
					}

					@Override
					public void onCancel()
					{
					}
				});
				// Returning false keeps the framework from storing the toggled value itself, so
				// the box only changes through onFinish.
				return false;
			case "master_password_timeout":

				// Entry values must be integer strings, because the value goes through
				// Integer.parseInt.
				SolidSecurityManager.getInstance().setPasswordTimeout(Integer.parseInt(newValue.toString()));

				ListPreference listPreference = (ListPreference) preference;
				// The summary uses newValue because the stored value is only updated after this
				// method returns true.
				preference.setSummary(getSummaryForValue(listPreference, newValue));
				break;
		}

		// True lets the framework store the new value.
		return true;
	}
}
