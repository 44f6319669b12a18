/*
 * Shows the app's open-source notices in a web view that becomes the fragment's whole content. The
 * bundled raw licenses XML is parsed into a notice list, and the licenses library's own notice is
 * appended. The list is then rendered to HTML and loaded into the view. A failure while parsing or
 * building is shown as a toast and leaves the web view blank.
 */
package com.velvatra.superexplorer2.preferences;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.res.SEResources;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.NoticesHtmlBuilder;
import de.psdev.licensesdialog.NoticesXmlParser;
import de.psdev.licensesdialog.model.Notices;

public class OpenSourceLicensesFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		try {
			Notices notices = NoticesXmlParser.parse(SEResources.get().openRawResource(R.raw.licenses));
			notices.addNotice(LicensesDialog.LICENSES_DIALOG_NOTICE);
			
			final String notice = NoticesHtmlBuilder
					.create(getActivity()).setShowFullLicenseText(false)
					.setNotices(notices).build();
			// Null base and history URLs load the generated HTML as inline UTF-8 data; full
			// license texts were turned off above, so the page lists notices only.
			webView.loadDataWithBaseURL(null, notice, "text/html", "utf-8", null);
		} catch(Exception e){
			SEApp.toast(e.getMessage());
		}
		
		return webView;
	}

}
