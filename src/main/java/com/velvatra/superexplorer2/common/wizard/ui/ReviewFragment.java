/*
 * Lists a review summary of every page in the wizard's current page sequence and lets the user tap
 * an entry to go back and edit that page. On attach it uses the activity as both Callbacks and
 * ModelCallbacks, registers with the wizard model and builds the list at once; each later tree or
 * data change rebuilds it. A rebuild has each page append its ReviewItems, sorts them by weight
 * and swaps in the new list. ReviewAdapter renders that list as title/value rows through a shared
 * ListItemViewHolder, and a click reports the row's page key to the activity.
 */
package com.velvatra.superexplorer2.common.wizard.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.ReviewItem;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReviewFragment extends ListFragment implements ModelCallbacks {
	/**
	 * Implemented by the hosting activity, which receives the page key of the tapped review row.
	 */
	public interface Callbacks {
		void onEditScreenAfterReview(String key);
	}

	/**
	 * Reads the enclosing fragment's reviewItems directly and uses a single row view type.
	 */
	class ReviewAdapter extends BaseAdapter {			

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public Object getItem(int position) {
			// Positions at or past the end return null instead of throwing.
			if(position >= getCount())
				return null;
			return reviewItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			if(position >= getCount())
				return -1L;
			// The item's hashCode serves as its id, and -1 is returned for out-of-range positions.
			return reviewItems.get(position).hashCode();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = itemViewHolder.setConvertView(convertView, parent);
			ReviewItem item = reviewItems.get(position);
			String value = item.getDisplayValue();
			// TextUtils.isEmpty is true for both null and "", so either one shows the "none"
			// string.
			if (TextUtils.isEmpty(value)) {
				value = ResUtils.getString(R.string.none);
			}
			itemViewHolder.getTextView(R.id.key).setText(item.getTitle());
			itemViewHolder.getTextView(R.id.value).setText(value);
			return convertView;
		}

		@Override
		public int getCount() {
			return reviewItems.size();
		}
	}
	
	private ReviewAdapter adapter;
	private Callbacks callbacks;
	private AbstractWizardModel wizardModel;
	List<ReviewItem> reviewItems;
	ListItemViewHolder itemViewHolder;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so the first rebuild started in onAttach finds adapter
        // still null; the null check in onPageDataChanged covers that case.
        adapter = new ReviewAdapter();
        itemViewHolder = new ListItemViewHolder(getActivity(), R.layout.wizard_list_item_review);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wizard_fragment_page, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.review);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        setListAdapter(adapter);
        // Single-choice mode keeps the tapped row highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return rootView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked before the cast so that a wrong host fails with a clear message. The
        // ModelCallbacks cast below has no such check.
        if (!(activity instanceof Callbacks)) {
        	throw new ClassCastException("Activity must implement fragment's callbacks");
        }
        callbacks = (Callbacks)activity;
        wizardModel = ((ModelCallbacks)activity).onGetModel();
        wizardModel.registerListener(this);
        // Builds the initial list right away, before any change notification arrives.
        onPageTreeChanged();
    }
    
    public void onPageTreeChanged() {
    	// A tree change is handled as a full data rebuild with no particular page or key.
    	onPageDataChanged(null, null);
	}
    
    public AbstractWizardModel onGetModel() {
    	return wizardModel;
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Dropping callbacks stops the fragment from holding a reference to the detached activity.
    	callbacks = null;
    	wizardModel.unregisterListener(this);
    }

	@Override
	public void onPageDataChanged(Page changedPage, String key) {
		// Both parameters are ignored, and the whole list is rebuilt from the current page
		// sequence.
		ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
		
		for (Page page : wizardModel.getCurrentPageSequence()) {
			page.getReviewItems(items);
		}
		
		Collections.sort(items, new Comparator<ReviewItem>() {
			@Override
			public int compare(ReviewItem a, ReviewItem b) {
				// Ascending by weight: weights 3, 1, 2 come out as 1, 2, 3. Collections.sort is
				// stable, so equal weights keep page order and each page's append order.
				return a.getWeight()>b.getWeight() ? 1 : a.getWeight()<b.getWeight() ? -1 : 0;
			}
		});
		
		// The reference is replaced rather than the old list being mutated, and the adapter then
		// reads the new list.
		reviewItems = items;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The list has no header, so the click position indexes reviewItems directly.
    	callbacks.onEditScreenAfterReview(reviewItems.get(position).getPageKey());
    }
}
