/*
 * Shows the fixed options of a SingleFixedChoicePage as an iconic single-choice list and records
 * the chosen option in the page data. onCreate copies the option keys and builds label/icon items,
 * both in the page's option order, so a list position maps to the same key and item. onCreateView
 * restores the stored choice once the list is laid out. onItemClick writes the new choice and
 * notifies the page.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter.IconicItem;
import com.velvatra.superexplorer2.common.gui.lists.IconicAdapter.SimpleIconicItem;
import com.velvatra.superexplorer2.common.wizard.model.SingleFixedChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceFragment extends WizardFragment implements OnItemClickListener {
	/**
	 * Index i holds the key of the page's option i, matching iconicItems at the same index; it is
	 * protected so subclasses can read it.
	 */
	protected List<String> optionKeys;
	private List<IconicItem> iconicItems;
	
	public static SingleChoiceFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		
		SingleChoiceFragment fragment = new SingleChoiceFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPage must already be set at onCreate time and must be a SingleFixedChoicePage, or the
        // cast throws ClassCastException.
        SingleFixedChoicePage page = (SingleFixedChoicePage)mPage;
        optionKeys = new ArrayList<String>();
        for (int i=0; i<page.getOptionCount(); i++) {
        	optionKeys.add(page.getOptionAt(i));
        }
        
        iconicItems = new ArrayList<IconicItem>(page.getOptionCount());
        for (int i=0; i<page.getOptionCount(); i++) {
        	iconicItems.add(new SimpleIconicItem(page.getLabelAt(i), page.getIconAt(i)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());
        
        
        int size = getResources().getDimensionPixelSize(R.dimen.listItemIconSize);
        // One square bounds rectangle, sized from listItemIconSize, is shared by every option
        // icon.
        final Rect bounds = new Rect(0, 0, size, size);
        
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(new IconicAdapter(getActivity(), 
        		R.layout.wizard_fragment_item_single_choice, 
        		android.R.id.text1,
        		android.R.id.text1,
        		iconicItems).setIconBounds(bounds));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        
        // Restore the checked option once the list has been laid out
        new Handler().post(new Runnable(){
			@Override
			public void run() {				
				// Linear search for the stored key. With options "a", "b", "c" and "b" stored,
				// index becomes 1; a missing or null key leaves -1, and then nothing is checked.
				String key = mPage.getData().getString("_");
				int index = -1;
				for (int i=0; i<optionKeys.size(); i++) {
					if (optionKeys.get(i).equals(key)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					listView.setItemChecked(index, true);
					// setSelection also scrolls the restored row into view.
					listView.setSelection(index);
					setHint(((SingleFixedChoicePage)mPage).getHintAt(index));
				}
			}
		});
        return rootView;
    }
    
    @Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The key, position and label are all written under "_", "i" and "l" before the single
		// notifyDataChanged call, so listeners see all three values together.
		mPage.getData().putString("_", optionKeys.get(position));
		mPage.getData().putInt("i", position);
		mPage.getData().putString("l", iconicItems.get(position).toString());
		setHint(((SingleFixedChoicePage)mPage).getHintAt(position));
		mPage.notifyDataChanged("_");
	}
}
