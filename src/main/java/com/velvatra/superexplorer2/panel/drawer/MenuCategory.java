/*
 * Adds a per-row overflow button to a category's list rows. getView shows or hides the button and
 * tags it with the row position. A click opens a popup menu built by createOverflowMenu, and any
 * chosen item is passed with that position to the registered listener. Subclasses decide per row
 * through canShowMenu and must implement remove.
 */
package com.velvatra.superexplorer2.panel.drawer;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;

public abstract class MenuCategory<T> extends Category<T> {
	OnMenuItemSelectedListener mOverflowListener;
	protected boolean mShowMenu;

	public interface OnMenuItemSelectedListener {
		public void onItemSelected(MenuItem item, int position);
	}

	public void setOverflowListener(OnMenuItemSelectedListener listener) {
		mOverflowListener = listener;
	}

	public void enableOverflowMenu(boolean enable) {
		mShowMenu = enable;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View overflowButton = view.findViewById(R.id.action_overflow);

		if (overflowButton != null) {
			if (canShowMenu(position)) {
				// One click listener serves every row, so the tag is how it knows the row;
				// recycled views get their tag refreshed here.
				overflowButton.setTag(position);
				overflowButton.setOnClickListener(mOverflowClickListener);
				if (overflowButton.getVisibility() != View.VISIBLE) {
					overflowButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (overflowButton.getVisibility() == View.VISIBLE) {
					overflowButton.setVisibility(View.GONE);
				}
			}
		}

		return view;
	}
	
	/**
	 * Defaults to the single flag set by enableOverflowMenu, the same for every row; override to
	 * decide per position.
	 */
	protected boolean canShowMenu(int position) {
		return mShowMenu;
	}

	protected void createOverflowMenu(SEPopupMenu menu) {
		menu.inflate(R.menu.bookmark_manager);
	}

	private View.OnClickListener mOverflowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			SEPopupMenu menu = new SEPopupMenu(getContext(), view, false);
			
			createOverflowMenu(menu);

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (mOverflowListener != null) {
						mOverflowListener.onItemSelected(item, (Integer) view.getTag());
					}
					// Returning false reports the click as not consumed, even after the listener
					// has run.
					return false;
				}
			});
			menu.show();
		}
	};
	public abstract void remove(int position);
}
