/*
 * Builds each page's view as a ScrollView holding one GridLayout, wrapped in a GridLayoutManager
 * that subclasses fill with rows. The grid exists only between onCreateView and onDestroyView,
 * which is why subclasses check it for null before drawing.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.velvatra.superexplorer2.common.gui.GridLayoutManager;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * A page showing label/value rows in a scrolling grid.
 */
abstract class GridPropertiesFragment extends PropertiesFragment {

	protected GridLayoutManager grid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		// Stretches the grid to the viewport height when its rows are shorter than the screen.
		scroll.setFillViewport(true);
		GridLayout layout = new GridLayout(getActivity());
		int padding = ResUtils.convertDpToPx(16);
		// 16 dp on the sides and bottom, half of that on top.
		layout.setPadding(padding, padding / 2, padding, padding);
		scroll.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		grid = new GridLayoutManager(layout);
		return scroll;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that late results, such as a finished walk or a checksum, do not write into a
		// destroyed view.
		grid = null;
	}
}
