/*
 * Dialog for redeeming a promo code. A license manager is created asynchronously in onCreate and
 * released in onDestroy; until it arrives, the redeem button does nothing. Redeem sends the
 * entered code and shows progress. When the answer comes, the dialog either reports success and
 * closes, or puts an error on the input field saying why the code was rejected. Any other button
 * dismisses.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SELicenseManager;
import com.velvatra.superexplorer2.backend.seApi.model.RedeemStatus;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.util.ResUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public class RedeemCodeDialog extends DialogFragment implements View.OnClickListener {

	SELicenseManager licenseManager;

	MaterialEditText input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback can arrive after the dialog is shown, so licenseManager stays null until
		// then and onClick checks it before use.
		SELicenseManager.create(new AsyncReturn<SELicenseManager>() {

			@Override
			public void onReturn(SELicenseManager res) {
				licenseManager = res;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (licenseManager != null) {
			licenseManager.release();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_redeem_code, null);

		input = (MaterialEditText) view.findViewById(R.id.input);

		return new SEDialogBuilder(getActivity()).setTitle(R.string.redeem_code)
				.setPositiveButton(R.string.redeem, this).promotePositiveButton()
				.setNegativeButton(this).setView(view).buildDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			if (licenseManager != null) {
				String code = input.getText().toString();
				((SEDialog) getDialog()).setInProgress(true);
				licenseManager.redeemCode(code,
						new AsyncResultReceiver<RedeemStatus>() {

							@Override
							public void onResultReceived(
									AsyncResult<RedeemStatus> result) {
								// The dialog may have been dismissed while the request ran, so
								// progress is cleared only when it still exists.
								if (getDialog() != null) {
									((SEDialog) getDialog())
											.setInProgress(false);
								}
								// The flags are checked in order: success, then in use, then
								// expired, and anything else counts as invalid. A failed request,
								// or any exception while reading the result, shows the try-again
								// message.
								try {
									RedeemStatus res = result.getResult();
									if (res.getSuccessful()) {
										onSuccess(res);
									} else if (res.getInUse()) {
										input.setError(ResUtils
												.getString(R.string.promo_code_used));
									} else if (res.getOutdated()) {
										input.setError(ResUtils
												.getString(R.string.promo_code_expired));
									} else {
										input.setError(ResUtils
												.getString(R.string.promo_code_invalid));
									}
								} catch (Exception e) {
									input.setError(ResUtils
											.getString(R.string.try_again_later));
								}
							}
						});
			}

			break;
		default:
			dismiss();
		}
	}

	void onSuccess(RedeemStatus res) {
		// Only the full_version component broadcasts the refresh action and shows the activation
		// message; any other component gets the generic success toast.
		if ("full_version".equals(res
				.getComponentName())) {
			SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_REFRESH"));
			SEApp.toast(ResUtils
					.getString(R.string.full_version_activated));
		} else {
			SEApp.toast(ResUtils.getString(R.string.redeem_success));
		}

		dismiss();
	}

}
