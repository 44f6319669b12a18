package com.velvatra.superexplorer2.panel;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.HorizontalPager;
import com.velvatra.superexplorer2.common.gui.drag.DragDispatcher;
import com.velvatra.superexplorer2.common.gui.drag.DragShadowBuilder;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

/**
 * Drag and drop of a panel's checked items, between panels and pages. The drag itself runs
 * through the pager's DragDispatcher, which turns the touch stream into drag events for the
 * pager's views; the panel travels as the event's local state. Each panel's list listens for
 * those events: it turns the pager to the other page near an edge, resolves the folder under the
 * drop point and reports the drop. Runs on the UI thread.
 */
public class DragController
{
	public interface Listener
	{
		/** The drop target can't take the files (e.g. a read-only folder). */
		void onTargetingError(SEException error);

		/** Builds the shadow for the dragged view. */
		DragShadowBuilder onDragStart(View view);

		/** The drag this panel started has ended. */
		void onDragEnd();

		/** Something was dropped on this panel. */
		void onItemDrop(DropData dropData);
	}

	public static class DropData
	{
		/** The panel the drag came from, null when it came from another app. */
		public Panel sourcePanel;
		public DragEvent event;
		private SEFile target;
		private boolean performed;

		DropData(Panel sourcePanel, DragEvent event, SEFile target, boolean performed)
		{
			this.sourcePanel = sourcePanel;
			this.event = event;
			this.target = target;
			this.performed = performed;
		}

		public boolean actionPerformed()
		{
			return performed;
		}

		/** The folder under the drop point, or null. */
		public SEFile getTarget()
		{
			return target;
		}
	}

	private final HorizontalPager pager;
	private final Panel panel;
	private final DragDispatcher dispatcher;
	private final Listener listener;
	private final int touchSlop;
	private final int edgeSize;

	private AbsListView listView;
	private View armedView;
	private float downX, downY;
	private boolean dragging;

	public DragController(HorizontalPager pager, Panel panel, DragDispatcher dispatcher, Listener listener)
	{
		this.pager = pager;
		this.panel = panel;
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.touchSlop = ViewConfiguration.get(pager.getContext()).getScaledTouchSlop();
		this.edgeSize = ResUtils.convertDpToPx(40);
	}

	/**
	 * Called for every new list of the panel: the list takes the drag events and the touch
	 * stream that arms a drag.
	 */
	public void setListView(AbsListView listView)
	{
		if (this.listView != null)
		{
			this.listView.setOnDragListener(null);
			if (this.listView instanceof SolidListView) {
				((SolidListView) this.listView).removeOnTouchListener(touchListener);
			}
		}

		this.listView = listView;
		listView.setOnDragListener(dragListener);
		if (listView instanceof SolidListView) {
			((SolidListView) listView).setOnTouchListener(touchListener);
		} else {
			listView.setOnTouchListener(touchListener);
		}
	}

	/**
	 * Long press: the drag starts once the finger moves further than the touch slop, and is
	 * dropped when the finger lifts first.
	 */
	public void listenForDrag(View view)
	{
		armedView = view;
		downX = Float.NaN;
	}

	/** Starts the drag of the checked items at once, with the view as the first shadow layer. */
	public void startDrag(View view)
	{
		armedView = null;
		if (dragging) {
			return;
		}

		DragShadowBuilder shadowBuilder = listener.onDragStart(view);
		if (shadowBuilder == null) {
			return;
		}

		dragging = true;
		ClipData clipData = ClipData.newPlainText("files", String.valueOf(panel.getIndex()));
		dispatcher.startDrag(shadowBuilder, clipData, panel);
	}

	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (armedView == null) {
				return false;
			}

			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_MOVE:
					// the first move after the long press is the reference point
					if (Float.isNaN(downX))
					{
						downX = event.getX();
						downY = event.getY();
					}
					else if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
					{
						startDrag(armedView);
						return true;
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					armedView = null;
					break;
			}
			return false;
		}
	};

	private final View.OnDragListener dragListener = new View.OnDragListener()
	{
		@Override
		public boolean onDrag(View v, DragEvent event)
		{
			switch (event.getAction())
			{
				case DragEvent.ACTION_DRAG_STARTED:
					// every panel takes part in every drag
					return true;

				case DragEvent.ACTION_DRAG_LOCATION:
					turnPageNearEdge(v, event.getX());
					return true;

				case DragEvent.ACTION_DROP:
					onDrop(event);
					return true;

				case DragEvent.ACTION_DRAG_ENDED:
					// only the panel that started the drag ends it
					if (event.getLocalState() == panel && dragging)
					{
						dragging = false;
						if (!dispatcher.isDropped()) {
							dispatcher.dropShadow(true, null);
						}
						listener.onDragEnd();
					}
					return true;

				default:
					return true;
			}
		}
	};

	/** Switches to the other page while the drag hovers near the pager's edge. */
	private void turnPageNearEdge(View list, float x)
	{
		if (pager.isInDualMode() || pager.isChangingPage()) {
			return;
		}

		int current = pager.getCurrentScreen();
		if (x > list.getWidth() - edgeSize && current == 0) {
			pager.snapToScreen(1);
		} else if (x < edgeSize && current == 1) {
			pager.snapToScreen(0);
		}
	}

	private void onDrop(DragEvent event)
	{
		Object localState = event.getLocalState();
		Panel sourcePanel = localState instanceof Panel ? (Panel) localState : null;

		// the folder under the drop point, if there is one
		SEFile target = null;
		View targetView = null;
		int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
		if (position != AbsListView.INVALID_POSITION)
		{
			Object item = listView.getItemAtPosition(position);
			if (item instanceof SEFile && ((SEFile) item).isDirectory())
			{
				target = (SEFile) item;
				targetView = listView.getChildAt(position - listView.getFirstVisiblePosition());
			}
		}

		boolean performed = true;
		if (sourcePanel == panel)
		{
			// Within one panel only a folder that is not part of the drag is a target.
			if (target == null || (panel.getSelectedItems() != null && panel.getSelectedItems().items.contains(target))) {
				performed = false;
			}
		}

		if (performed)
		{
			// the files go into the target folder, or else into the current directory
			FileSystem fileSystem = panel.getExplorer().getFileSystem();
			SEFile destination = target;
			if (destination == null && panel.getCurrentDirectory() != null) {
				destination = panel.getCurrentDirectory().directory;
			}
			if (destination != null && fileSystem.isReadOnly(destination))
			{
				performed = false;
				listener.onTargetingError(new SEException(R.string.read_only_filesystem));
			}
		}

		// the shadow belongs to a drag started in this app
		if (sourcePanel != null)
		{
			if (performed && targetView != null) {
				dispatcher.dropShadowOnto(targetView, null);
			} else {
				dispatcher.dropShadow(true, null);
			}
		}

		SELog.d("Drop on panel ", panel.getIndex(), ", performed: ", performed);
		listener.onItemDrop(new DropData(sourcePanel, event, target, performed));
	}
}
