/*
 * Shows the fingerprint prompt inside DialogActivity and relays sensor results to the Fingerprint
 * singleton. show passes the message and the encrypt flag as intent extras that onCreateView reads
 * back, and decryption prompts also get a password button. onResume starts the sensor and onPause
 * stops it, so leaving and returning restarts listening. A recognized finger shows the success
 * state, and after the success runnable's delay the result goes to Fingerprint and the activity
 * finishes; a button click also notifies Fingerprint and finishes it.
 */
package com.velvatra.superexplorer2.common.security.fingerprint;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.IconSwitchView;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthFragment extends Fragment implements View.OnClickListener
{
	private IconSwitchView iconView;
	private TextView statusView;

	Fingerprint fingerprint;

	/**
	 * Returns the view to the idle prompt after a retryable error.
	 */
	private ScheduledRunnable idleRunnable=new ScheduledRunnable(2000)
	{
		@Override
		protected void runBitchRun()
		{
			showIdleState();
		}
	};

	public static synchronized void show(Context context, String message, boolean encrypt)
	{
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
		Intent intent=new Intent(SEApp.get(),DialogActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("fragment",FingerprintAuthFragment.class.getName())
				.putExtra("message",message)
				.putExtra("encrypt",encrypt);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps authResult and the scheduled runnables across configuration
		// changes.
		setRetainInstance(true);

		fingerprint=Fingerprint.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.dialog_fingerprint,container,false);

		iconView=(IconSwitchView)view.findViewById(R.id.fingerprint_icon);
		statusView=(TextView)view.findViewById(R.id.fingerprint_status);

		String msg=getActivity().getIntent().getStringExtra("message");
		if(msg!=null)
			((TextView)view.findViewById(R.id.fingerprint_description)).setText(msg);

		SEDialogBuilder builder=new SEDialogBuilder(getActivity());
		builder.setPositiveButton(R.string.cancel,this).setView(view);
		// A missing encrypt extra counts as decryption and so gets the password button.
		if(!getActivity().getIntent().getBooleanExtra("encrypt",false))
			builder.setNegativeButton(R.string.use_password,this);

		return builder.build();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		fingerprint.startListening(authCallback);
		showIdleState();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		fingerprint.cancelListening();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.button2) // button2 = use password - only decryption
			fingerprint.onPasswordFallback();
		else
			fingerprint.onAuthenticationCancelled();
		getActivity().finish();
	}

	void showIdleState()
	{
		iconView.setIcon(R.drawable.ic_fingerprint_white);
		statusView.setText(R.string.touch_sensor);
		statusView.setTextColor(SEResources.getColorFromTheme(android.R.attr.textColorTertiary));
	}

	void showSuccessState()
	{
		int color=SEResources.get().getColor(R.color.color_success);
		iconView.setIcon(R.drawable.ic_action_accept,color);
		statusView.setTextColor(color);
		statusView.setText(R.string.fingerprint_recognized);
	}

	void showErrorState(CharSequence text, boolean retry)
	{
		int color=SEResources.get().getColor(R.color.color_error);
		iconView.setIcon(R.drawable.ic_priority_white,color);
		statusView.setTextColor(color);
		statusView.setText(text);
		// Errors from onAuthenticationError pass false and stay on screen, since the platform has
		// stopped that authentication.
		if(retry)
		{
			// Cancelling first restarts the delay, so rapid help or failure messages each stay
			// visible for the full interval before the idle prompt returns.
			idleRunnable.cancel();
			idleRunnable.runDelayedOnce();
		}
	}

	FingerprintManagerCompat.AuthenticationResult authResult;
	ScheduledRunnable authSuccessRunnable=new ScheduledRunnable(1000)
	{
		@Override
		protected void runBitchRun()
		{
			// Uses the result stored by onAuthenticationSucceeded, which is set before this
			// runnable is scheduled.
			fingerprint.onAuthenticated(authResult);
			getActivity().finish();
		}
	};

	private FingerprintManagerCompat.AuthenticationCallback authCallback=new FingerprintManagerCompat.AuthenticationCallback()
	{
		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString)
		{
			// cancelListening in onPause makes the sensor report FINGERPRINT_ERROR_CANCELED, which
			// is not shown as an error.
			if(errMsgId!=FingerprintManager.FINGERPRINT_ERROR_CANCELED)
				showErrorState(errString,false);
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
		{
			showErrorState(helpString,true);
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
		{
			showSuccessState();
			authResult=result;
			// Delaying the hand-off keeps the success state visible before the dialog closes.
			authSuccessRunnable.runDelayedOnce();
		}

		@Override
		public void onAuthenticationFailed()
		{
			showErrorState(ResUtils.getString(R.string.fingerprint_not_recognized),true);
		}
	};
}
