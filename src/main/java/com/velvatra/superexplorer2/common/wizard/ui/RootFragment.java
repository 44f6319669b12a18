/*
 * Adds a footer row to the single-choice wizard page that opens a search for plugin apps. After
 * the superclass has built the list, onViewCreated inflates an iconic list item and gives it a
 * flat button background. The item gets a "download more" label with a 32dp add icon on its right
 * side, plus a shop image, and is added to the list as a footer. A click starts an ACTION_VIEW
 * intent, and if no activity can handle it, the exception's message is shown in a toast.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.CheckableRelativeLayout;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;

public class RootFragment extends SingleChoiceFragment {
	public static RootFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		RootFragment fragment = new RootFragment();
		fragment.setArguments(args);		
		return fragment;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Passing listView with attach set to false gives the row list-style layout params without
        // adding it yet; addFooterView adds it below.
        CheckableRelativeLayout iconicLayout = (CheckableRelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.list_item_iconic, listView, false);
        iconicLayout.setDrawLocation(0);
        iconicLayout.setBackgroundResource(R.drawable.bg_button_flat);
        TextView iconicText = ((TextView) iconicLayout.findViewById(R.id.title));
        iconicText.setText(R.string.download_more);
        int padding = SEResources.get().getDimensionPixelSize(R.dimen.margin_default);
        int size = ResUtils.convertDpToPx(32);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_grey);
        // setCompoundDrawables draws using the drawable's own bounds, so without this call the
        // icon would have no size.
        drawable.setBounds(0, 0, size, size);
        iconicText.setCompoundDrawables(null, null, drawable, null);
        // Only the right padding is replaced with margin_default; the other three sides keep their
        // inflated values.
        iconicLayout.setPadding(iconicLayout.getPaddingLeft(), iconicLayout.getPaddingTop(),
        		padding, iconicLayout.getPaddingBottom());
        ImageView imageView = ((ImageView) iconicLayout.findViewById(R.id.image));
        imageView.setImageResource(R.drawable.ic_shop_grey);
        // With isSelectable false, the footer takes no part in single-choice checking or
        // onItemClick, so its clicks go only through the listener set below.
        listView.addFooterView(iconicLayout, null, false);
        listView.setFooterDividersEnabled(true);
        iconicLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.velvatra.superexplorer2.plugin&c=apps")));
				} catch (ActivityNotFoundException anfe) {
					// A device with nothing able to open the link gets a toast instead of a crash.
					SEApp.toast(anfe.getMessage());
				}
            }
        });
	}
}
