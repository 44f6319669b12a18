/*
 * Checks the storage and phone-state runtime permissions, explains them in a dialog that cannot be
 * cancelled, and asks for whichever ones are missing. checkPermissions collects the denied names
 * and hands them to PermissionExplanationDialog through its arguments. Pressing that dialog's
 * button calls requestPermissions with request code 0, and onRequestPermissionResult then reacts
 * to the outcome. hasPermissions keeps a static flag that, once true, stays true for the rest of
 * the process.
 */
package com.velvatra.superexplorer2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
	/**
	 * Both checkPermissions and hasPermissions check every entry, so adding a name here makes both
	 * of them require it.
	 */
	private static final String[] PERMISSIONS = new String[] {
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE"};

	private static boolean sHasPermissions;

	public static void checkPermissions(Activity activity) {
		// The tag doubles as a guard: if the explanation dialog is already attached, for example
		// after a rotation, nothing is checked or shown again.
		DialogFragment dialog = (DialogFragment)
				activity.getFragmentManager().findFragmentByTag("permissions_explain");
		if(dialog != null)
			return;

		List<String> missing = new ArrayList<String>();
		for(String s : PERMISSIONS) {
			if(activity.checkSelfPermission(s) !=
					PackageManager.PERMISSION_GRANTED)
				missing.add(s);
		}
		// With all three granted, no dialog appears; otherwise only the missing names are passed
		// on, so storage granted but phone state denied yields a one-element array.
		if(missing.size() > 0) {
			String[] permissions = new String[missing.size()];
			missing.toArray(permissions);
			PermissionExplanationDialog.show(activity, permissions);
		}
	}

	public static boolean hasPermissions(Activity activity) {
		// Only a false cached value is recomputed; once it is true, later calls return it without
		// asking the system again.
		if(!sHasPermissions) {
			boolean hasPermissions = true;
			// When Utils.isM() is false or the activity is null, the loop is skipped and the
			// result counts as granted.
			if(Utils.isM() && activity != null) {
				for(String s : PERMISSIONS)
					hasPermissions &= activity.checkSelfPermission(s) ==
							PackageManager.PERMISSION_GRANTED;
			}
			sHasPermissions = hasPermissions;
		}
		return sHasPermissions;
	}

	public static void onRequestPermissionResult(Activity activity,
										  String[] permission,
										  int[] grantResults) {
		// Acts on every listed permission name; the storage handler runs only when its matching
		// grantResults entry is granted.
		for(int i = 0; i < permission.length; ++i) {
			// The refresh broadcast goes out whether or not phone-state access was granted.
			if(permission[i].equals("android.permission.READ_PHONE_STATE"))
				activity.sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_REFRESH"));
			else if(permission[i].equals("android.permission.READ_EXTERNAL_STORAGE") &&
					grantResults[i] == PackageManager.PERMISSION_GRANTED &&
					activity instanceof SolidExplorer) {
				((SolidExplorer)activity).onStoragePermissionGranted();
			}
		}
	}

	public static class PermissionExplanationDialog extends RetainedDialogFragment {
		public static void show(Activity activity, String[] permissions) {
			PermissionExplanationDialog dialog = new PermissionExplanationDialog();
			Bundle args = new Bundle();
			args.putStringArray("permissions", permissions);
			dialog.setArguments(args);
			dialog.show(activity.getFragmentManager(), "permissions_explain");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Because the dialog cannot be cancelled, the only way out is the button, which either
			// requests the permissions or finishes the activity.
			setCancelable(false);
			final View v = getActivity().getLayoutInflater().inflate(
					R.layout.dialog_explain_permissions, null);
			((TextView) v.findViewById(R.id.text_privacy_policy)).setMovementMethod(LinkMovementMethod.getInstance());
			return new SEDialogBuilder(getActivity())
					.setView(v)
					.setPositiveButton(R.string.got_it, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
							if(Utils.isM()) {
								String[] permissions =
										getArguments().getStringArray("permissions");
								// The requested names are exactly the missing ones stored by show,
								// so permissions that are already granted are not asked for again.
								getActivity().requestPermissions(permissions, 0);
							} else {
								getActivity().finish();
							}
						}

					})
					.promotePositiveButton()
					.buildDialog();
		}
	}
}
