/*
 * Shows a dialog for setting or changing the master password, with the option of storing the new
 * one behind a fingerprint. create() marks the dialog as first-time setup, which hides the reset
 * option and disables the old-password field, while change() shows it unchanged. The positive
 * button validates the fields in onClick. returnResult then may save the password through
 * PasswordStorage, passes the new and old passwords to the SecurityManagerCallback and dismisses
 * the dialog. The negative button reports onCancel instead.
 */
package com.velvatra.superexplorer2.common.security;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.security.fingerprint.Fingerprint;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.rengwuxian.materialedittext.MaterialEditText;

public class PasswordCreator extends RetainedDialogFragment implements View.OnClickListener
{
	/**
	 * Whether the old-password field is enabled decides whether an old password is checked and
	 * returned. The field is disabled for first-time creation and while the reset box is checked.
	 */
	MaterialEditText oldPassword, newPassword, newPasswordRetype;
	SolidSecurityManager securityManager;
	private SecurityManagerCallback callback;
	private CheckBox resetCheckBox;
	private CheckBox fingerprintCheckBox;

	public void setCallback(SecurityManagerCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		SEDialogBuilder builder = new SEDialogBuilder(getActivity());
		builder.setTitle(R.string.master_password).
			setView(R.layout.dialog_password_creator).setPositiveButton(this).
			promotePositiveButton().setNegativeButton(this);

		SEDialog dialog = new SEDialog(getActivity());
		dialog.setContentView(builder.build());

		resetCheckBox = (CheckBox) dialog.findViewById(R.id.checkBox);
		fingerprintCheckBox = (CheckBox) dialog.findViewById(R.id.fingerprint);
		Fingerprint.applyUI((TextView) dialog.findViewById(R.id.hint),
			fingerprintCheckBox);
		oldPassword = (MaterialEditText) dialog.findViewById(R.id.old_password);
		newPassword = (MaterialEditText) dialog.findViewById(R.id.new_password);
		newPasswordRetype = (MaterialEditText) dialog.findViewById(R.id.new_password_retype);

		// Checking reset disables the old-password field, so onClick skips verifying it and passes
		// null as the old password; unchecking enables the field again.
		resetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					oldPassword.setEnabled(false);
					Dialogs.showAlertDialog(
						getActivity(),
						R.string.warning,
						R.string.master_password_reset_warning
					);
				}
				else
				{
					oldPassword.setEnabled(true);
				}
			}
		});

		View resetContainer = dialog.findViewById(R.id.reset_container);

		// The "create" argument is set only by create().
		if (getArguments() != null && getArguments().getBoolean("create"))
		{
			resetContainer.setVisibility(View.GONE);
			oldPassword.setEnabled(false);
		}

		securityManager = SolidSecurityManager.getInstance();

		// Reset is offered only when the security manager reports that a user password is enabled.
		if (!securityManager.isUserPassEnabled()) resetContainer.setVisibility(View.GONE);

		return dialog;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button1)
		{
			// return old password only if the user explicitly wants to change password
			String oldPasswordString = null;

			// A disabled field leaves oldPasswordString null. Otherwise the old password must be
			// non-empty and accepted by isKeyValid before the checks continue.
			if (oldPassword.isEnabled())
			{
				oldPasswordString = oldPassword.getText().toString();

				if (oldPasswordString.isEmpty())
				{
					oldPassword.setError(ResUtils.getString(R.string.field_cant_be_empty));
					return;
				}
				else if (!securityManager.isKeyValid(oldPasswordString))
				{
					oldPassword.setError(ResUtils.getString(R.string.password_incorrect));
					return;
				}
			}

			final String newPasswordString = newPassword.getText().toString();

			if (newPasswordString.isEmpty())
			{
				newPassword.setError(ResUtils.getString(R.string.field_cant_be_empty));
				return;
			}

			String newPasswordRetypeString = newPasswordRetype.getText().toString();

			// Each failed check sets an error on one field and returns without closing the dialog.
			if (newPasswordRetypeString.isEmpty())
			{
				newPasswordRetype.setError(ResUtils.getString(R.string.field_cant_be_empty));
			}
			else if (newPasswordString.equals(newPasswordRetypeString))
			{
				returnResult(newPasswordString, oldPasswordString);
			}
			else if (newPassword.isFocused())
			{
				newPassword.setError(ResUtils.getString(R.string.passwords_do_not_match));
			}
			else
			{
				newPasswordRetype.setError(ResUtils.getString(R.string.passwords_do_not_match));
			}
		}
		else
		{
			// Any click other than button1 is a cancel.
			if (callback != null) callback.onCancel();
			dismiss();
		}
	}

	private void returnResult(final String newPasswordString, final String oldPasswordString)
	{
		AsyncReturn<Boolean> ar = new AsyncReturn<Boolean>()
		{
			// Runs once the optional fingerprint save has finished. On success the master-password
			// timeout preference is set to "0" and applied to the security manager. When the save
			// fails, or fingerprint was not chosen, the stored "master-password" entry is deleted
			// so no older copy remains.
			@Override
			public void onReturn(Boolean isFingerprintSaved)
			{
				// finger has been scanned, avoid asking for master password by default
				if (isFingerprintSaved)
				{
					// default timeout
					Preferences.edit()
						.putString("master_password_timeout", "0")
						.apply();

					SolidSecurityManager.getInstance().setPasswordTimeout(0);
				}
				// otherwise remove saved password
				else PasswordStorage.getInstance().delete("master-password");

				// The old password is null here whenever its field was disabled.
				if (callback != null) callback.onFinish(
					newPasswordString,
					oldPasswordString
				);
				dismiss();
			}
		};

		// When the box is unchecked the callback runs at once with false.
		if (fingerprintCheckBox.isChecked())
		{
			PasswordStorage.getInstance().savePassword(getActivity(), "master-password",
				newPasswordString, null, ar);
		}
		else ar.onReturn(false);
	}

	public void create(FragmentManager fm)
	{
		Bundle args = new Bundle();
		args.putBoolean("create", true);
		setArguments(args);

		show(fm, "password_creator");
	}

	public void change(FragmentManager fm)
	{
		show(fm, "password_creator");
	}

	@Override
	public void dismiss()
	{
		// Errors from dismissing are logged rather than thrown. The callback is cleared afterwards
		// so a later click or return cannot reach it.
		try
		{
			super.dismiss();
		}
		catch (Exception e)
		{
			SELog.i(e);
		}

		callback = null;
	}
}
