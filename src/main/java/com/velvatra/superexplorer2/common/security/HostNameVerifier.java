package com.velvatra.superexplorer2.common.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.boye.httpclientandroidlib.conn.ssl.AbstractVerifier;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * This class implements hostname verification for SSL connections. It ignores
 * hostname verification errors if host is whitelisted by user. Host may be
 * whitelisted by user clicking 'Yes' on Dialog which is shown by this
 * verifier. Accepted hosts are remembered in preferences. The verifying
 * thread waits on a shared lock until {@link HostNameVerifyDialog} reports
 * the user's choice through {@link HostNameVerifier#setResult(boolean)}.
 */
public class HostNameVerifier extends AbstractVerifier
{
	/**
	 * Pairs the wait in askUser with the notify in setResult.
	 */
	private static final Object sLock = new Object();
	private static final HostNameVerifier sInstance = new HostNameVerifier();

	private boolean accepted;
	private Set<String> acceptedHosts = new HashSet<>();

	/**
	 * @return Shared, singleton instance of this Verifier.
	 */
	public static final HostNameVerifier getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Hosts accepted earlier are reloaded, so the user is not asked again for them.
	 */
	public HostNameVerifier()
	{
		// load accepted hosts
		acceptedHosts.addAll(Preferences.get().
			getStringSet("accepted_hosts", acceptedHosts));
	}

	@Override
	public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		// Verifications through this instance run one at a time, so at most one dialog is waiting
		// and the host set is not changed concurrently.
		synchronized (acceptedHosts)
		{
			try
			{
				// Reset before each check so an earlier acceptance cannot carry over to this host.
				accepted = false;
				// Whitelisted hosts skip the check entirely. The false flag selects the library's
				// non-strict subdomain matching.
				if (!acceptedHosts.contains(host)) verify(host, cns, subjectAlts, false);
			}
			catch (SSLException e)
			{
				try
				{
					// Blocks until the dialog calls setResult. If interrupted, accepted stays
					// false and the original exception is rethrown.
					askUser(e);
				}
				catch (InterruptedException ie)
				{}

				if (accepted)
				{
					acceptedHosts.add(host);
					// The whole set is written back so the acceptance survives restarts.
					Preferences.get().edit().
						putStringSet("accepted_hosts", acceptedHosts).apply();
				}
				else throw e;
			}
		}
	}

	/**
	 * Asks user what to do about SSL/TLS handshake error and waits for his
	 * response.
	 * @param e Exception which caused the handshake error.
	 * @throws InterruptedException If executing thread has been stopped by
	 *             other thread.
	 */
	void askUser(SSLException e) throws InterruptedException
	{
		Context context = SEApp.get();
		Intent intent = new Intent(context, HostNameVerifyDialog.class);

		// Required because the application context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("message", ResUtils.getString(R.string.host_name_not_verified,
			e.getMessage()));

		synchronized (sLock)
		{
			// Started while holding sLock, so setResult cannot notify before wait() has released
			// the lock.
			context.startActivity(intent);
			sLock.wait();
		}
	}

	/**
	 * Dispatches result of user interaction in {@link HostNameVerifyDialog}.
	 * @param accepted Whether or not connection should be allowed.
	 */
	void setResult(boolean accepted)
	{
		synchronized (sLock)
		{
			this.accepted = accepted;
			sLock.notify();
		}
	}

	public static class HostNameVerifyDialog extends DialogActivity implements View.OnClickListener
	{
		private boolean mAnswered;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			SEDialogBuilder builder = new SEDialogBuilder(this);

			builder.setPositiveButton(ResUtils.getString(R.string.proceed),
				this).promotePositiveButton().setNegativeButton(this).
				setMessage(getIntent().getStringExtra("message"));

			setContentView(builder.build());
		}

		@Override
		public void onClick(View v)
		{
			// button1 is the positive Proceed button. Any other button rejects the host.
			mAnswered = true;
			HostNameVerifier.getInstance().setResult(v.getId() == R.id.button1);
			finish();
		}

		@Override
		protected void onDestroy()
		{
			// Closing with the back key or a tap outside rejects the host, so the waiting
			// connection goes on.
			if (isFinishing() && !mAnswered) HostNameVerifier.getInstance().setResult(false);
			super.onDestroy();
		}
	}
}
