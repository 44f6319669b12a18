/*
 * Presents the executor's running and queued operations as one list, with two header rows,
 * expandable detail rows and drag-to-reorder. The items list holds the running header string, the
 * running Summary objects, the queue header string and then the queued Summary objects.
 * refreshOperationList rebuilds this list from the executor in the constructor, after a queue swap
 * and on executor events. During a drag, onDragStarted records the dragged summary, and
 * getNextIdAbove and getNextIdBelow decide which neighbours it may pass. swap reorders items
 * locally, and onDrop turns the final position into a moveToFront, swapInQueue or pushToQueue call
 * on the executor.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.DynamicListView;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.operations.EventListener;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class OperationAdapter extends DynamicListView.Adapter implements AdapterView.OnItemClickListener, DynamicListView.OnDragListener, EventListener {

    /**
     * Mixed list: header Strings sit at index 0 and at runningOperations.size() + 1, and Summary
     * objects fill every other slot; view types, ids and enabled state are all chosen by an
     * instanceof check on these entries.
     */
    private List<Object> items = new ArrayList<>();


    /**
     * Snapshots taken by refreshOperationList; their sizes serve as offsets when turning adapter
     * positions into queue indices in the drag code.
     */
    private List<Summary> runningOperations;
    private List<Summary> queuedOperations;

    private final OperationExecutor executor;
    private final LayoutInflater inflater;
    private final ListItemViewHolder viewHolder;
    private final View.OnClickListener clickListener;
    /**
     * Keyed by operation id cast to int; a missing key reads as false, so a row stays collapsed
     * until it is toggled or set in the constructor.
     */
    private final SparseBooleanArray expandedItems;
    private int dragStartPosition;
    /**
     * Set by onDragStarted and read by getNextIdAbove, getNextIdBelow and onDrop, so those calls
     * depend on a drag having started first.
     */
    private Summary draggedSummary;
    private final int pauseIconResource, resumeIconResource;

    public OperationAdapter(Context context, View.OnClickListener clickListener, OperationExecutor executor) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.executor = executor;
        viewHolder = new ListItemViewHolder(inflater, R.layout.list_item_operation);
        pauseIconResource = SEResources.getResourceId(context, R.attr.ic_action_pause);
        resumeIconResource = SEResources.getResourceId(context, R.attr.ic_action_resume);
        refreshOperationList();
        expandedItems = new SparseBooleanArray(items.size());
        // Index 1 holds the first running operation when one exists; otherwise it holds the queue
        // header string, which the instanceof check skips. Only a running operation can therefore
        // start expanded.
        if (items.size() > 1 && items.get(1) instanceof Summary)
            expandedItems.append((int) ((Summary) items.get(1)).operationId, true);
    }

    void refreshOperationList() {
        // Each header is inserted before its section, so positions 0 and runningOperations.size()
        // + 1 hold the two header strings.
        items.clear();
        runningOperations = executor.getRunningOperations();
        items.add(ResUtils.getString(R.string.running_operations));
        items.addAll(runningOperations);
        items.add(ResUtils.getString(R.string.operation_queue));
        queuedOperations = executor.getQueueSnapshot();
        items.addAll(queuedOperations);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public boolean hasOperations() {
        return getCount() > 2; // 2 elements will always be running and queue headers
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions past the end yield -1 instead of throwing.
        if (i >= items.size())
            return -1;

        Object item = getItem(i);
        // Headers have no operation id, so their String hashCode serves as the id; hasStableIds
        // reports these ids as stable across refreshes.
        return (item instanceof Summary) ? ((Summary) item).operationId : item.hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        View v;

        if (getItemViewType(i) == 1) {
            if (view == null) {
                v = inflater.inflate(R.layout.textview_header, parent, false);
            } else
                v = view;
            TextView header = ((TextView) v);
            header.setText(getItem(i).toString());
        } else {

            v = viewHolder.setConvertView(view, parent);

            ImageView icon = viewHolder.getImageView(R.id.icon);
            TextView label = viewHolder.getTextView(R.id.label);
            NumberProgressBar progressBar = (NumberProgressBar) viewHolder.getView(R.id.number_progress_bar);
            ViewGroup table = (ViewGroup) viewHolder.getView(R.id.table);
            ViewGroup buttonpanel = (ViewGroup) viewHolder.getView(R.id.buttonPanel);

            Summary op = (Summary) getItem(i);

            TextView pauseButton = viewHolder
                    .getTextView(R.id.pause_button);
            TextView cancelButton = viewHolder
                    .getTextView(R.id.cancel_button);

            // Both buttons carry the Summary as their tag, so the shared clickListener can tell
            // which operation was pressed.
            pauseButton.setTag(op);
            cancelButton.setTag(op);

            // States other than RUNNING and PAUSED leave the button text and icon as the recycled
            // view last had them.
            if (op.getState() == OperationState.RUNNING) {
                pauseButton.setText(R.string.pause);
                pauseButton.setCompoundDrawablesWithIntrinsicBounds(
                        pauseIconResource, 0, 0, 0);
            } else if (op.getState() == OperationState.PAUSED) {
                pauseButton.setText(R.string.resume);
                pauseButton.setCompoundDrawablesWithIntrinsicBounds(
                        resumeIconResource, 0, 0, 0);
            }

            icon.setImageResource(op.getIconResource(inflater.getContext()));
            // For queued operations the pause button is disabled and drawn at 0.5 alpha.
            boolean enabled = !op.queued;
            pauseButton.setEnabled(enabled);
            pauseButton.setAlpha(enabled ? 1 : 0.5f);

            pauseButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);

            label.setText(op.title);
            progressBar.setProgress(op.getProgress());

            // The detail table and button panel appear only for expanded rows, and fillTable runs
            // only then, so collapsed rows never call describe().
            if (expandedItems.get((int) op.operationId)) {
                table.setVisibility(View.VISIBLE);
                fillTable(op, table);
                buttonpanel.setVisibility(View.VISIBLE);
            } else {
                table.setVisibility(View.GONE);
                buttonpanel.setVisibility(View.GONE);
            }
        }

        return v;

    }

    /**
     * Maps describe() entries onto the table's existing child rows by index, where each row has a
     * key TextView at child 0 and a value TextView at child 1. Rows past the entry count, or whose
     * value is null, are hidden; with 3 entries and 5 rows, rows 3 and 4 are gone. No rows are
     * added, so entries beyond the child count are not shown.
     */
    private void fillTable(Summary op, ViewGroup table) {

        List<AbstractMap.SimpleEntry<String, String>> entries = op.describe();

        for (int i = 0; i < table.getChildCount(); ++i) {
            ViewGroup v = (ViewGroup) table.getChildAt(i);
            if (i >= entries.size())
                v.setVisibility(View.GONE);
            else {
                if (entries.get(i).getValue() != null) {
                    v.setVisibility(View.VISIBLE);
                    ((TextView) v.getChildAt(0)).setText(entries.get(i)
                            .getKey());
                    ((TextView) v.getChildAt(1)).setText(entries.get(i)
                            .getValue());
                } else
                    v.setVisibility(View.GONE);

            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // isEnabled limits clicks to Summary rows, so the cast holds; the click flips the stored
        // flag and redraws.
        Summary op = ((Summary) getItem(i));
        expandedItems.put((int) op.operationId,
                !expandedItems.get((int) op.operationId));
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Drops Summary rows the executor no longer lists, also removing them from
        // runningOperations. The loop walks backwards so that a removal does not shift indexes
        // still to be visited.
        List<Summary> ops = executor.getOperations();

        for (int i = items.size() - 1; i >= 0; --i) {
            Object item = items.get(i);
            if (item instanceof Summary && !ops.contains(item)) {
                items.remove(i);
                runningOperations.remove(item);
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void swap(int oldPosition, int newPosition) {
        // Exchanges two entries in the local list only; the executor is told about the new order
        // in onDrop.
        Object swap = items.get(oldPosition);
        items.set(oldPosition, items.get(newPosition));
        items.set(newPosition, swap);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Summary ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public long getNextIdAbove(int position) {
        if (position == 1)
            return -1;

        Object prev = getItem(position - 1);
        boolean prevSummary = prev instanceof Summary;
        if (draggedSummary.isQueued()) {
          SELog.d("Looking for nextIdBelow for queued item");
            if (prevSummary)
                return ((Summary) prev).isQueued() ? getItemId(position - 1) : -1;
            else {
                // check if the item above is header
                int count = runningCount(draggedSummary.notified);
                if (draggedSummary.notified && count == 0)
                return getItemId(position - 1);
                if (!draggedSummary.notified && count < 2 )
                return getItemId(position - 1);
                return -1;
            }
        } else {
            SELog.d("Looking for nextIdBelow for running item");

            if (prevSummary)
                return getItemId(position - 1);
            else
                return getItemId(position - 2);

        }
    }

    int runningCount(boolean notified) {
        // Counts running operations whose notified flag equals the argument; with two running and
        // one notified, both true and false give 1.
        int count = 0;
        for (Summary sum : runningOperations) {
            if (sum.notified == notified)
                ++count;
        }
        return count;
    }

    @Override
    public long getNextIdBelow(int position) {
        // Nothing lies below the last row, so it returns -1. A queued item may move past any lower
        // row. A running item may pass a running neighbour. At the queue header it reports the
        // header's id when more than one operation is running, otherwise the first queued row two
        // positions down, or -1 when the queue is empty.
        if (position < items.size() - 1) {
            if (draggedSummary.isQueued())
            return getItemId(position + 1);
            else {
                if (getItem(position + 1) instanceof Summary)
                return getItemId(position + 1);
                else {
                    if (runningOperations.size() > 1)
                    return getItemId(position + 1);
                    else if (queuedOperations.size() > 0)
                        return getItemId(position + 2);
                }
            }
        }
        return -1;
    }


    @Override
    public void onDragStarted(int position) {

        // Remembered so onDrop can compute the old queue index; the cast expects only Summary rows
        // to be dragged.
        draggedSummary = (Summary) items.get(position);
        dragStartPosition = position;
    }


    @Override
    public void onDrop(int newPosition) {
        // A finished operation is not rescheduled, and the local reorder made by swap remains
        // until the next refresh.
        if (draggedSummary.isFinished())
            return;

        // With r running operations the queue header sits at r + 1, so any position up to it
        // counts as the running area. A queued item dropped there is moved to the front of the
        // queue; a running item dropped there changes nothing.
        if (newPosition <= runningOperations.size() + 1) { // inserted on queue or running header
            if (draggedSummary.isQueued())
                executor.moveToFront(draggedSummary.operationId);
        } else {
            // Converts a position to a queue index: with 2 running operations, position 4 is the
            // first queued row, giving 4 - 2 - 2 = 0.
            int newIndex = newPosition - runningOperations.size() - 2;

            if (draggedSummary.isQueued()) {
                int oldIndex = dragStartPosition
                        - runningOperations.size() - 2;
                // The swap is made in the executor, and the local list is then rebuilt from it so
                // both orders agree.
                executor.swapInQueue(oldIndex, newIndex);
                refreshOperationList();
            } else {
                // inserted at first element or an element instead of queue
                // header
                if (newIndex > 0)
                    newIndex += 1;
                // Index 0 is passed as is and any later index grows by one first; for example, a
                // drop at position 5 with 2 running gives 1, which is pushed as 2.
                executor.pushToQueue(draggedSummary.operationId, newIndex);
            }
        }
    }

    @Override
    public void onExecutionStarted(Summary summary) {
        // Both executor events rebuild the sections before redrawing, so an operation that starts
        // or finishes moves to its new section.
        refreshOperationList();
        notifyDataSetChanged();
    }


    @Override
    public void onFinishedAll() {
        refreshOperationList();
        notifyDataSetChanged();

    }

}
