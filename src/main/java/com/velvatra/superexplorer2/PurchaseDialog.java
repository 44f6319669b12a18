/*
 * Shows the purchase prompt with a message, the device's unique id, and buy, later and redeem
 * actions. show replaces any dialog under the same tag and stores the resolved message string in
 * the arguments. onCreateDialog reads the message back, and onClick routes each button by view id
 * to purchasing, dismissal or the redeem-code dialog.
 */
package com.velvatra.superexplorer2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.exceptions.UniqueIdException;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.preferences.RedeemCodeDialog;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class PurchaseDialog extends DialogFragment implements View.OnClickListener {
	static public void show(Activity activity, int messageResId) {
		// Dismissing an existing instance first keeps at most one purchase dialog under this tag.
		PurchaseDialog f = (PurchaseDialog)activity.getFragmentManager().
				findFragmentByTag("purchase_dialog");
		if(f != null)
			f.dismiss();

		f = new PurchaseDialog();
		Bundle args = new Bundle();
		args.putString("message", activity.getString(messageResId));
		f.setArguments(args);
		// Only the trial-is-over message blocks: it cannot be cancelled with back or an outside
		// tap, and "later" also finishes the activity.
		if(messageResId == R.string.trial_is_over)
			f.setCancelable(false);

		f.show(activity.getFragmentManager(), "purchase_dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		// Falls back to the trial-over text when no message argument is present.
		if(message == null)
			message = ResUtils.getString(R.string.trial_is_over);
		View layout =
				getActivity().getLayoutInflater().inflate(R.layout.dialog_purchase, null);
		((TextView)layout.findViewById(R.id.message)).setText(message);
		layout.findViewById(R.id.redeem).setOnClickListener(this);
		String id;
		// When the id cannot be obtained, a fixed notice is shown in its place, so the dialog
		// still builds.
		try {
			id = Utils.getUniqueId();
		} catch(UniqueIdException e) {
			id = "Missing permission!";
		}
		((TextView)layout.findViewById(R.id.device_id)).append(": " + id);
		return new SEDialogBuilder(getActivity())
				.setView(layout)
				.setPositiveButton(R.string.buy, this)
				.promotePositiveButton()
				.setNegativeButton(R.string.later, this)
				.buildDialog();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button1: // Buy
				((SolidExplorer)getActivity()).purchaseFull();
				break;
			case R.id.button2: // Not now
				dismiss();
				// In the code shown, only the trial-over case makes the dialog non-cancelable, so
				// dismissing it there also closes the activity.
				if(!isCancelable())
					getActivity().finish();
				break;
			case R.id.redeem:
				// The redeem dialog opens on top, and the purchase dialog stays open beneath it.
				RedeemCodeDialog dialog = new RedeemCodeDialog();
				dialog.show(getFragmentManager(), "redeem_code");
				break;
		}
	}
}
