/*
 * Turns two-finger pinches on a list into changes of a ListResizer's scale factor. onTouch feeds
 * each event to a ScaleGestureDetector and decides whether to consume it. The detector's callbacks
 * set the scaling flag and call onScale, which updates the factor, resizes grid columns and
 * refreshes the adapter. The new factor is saved two seconds after the last scale step.
 */
package com.velvatra.superexplorer2.common.gui.lists.resizer;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.util.SELog;

public class PinchInterceptor implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
	private boolean scaling;
	private ScaleGestureDetector scaleDetector;
	ListResizer resizer;
	/**
	 * Detector ratio of the last step that was applied, used to skip near-identical steps.
	 */
	private float lastScale;
	/**
	 * Factor at the start of the pinch, multiplied by each step's ratio.
	 */
	private float baseScale;
	private SolidListView listView;

	public PinchInterceptor(ListResizer resizer, SolidListView listView) {
		scaleDetector = new ScaleGestureDetector(listView.getContext(), this);
		this.resizer = resizer;
		this.listView = listView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consume = true;

		// The detector sees the event before the switch, so onScaleBegin may already have set
		// scaling for this event.
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A single-finger down leaves scaling false and returns false, so normal scrolling and
			// clicks proceed.
			consume = scaling = event.getPointerCount() > 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			((AbsListView) listView).requestDisallowInterceptTouchEvent(true);
			// Once a second finger lands, parent views stop intercepting and the list drops its
			// pending touch handling.
			listView.cancelInputEvents();
			// onTouch and onScale run into conflict at pointerDown, so just remember the value here
			baseScale = resizer.getScaleFactor();
			SELog.d("Pointer down: ", scaling);
			consume = scaling;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scaling) {
				// Ending a pinch consumes the up or cancel event, so the list's own touch handling
				// never receives it.
				scaling = false;
			} else {
				consume = false;
			}

			break;
		default:
			consume = scaling;
			break;
		}

		return consume;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (!scaling) {
			return false;
		}

		// The detector's factor is the span ratio between this event and the previous one, so the
		// ratios multiply into baseScale; for example, 1.0 × 1.1 × 1.05 gives 1.155.
		float scale = detector.getScaleFactor();

		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}

		// Steps whose ratio differs from the last applied one by 0.01 or less are dropped.
		if (adapter == null || resizer == null || Math.abs(scale - lastScale) <= 0.01f) {
			return false;
		}

		baseScale *= scale;
		resizer.setScaleFactor(baseScale);

		additionalGridAction();

		((BaseAdapter) adapter).notifyDataSetChanged();

		lastScale = scale;
		
		// Reposting cancels the earlier pending save, so rapid steps write the factor once, two
		// seconds after the last step.
		listView.removeCallbacks(saveRunnable);
		listView.postDelayed(saveRunnable, 2000);

		return true;
	}

	private void additionalGridAction() {
		if (listView instanceof GridView) {
			int columns = listView.getNumColumns();
			int columnWidth = resizer.getColumnWidth();

			// The count is the list width divided by the scaled column width; for example, 1080 px
			// divided by 300 px gives 3 columns.
			if ((listView.getWidth() / columnWidth) != columns) {
				columns = listView.getWidth() / columnWidth;
				((GridView) listView).setColumnWidth(columnWidth);
				resizer.setColumnCount(columns);
			}
		}
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// This handles when onScale wants to be triggered but onTouch doesn't.
		// This will happen when one finger is pressed and another goes down.
		scaling = true;
		SELog.d("Beginning scale: ", scaling);
		return scaling;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}
	
	private Runnable saveRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (resizer != null) {
				resizer.save();
			}
		}
	};
}
