/*
 * Shows an X509 certificate taken from the launching intent and asks the user whether to accept
 * it. onCreate fills a dialog with the issuer and subject names, expiry, signature algorithm and
 * RSA key data, plus two tables of name properties that the user can toggle. The user's answer
 * goes to SETrustStrategy: a button click reports it in onClick, and onDestroy reports a decline
 * when the activity finishes without a click.
 */
package com.velvatra.superexplorer2.common.security;

import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.DialogActivity;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

public class CertDialog extends DialogActivity implements View.OnClickListener
{
	/**
	 * Set by onClick so that onDestroy does not send a second, declining result after a button
	 * press.
	 */
	private boolean mAnswered;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The intent must carry an X509Certificate under "certificate". Without one, the cast or
		// the getNotAfter call below fails.
		X509Certificate cert = (X509Certificate) getIntent().
			getSerializableExtra("certificate");
		Date expDate = cert.getNotAfter();
		CertInfo issuerCertInfo = CertInfo.parse(cert.getIssuerDN().getName());
		CertInfo subjectCertInfo = CertInfo.parse(cert.getSubjectDN().getName());

		View v = getLayoutInflater().inflate(R.layout.dialog_certificate_not_trusted, null);

		((TextView) v.findViewById(R.id.issuer_info)).append(": " +
			issuerCertInfo.getCommonName());
		((TextView) v.findViewById(R.id.subject_info)).append(": " +
			subjectCertInfo.getCommonName());
		((TextView) v.findViewById(R.id.expiration_info)).append(": " +
			Utils.formatDateTime(expDate.getTime()));

		// These tables are filled further down. Clicking the issuer or subject link shows or hides
		// the matching table.
		final TableLayout issuerProperties = (TableLayout) v.findViewById(R.id.table_issuer_properties);
		final TableLayout subjectProperties = (TableLayout) v.findViewById(R.id.table_subject_properties);

		ViewUtils.underlineText((TextView) v.findViewById(R.id.issuer_info_link));
		ViewUtils.underlineText((TextView) v.findViewById(R.id.subject_info_link));

		v.findViewById(R.id.issuer_info_link).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switching to GONE rather than INVISIBLE frees the table's space when it is
				// hidden.
				issuerProperties.setVisibility(issuerProperties.getVisibility() ==
					View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		v.findViewById(R.id.subject_info_link).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				subjectProperties.setVisibility(subjectProperties.getVisibility() ==
					View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		fillTable(issuerProperties, issuerCertInfo);
		fillTable(subjectProperties, subjectCertInfo);

		((TextView) v.findViewById(R.id.algorithm_info)).append(": " +
			cert.getSigAlgName());

		PublicKey key = cert.getPublicKey();

		// The key length is the modulus bit count, so a 2048-bit modulus shows ": 2048". Any
		// non-RSA key shows the unknown string for both length and exponent.
		if (key instanceof RSAPublicKey)
		{
			((TextView) v.findViewById(R.id.key_length_info)).
				append(": " + ((RSAPublicKey) key).getModulus().bitLength());
			((TextView) v.findViewById(R.id.key_exp_info)).
				append(": " + ((RSAPublicKey) key).getPublicExponent());
		}
		else
		{
			((TextView) v.findViewById(R.id.key_length_info)).
				append(": " + getString(R.string.unknown));
			((TextView) v.findViewById(R.id.key_exp_info)).
				append(": " + getString(R.string.unknown));
		}

		SEDialogBuilder builder = new SEDialogBuilder(this);
		builder.setPositiveButton(R.string.accept, this).promotePositiveButton().
			setNegativeButton(this).setView(v);

		setContentView(builder.build());
	}

	private void fillTable(TableLayout tl, CertInfo ci)
	{
		addRow(tl, R.string.ssl_cert_common_name, ci.getCommonName());
		addRow(tl, R.string.organization, ci.getOrganization());

		// Only the organizational unit row is skipped when its value is null. The other rows are
		// added whatever their value.
		if (ci.getOrganizaionalUnit() != null)
		{
			addRow(tl, R.string.organizational_unit, ci.getOrganizaionalUnit());
		}

		addRow(tl, R.string.file_location, ci.getLocality());
		addRow(tl, R.string.state, ci.getState());
		addRow(tl, R.string.country, ci.getCountry());
	}

	private void addRow(TableLayout tl, int labelRes, String value)
	{
		// Inflating against the table without attaching resolves the row's layout params for a
		// table. The row is then added explicitly below.
		View v = getLayoutInflater().inflate(R.layout.table_row_key_value, tl, false);

		((TextView) v.findViewById(R.id.label)).setText(labelRes);
		((TextView) v.findViewById(R.id.value)).setText(value);

		tl.addView(v, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
			TableLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View v)
	{
		mAnswered = true;
		// Only a click on the view with id button1 counts as trust. Any other button declines.
		SETrustStrategy.getInstance().notifyTrusted(v.getId() == R.id.button1);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Closing with the back key or a tap outside declines, so the waiting connection goes on.
		if (isFinishing() && !mAnswered) SETrustStrategy.getInstance().notifyTrusted(false);
		super.onDestroy();
	}
}
