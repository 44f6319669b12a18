/*
 * Lists the operations run by the OperationExecutor service and lets the user pause, resume or
 * cancel them one by one or all at once. onCreate binds to the executor asynchronously, and only
 * when the binder callback delivers the service does setAdapter build the adapter and register it
 * as the executor's event listener. If operations exist, setAdapter also starts a 500 ms refresh
 * loop that redraws the rows until none remain. The executor field stays null until binding, so
 * the menu handler passes non-home items straight to the base class before then, and onDestroy
 * cancels the loop and clears the listener.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.lists.DynamicListView;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationExecutor.ServiceBinder;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.ViewUtils;

public class OperationsActivity extends BaseActivity {

    DynamicListView listView;
    OperationAdapter adapter;

    OperationExecutor executor;
    /**
     * Chooses which of the pause-all and resume-all menu items is visible; it changes only through
     * those two menu actions, not through per-row pause or resume clicks.
     */
    private boolean allPaused;


    /**
     * Redraws every row on each run; once the adapter reports no operations it hides the list,
     * fades in the placeholder and removes itself from mHandler so the loop ends.
     */
    private ScheduledRunnable refreshRunnable = new ScheduledRunnable(500) {
        @Override
        protected void runBitchRun() {
            adapter.notifyDataSetChanged();

            if (!adapter.hasOperations()) {
                listView.setVisibility(View.GONE);
                ViewUtils.fadeIn(findViewById(R.id.place_fill));

                // no operations left, stop refreshing
                mHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operations);

        listView = (DynamicListView) findViewById(R.id.list);
        // The service is stored before setAdapter runs because setAdapter and the row click
        // listener both call methods on the executor field.
        OperationExecutor.bind(new ServiceBinder() {
            @Override
            public void onBind(OperationExecutor service) {
                executor = service;

                // ADAPTER SetUp
                setAdapter(service);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshRunnable.cancel();

        //release hard executor reference of listener
        if (executor != null)
            executor.setEventListener(null);
    }

    /**
     * The click listener reads the Summary from the clicked view's tag; the cancel button goes
     * through a confirmation dialog, and any other button toggles pause or resume based on the
     * summary's current paused flag.
     */
    void setAdapter(OperationExecutor service) {
        adapter = new OperationAdapter(this, new View.OnClickListener() {
            // CLICK listener for actions like pause/resume/cancel
            @Override public void onClick(View v) {
                Summary s = (Summary) v.getTag();
                if (v.getId() == R.id.cancel_button)
                    cancelOperation(s);
                else {
                    if (s.isPaused())
                        executor.resume(s.operationId);
                    else executor.pause(s.operationId);
                }
            }
        }, service);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnDragListener(adapter);

        // Lets the executor push operation events to the adapter; the reference is released in
        // onDestroy so the service does not keep this screen alive.
        executor.setEventListener(adapter);
        // With no operations the layout is left as inflated, placeholder showing, and the refresh
        // loop is never started.
        if (adapter.hasOperations()) {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.place_fill).setVisibility(View.GONE);
            refreshRunnable.run();
        }
    }

    /**
     * The operation is stopped only when button1 is chosen; the dialog is dismissed whichever
     * button was pressed.
     */
    void cancelOperation(final Summary summary) {
        Dialogs.DialogDismissListener listener = new Dialogs.DialogDismissListener() {
            @Override public void dialogDismiss(SEDialog dialog, int selection, String value) {
                if (selection == R.id.button1) {
                    executor.stop(summary.operationId);
                }
                dialog.dismiss();
            }
        };
        Dialogs.showConfirmDialog(this, R.string.confirm_terminate_operation, R.string.terminate, listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.operation_manager, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible, picked by allPaused.
        menu.findItem(R.id.action_pause_all).setVisible(!allPaused);
        menu.findItem(R.id.action_resume_all).setVisible(allPaused);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Before binding the executor is null, so every item except home goes to the base class to
        // avoid calling methods on null.
        if (executor == null && item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home returns true here without reaching the base class.
                NavUtils.navigateUpFromSameTask(this);
                return ret;
            case R.id.action_cancel_all:
                Dialogs.DialogDismissListener listener = new Dialogs.DialogDismissListener() {
                    @Override
                    public void dialogDismiss(SEDialog dialog, int selection, String value) {
                        if (selection == R.id.button1) {
                            executor.stopAll();
                        }
                        dialog.dismiss();
                    }
                };
                Dialogs.showConfirmDialog(this, R.string.confirm_terminate_all_operations, R.string.terminate, listener);
                break;
            case R.id.action_pause_all:
                executor.pauseAll();
                allPaused = true;
                // Triggers onPrepareOptionsMenu so the pause-all item is swapped for resume-all.
                ActivityCompat.invalidateOptionsMenu(this);
                break;
            case R.id.action_resume_all:
                executor.resumeAll();
                allPaused = false;
                ActivityCompat.invalidateOptionsMenu(this);
                break;
            default:
                break;
        }
        // all items except home are passed on to the base class
        ret = super.onOptionsItemSelected(item);
        return ret;
    }
}
