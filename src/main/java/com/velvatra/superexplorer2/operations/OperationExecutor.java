/*
 * Runs OperationThread jobs inside a bound Android service, allowing one local operation and up to
 * maxRemoteOperations (two) remote ones at a time and holding the rest in a single queue. Callers
 * get the instance through bind, submit work with runOperation and steer it by id with stop,
 * pause, resume, moveToFront and pushToQueue, and broadcast actions reach the same methods. Each
 * thread reports through internalListener, which forwards events to foreground listeners on the
 * handler's thread or, for dismissed summaries, turns them into notifications. When an operation
 * finishes, the next queued one of the matching kind starts, and once nothing is left the wake
 * lock is released and the service leaves the foreground. The three operation fields are guarded
 * by lock, and progressListeners has its own monitor, taken after lock when both are held.
 */
package com.velvatra.superexplorer2.operations;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OperationExecutor extends Service {

    public interface ConflictResolver {
        public void resolve(OperationThread.ConflictMode decision, boolean untilAll);
    }

    /**
     * Receives the service from bind, either at once when sInstance is already set or later from
     * onServiceConnected.
     */
    public interface ServiceBinder {
        public void onBind(OperationExecutor executor);
    }

    /**
     * bind casts the received IBinder straight to this class, so the connection has to stay within
     * one process.
     */
    public static class OperationBinder extends Binder {

        final OperationExecutor executor;

        public OperationBinder(OperationExecutor executor) {
            this.executor = executor;
        }

        public OperationExecutor getService() {
            return executor;
        }
    }

    /**
     * Guards localOperation, remoteOperations and queuedOperations; Java monitors are reentrant,
     * so methods holding it can still call hasJobs, find or pushToQueue.
     */
    final Object lock = new Object();
    /**
     * Running remote operations in start order; its size is compared with maxRemoteOperations to
     * choose between running and queuing.
     */
    final List<OperationThread> remoteOperations = new ArrayList<OperationThread>();
    /**
     * Holds waiting operations of both kinds; poll takes the first of the wanted kind, so each
     * kind runs in queue order unless reordered by swapInQueue, pushToQueue or moveToFront.
     */
    private final LinkedList<OperationThread> queuedOperations = new LinkedList<OperationThread>();
    /**
     * The single local slot; it keeps pointing at a finished operation until replaced, so callers
     * test isFinished as well as null.
     */
    private OperationThread localOperation;

    final List<ForegroundOperationListener> progressListeners = new ArrayList<ForegroundOperationListener>();
    private EventListener eventListener;
    private ServiceNotificationHelper notificationHelper;
    private IBinder binder;
    Handler handler;

    /**
     * Upper bound on concurrent remote operations, also passed to the notification helper.
     */
    private int maxRemoteOperations = 2;

    /**
     * Set on the first service connection and then returned directly by bind.
     */
    static OperationExecutor sInstance;

    /**
     * The first call binds with BIND_AUTO_CREATE through the application context, and the callback
     * arrives later on connection; if bindService returns false the callback never runs and the
     * failure is only logged and toasted.
     */
    public static void bind(final ServiceBinder serviceBinder) {
        if (null != sInstance) {
            if (null != serviceBinder) {
                serviceBinder.onBind(sInstance);
            }
            return;
        }

        Context context = SEApp.get();

        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sInstance = ((OperationBinder) service).getService();
                if (null != serviceBinder) {
                    serviceBinder.onBind(sInstance);
                }
            }
        };

        if (!context.bindService(
                new Intent(context, OperationExecutor.class),
                conn, Context.BIND_AUTO_CREATE)) {
            SELog.e("Can't bind the Operation Service!!!");
            SEApp.toast("Can't bind the Operation Service!!!");
        }
    }

    @Override
    public void onCreate() {
        binder = new OperationBinder(this);
        // Created on the thread running onCreate, which for a service is the main thread, so every
        // posted listener call and startActivity runs there.
        handler = new Handler();
        notificationHelper = new ServiceNotificationHelper(this, maxRemoteOperations);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velvatra.superexplorer2.ACTION_CANCEL_OPERATION");
        intentFilter.addAction("com.velvatra.superexplorer2.ACTION_PAUSE_OPERATION");
        intentFilter.addAction("com.velvatra.superexplorer2.ACTION_RESUME_OPERATION");
        // From Android 13 the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A listener already registered is ignored, so repeated calls do not cause duplicate
     * callbacks.
     */
    public void addProgressListener(ForegroundOperationListener listener) {
        synchronized (progressListeners) {
            if (!progressListeners.contains(listener)) {
                progressListeners.add(listener);
            }
        }
    }

    public void removeProgressListener(ForegroundOperationListener listener) {
        synchronized (progressListeners) {
            progressListeners.remove(listener);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * A finished local operation does not count, since localOperation is not cleared when it ends.
     */
    public boolean hasJobs() {
        synchronized (lock) {
            return !queuedOperations.isEmpty() || !remoteOperations.isEmpty() ||
                    (localOperation != null && !localOperation.isFinished());
        }
    }

    /**
     * Called with new work by clients and with the next queued operation, or null, when one
     * finishes. Example: with two remote operations running, a third remote one is queued with a
     * toast, while a local one starts at once if the local slot is empty or finished.
     */
    public void runOperation(OperationThread operation) {
        synchronized (lock) {
            if (operation != null) {
                if (operation.isLocal()) {
                    if (localOperation != null && !localOperation.isFinished()) {
                        SEApp.toast(R.string.operation_added_to_queue);
                        queue(operation);
                    } else {
                        SELog.d("Running local operation");
                        execute(operation);
                    }
                } else {
                    if (remoteOperations.size() < maxRemoteOperations) {
                        SELog.d("Running remote operation");
                        execute(operation);
                    } else {
                        SEApp.toast(R.string.operation_added_to_queue);
                        queue(operation);
                    }
                }
                // The emptiness check comes after the operation has been started or queued, and
                // progressListeners is nested inside lock as elsewhere.
                synchronized (progressListeners) {
                    // No progress listener is registered
                    if (progressListeners.isEmpty()) {
                        operation.pushToBackground();
                    }
                }
            } else if (!hasJobs()) {
                SELog.d("Operation queue is empty");
                SEApp.releaseLock();
                stopForeground(true);
                dispatchExecutionFinish();
            }
        }
    }

    /**
     * find and the removal take lock separately; localOperation is left in place, and the progress
     * notification for the id is removed even when no operation matches.
     */
    public void stop(long operationId) {
        OperationThread op = find(operationId);
        if (op != null) {
            synchronized (lock) {
                op.stopOpeartion();
                queuedOperations.remove(op);
                remoteOperations.remove(op);
            }
        }
        notificationHelper.removeProgressNotification(operationId);
    }

    /**
     * The queue is cleared before the local and remote operations are stopped, so any finish
     * callback they trigger polls an empty queue instead of starting queued work.
     */
    public void stopAll() {
        synchronized (lock) {
            for (OperationThread op : queuedOperations) {
                op.stopOpeartion();
            }
            queuedOperations.clear();
            if (localOperation != null) {
                localOperation.stopOpeartion();
                localOperation = null;
            }
            for (int i = remoteOperations.size() - 1; i >= 0; i--) {
                OperationThread op = remoteOperations.get(i);
                op.stopOpeartion();
            }
            remoteOperations.clear();
        }
    }

    /**
     * Any found operation is paused, queued ones included; for a background one the progress
     * notification is redrawn from its summary.
     */
    public void pause(long id) {
        OperationThread op = find(id);
        if (op != null) {
            op.pauseOperation();
            if (op.isInBackground()) {
                notificationHelper.putProgressNotification(op.mSummary);
            }
        }
    }

    /**
     * Only running operations are touched, and the isPaused checks skip ones already in the target
     * state; resumeAll works the same way.
     */
    public void pauseAll() {
        synchronized (lock) {
            if (localOperation != null && !localOperation.isPaused()) {
                localOperation.pauseOperation();
            }
            for (OperationThread thread : remoteOperations) {
                if (!thread.isPaused()) {
                    thread.pauseOperation();
                }
            }
        }
    }

    public void resume(long id) {
        OperationThread op = find(id);
        if (op != null) {
            op.resumeOperation();
        }
    }

    public void resumeAll() {
        synchronized (lock) {
            if (localOperation != null && localOperation.isPaused()) {
                localOperation.resumeOperation();
            }
            for (OperationThread thread : remoteOperations) {
                if (thread.isPaused()) {
                    thread.resumeOperation();
                }
            }
        }
    }

    /**
     * Matches by operation id, not by object identity.
     */
    boolean isInQueue(Summary summary) {
        synchronized (lock) {
            for (OperationThread thread : queuedOperations) {
                if (thread.getId() == summary.operationId) return true;
            }
        }
        return false;
    }

    /**
     * An unknown id makes find return null, and the call then does nothing.
     */
    public void pushToQueue(long id, int index) {
        pushToQueue(find(id), null, index);
    }

    /**
     * Skipped for null, already queued or BLOCKED operations; an index beyond the queue size makes
     * LinkedList.add throw IndexOutOfBoundsException.
     */
    private void pushToQueue(OperationThread operation, OperationThread anchor, int index) {
        synchronized (lock) {
            if (operation != null &&
                    !queuedOperations.contains(operation) &&
                    operation.getOperationState() != OperationState.BLOCKED) {

                // Example: pushing back a local operation with queue [remote R1, local L1] picks
                // L1; with [remote R1] it picks R1, and with an empty queue the anchor stays null
                // and nothing else starts.
                if (anchor == null) {
                    // Stops at the first queued operation of the same kind, else keeps the last one
                    for (OperationThread thread : queuedOperations) {
                        anchor = thread;
                        if (thread.isLocal() == operation.isLocal()) {
                            break;
                        }
                    }
                }
                if (index >= 0) {
                    queuedOperations.add(index, operation);
                } else {
                    queuedOperations.offer(operation);
                }
                operation.onPushToQueue();
                // The anchor is started through moveToFront with the pushed operation as its
                // anchor; since that one is now queued, the nested pushToQueue returns unchanged,
                // and a remote pushed operation is then dropped from remoteOperations.
                if (anchor != null) {
                    moveToFront(anchor, operation);
                }
            }
        }
    }

    /**
     * Starts a queued operation at once; running or unknown ids are ignored.
     */
    public void moveToFront(long id) {
        moveToFront(find(id), null);
    }

    private void moveToFront(OperationThread operation, OperationThread anchor) {
        synchronized (lock) {
            if (operation != null && operation != localOperation && !remoteOperations.contains(operation)) {
                queuedOperations.remove(operation);
                // A local operation displaces whatever sits in the local slot, finished or not; a
                // remote one displaces remoteOperations.get(0) only when every remote slot is
                // taken.
                if (anchor == null) {
                    if (operation.isLocal()) {
                        anchor = localOperation;
                    } else if (remoteOperations.size() == maxRemoteOperations) {
                        anchor = remoteOperations.get(0);
                    }
                }
                // The displaced anchor goes to the head of the queue through pushToQueue, which
                // re-enters this method with the two operations swapped.
                if (anchor != null) {
                    pushToQueue(anchor, operation, 0);
                }
                // Frees the remote slot the anchor held; a local anchor is instead overwritten
                // when execute assigns localOperation.
                if (!operation.isLocal()) {
                    remoteOperations.remove(anchor);
                }
                execute(operation);
            }
        }
    }

    /**
     * Only running operations are affected; queued ones keep their state.
     */
    public void pushToBackground() {
        synchronized (lock) {
            if (localOperation != null && !localOperation.isInBackground()) {
                localOperation.pushToBackground();
            }
            for (OperationThread operation : remoteOperations) {
                operation.pushToBackground();
            }
        }
    }

    /**
     * Only the upper bound is checked; a negative index makes LinkedList throw. Example: from 0,
     * to 2 on a queue of three swaps first and last, while from 0, to 3 does nothing.
     */
    public void swapInQueue(int from, int to) {
        synchronized (lock) {
            int m = Math.max(from, to);
            if (m < queuedOperations.size()) {
                OperationThread swap = queuedOperations.set(to, queuedOperations.get(from));
                queuedOperations.set(from, swap);
            }
        }
    }

    /**
     * The local operation wins when present and not in the background, even if finished; otherwise
     * the first remote one not in the background is returned, else null.
     */
    public Summary getForegroundOperation() {
        synchronized (lock) {
            if (localOperation == null || localOperation.isInBackground()) {
                for (OperationThread thread : remoteOperations) {
                    if (!thread.isInBackground()) {
                        return thread.getSummary();
                    }
                }
                return null;
            }
            return localOperation.getSummary();
        }
    }

    /**
     * Local operation first, then remotes in start order; queued ones are excluded.
     */
    public List<Summary> getRunningOperations() {
        List<Summary> operations = new ArrayList<Summary>();
        synchronized (lock) {
            if (localOperation != null && !localOperation.isFinished()) {
                operations.add(localOperation.getSummary());
            }
            for (OperationThread thread : remoteOperations) {
                operations.add(thread.getSummary());
            }
        }
        return operations;
    }

    /**
     * hasJobs and the copy take lock separately; the order is local, remote, then queued.
     */
    public List<Summary> getOperations() {
        List<Summary> operations = new ArrayList<Summary>();
        if (hasJobs()) {
            synchronized (lock) {
                if (localOperation != null && !localOperation.isFinished()) {
                    operations.add(localOperation.getSummary());
                }
                for (OperationThread operation : remoteOperations) {
                    operations.add(operation.getSummary());
                }
                for (OperationThread operation : queuedOperations) {
                    operations.add(operation.getSummary());
                }
            }
        }
        return operations;
    }

    public List<Summary> getQueueSnapshot() {
        List<Summary> operations = new ArrayList<Summary>();
        synchronized (lock) {
            for (OperationThread operation : queuedOperations) {
                operations.add(operation.getSummary());
            }
        }
        return operations;
    }

    /**
     * Searches the local slot, then running remotes, then the queue, returning the first match;
     * the local slot matches even after its operation has finished.
     */
    public OperationThread find(long id) {
        synchronized (lock) {
            if (localOperation != null && localOperation.getId() == id) {
                return localOperation;
            }
            for (OperationThread t : remoteOperations) {
                if (t.getId() == id) {
                    return t;
                }
            }
            for (OperationThread t : queuedOperations) {
                if (t.getId() == id) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Removes and returns the earliest queued operation whose isLocal equals local, skipping the
     * other kind, or null when none.
     */
    final OperationThread poll(boolean local) {
        synchronized (lock) {
            OperationThread operation = null;
            for (OperationThread thread : queuedOperations) {
                if (thread.isLocal() == local) {
                    operation = thread;
                    break;
                }
            }
            if (operation != null) {
                queuedOperations.remove(operation);
            }
            return operation;
        }
    }

    /**
     * The wake lock is taken before registration and released only by runOperation once no jobs
     * remain.
     */
    private void execute(OperationThread operation) {
        SEApp.acquireWakeLock();
        synchronized (lock) {
            if (operation.isLocal()) {
                localOperation = operation;
            } else {
                remoteOperations.add(operation);
            }
        }
        operation.mSummary.queued = false;

        // A non-NEW operation has been started before, for example ahead of being pushed back to
        // the queue, so it is resumed rather than started again; a NEW one gets internalListener
        // before start so no early event is missed.
        if (operation.mSummary.state != OperationState.NEW) {
            operation.resumeOperation();
        } else {
            operation.setProgressListener(internalListener);
            operation.start();
        }
        dispatchOnExecutionStart(operation.mSummary);
    }

    /**
     * The listener is attached before queuing, and onPushToQueue runs outside lock.
     */
    private void queue(OperationThread operation) {
        operation.setProgressListener(internalListener);
        synchronized (lock) {
            queuedOperations.offer(operation);
        }
        operation.onPushToQueue();
    }

    /**
     * Called from the operation threads; anything touching listeners or activities is posted to
     * handler.
     */
    private InternalOperationListener internalListener = new InternalOperationListener() {

        @Override
        public void onStateChanged(final OperationState state, final Summary summary) {
            // A finished operation that is still queued frees no slot. Otherwise it leaves
            // remoteOperations, which does nothing for the local one, and the next queued
            // operation whose isLocal equals summary.notified runs; a null poll lets runOperation
            // shut down when nothing is left.
            if (summary.isFinished()) {
                if (!isInQueue(summary)) {
                    synchronized (lock) {
                        remoteOperations.remove(find(summary.operationId));
                    }
                    runOperation(poll(summary.notified));
                }
            }
            // Dismissed summaries become notifications: progress for PREPARING and RUNNING, a
            // finish notice for FAILED and COMPLETED, nothing for other states. Otherwise each
            // listener runs later on the handler's thread, outside the progressListeners lock.
            if (summary.dismissed) {
                switch (summary.state) {
                    case PREPARING:
                    case RUNNING:
                        notificationHelper.putProgressNotification(summary);
                        break;
                    case FAILED:
                    case COMPLETED:
                        notificationHelper.putFinishNotification(summary);
                        break;
                }
            } else {
                synchronized (progressListeners) {
                    for (final ForegroundOperationListener listener : progressListeners) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onStateChanged(state, summary);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void operationProgress(final Summary summary) {
            // Same routing as state changes, but every progress update of a dismissed summary
            // refreshes its notification.
            if (summary.dismissed) {
                notificationHelper.putProgressNotification(summary);
            } else {
                synchronized (progressListeners) {
                    for (final ForegroundOperationListener listener : progressListeners) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.operationProgress(summary);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void requestUserAction(final Summary summary, final NotificationCreator creator) {
            // The pattern waits 0 ms, vibrates 30 ms, pauses 200 ms and vibrates 30 ms again; -1
            // means it does not repeat.
            if (summary.dismissed) {
                notificationHelper.putCustomNotification(summary, creator.create(OperationExecutor.this));
                vibrator.vibrate(new long[]{0, 30, 200, 30}, -1);
            } else {
                // Not dismissed: the activity from creator is started on the handler's thread
                // instead of posting a notification.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(creator.getIntent());
                    }
                });
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY tells the system not to recreate the service by itself after its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationHelper.destroy();
        unregisterReceiver(actionReceiver);
    }

    private Vibrator vibrator;

    /**
     * eventListener is read when the runnable runs, not when it is posted, so a listener set or
     * cleared in between decides who is told.
     */
    void dispatchOnExecutionStart(final Summary summary) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onExecutionStarted(summary);
                }
            }
        });
    }

    void dispatchExecutionFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onFinishedAll();
                }
            }
        });
    }

    /**
     * The id comes from extra_id, defaulting to 0 when absent; a cancel for an id that matches
     * nothing still removes that id's notification.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvatra.superexplorer2.ACTION_CANCEL_OPERATION".equals(action)) {
                stop(intent.getLongExtra("extra_id", 0l));
            } else if ("com.velvatra.superexplorer2.ACTION_PAUSE_OPERATION".equals(action)) {
                pause(intent.getLongExtra("extra_id", 0l));
            } else if ("com.velvatra.superexplorer2.ACTION_RESUME_OPERATION".equals(action)) {
                resume(intent.getLongExtra("extra_id", 0l));
            }
        }
    };
}
