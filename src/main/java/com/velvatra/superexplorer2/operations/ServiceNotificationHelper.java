/*
 * Shows progress notifications for a foreground service's running operations in a fixed number of
 * slots, posting each slot under id slot + 100. findSlotForOperation ties an operation id to a
 * slot. putProgressNotification builds or reuses that slot's builder and posts it.
 * removeProgressNotification frees the slot and re-posts the remaining builders through
 * startForeground. putFinishNotification drops the progress entry and posts a result: every
 * completion shares id -1 and shows a running count, which the dismiss broadcast resets. The
 * constructor registers that receiver, so destroy must be called to unregister it.
 */
package com.velvatra.superexplorer2.operations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.operations.ui.OperationsActivity;
import com.velvatra.superexplorer2.util.Reflection;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceNotificationHelper {

    private Service service;
    private NotificationManager notificationManager;
    /**
     * One builder per slot. A null entry means nothing has been posted in that slot yet, which is
     * how putProgressNotification chooses between startForeground and notify.
     */
    private NotificationCompat.Builder[] notificationBuilders;
    /**
     * Maps operation id to slot index. An entry can exist while the slot's builder is still null,
     * for example after putCustomNotification.
     */
    private Map<Long, Integer> slotByOperation = new HashMap<Long, Integer>();
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Runs when the shared completion notification is swiped away, so the next completed
            // operation counts again from 1.
            finishedCount = 0;
        }
    };
    /**
     * Count of completions shown as content info on the single completion notification with id -1.
     */
    int finishedCount;

    public ServiceNotificationHelper(final Service service, final int count) {
        this.service = service;
        notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 13 the receiver is registered as not exported, so other apps cannot deliver
        // to it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(dismissReceiver, new IntentFilter("com.velvatra.superexplorer2.ACTION_DISMISS_OPERATION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(dismissReceiver, new IntentFilter("com.velvatra.superexplorer2.ACTION_DISMISS_OPERATION"));
        }
        // The array length caps how many operations can show progress at once; with count 0 every
        // slot lookup returns -1.
        notificationBuilders = new NotificationCompat.Builder[count];
    }

    public void destroy() {
        service.unregisterReceiver(dismissReceiver);
    }

    public void putProgressNotification(final Summary summary) {
        try {
            // An operation that already holds a slot keeps it; -1 means every slot is taken.
            final Integer slot = findSlotForOperation(summary);
            if(slot < 0)
                SELog.w("No free slot for notification!");

            else {
                final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for(final Map.Entry<String, String> nv : summary.describe()) {
                    final Spannable line = new SpannableString(String.format("%s: %s", nv.getKey(), nv.getValue()));
                    // For a pair with key "A" and value "B", the line reads "A: B" and only the
                    // first character, the key's length, is bold.
                    line.setSpan(new StyleSpan(Typeface.BOLD), 0, nv.getKey().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    inboxStyle.addLine(line);
                }
                inboxStyle.setBigContentTitle(summary.title);
                final boolean paused = summary.getState() == OperationState.PAUSED;

                final Intent pauseIntent = new Intent(paused? "com.velvatra.superexplorer2.ACTION_RESUME_OPERATION" : "com.velvatra.superexplorer2.ACTION_PAUSE_OPERATION")
                        .putExtra("extra_id", summary.operationId);
                // The slot as request code keeps the broadcasts of different slots apart, since
                // their intents differ only in extras; FLAG_UPDATE_CURRENT refreshes extra_id for
                // the slot's current operation.
                final PendingIntent pauseResumeIntent = PendingIntent.getBroadcast(service, slot, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA | PendingIntent.FLAG_IMMUTABLE);

                final String contentText = summary.state == OperationState.PREPARING ? ResUtils.getString(R.string.preparing_operation)
                        : ResUtils.getString(R.string.x_completed, summary.getProgress());

                // A reused builder keeps the title, icon and content intent from its first post.
                NotificationCompat.Builder builder = notificationBuilders[slot];

                if(builder == null) {
                    final Intent notificationIntent = new Intent(service, OperationsActivity.class);
                    final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    builder = new NotificationCompat.Builder(service).setSmallIcon(summary.getNotificationIconResource())
                            .setContentTitle(summary.title).setContentIntent(pendingNotificationIntent);
                } else {
                    // The builder keeps its actions between calls, so they are cleared through the
                    // "mActions" field; otherwise each update would add another pause and cancel
                    // button.
                    final List<NotificationCompat.Action> mActions = (List<NotificationCompat.Action>) Reflection.getField(builder, "mActions");
                    if(mActions != null)
                        mActions.clear();
                }

                final Intent intent = new Intent("com.velvatra.superexplorer2.ACTION_CANCEL_OPERATION").putExtra("extra_id", summary.operationId);
                final PendingIntent cancelIntent = PendingIntent.getBroadcast(service, slot, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA | PendingIntent.FLAG_IMMUTABLE);

                builder.addAction(paused ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause, paused ? ResUtils.getString(R.string.resume)
                        : ResUtils.getString(R.string.pause), pauseResumeIntent)
                        .addAction(R.drawable.ic_stat_close, ResUtils.getString(R.string.cancel), cancelIntent)
                        .setContentText(contentText).setStyle(inboxStyle)
                        .setProgress(100, summary.getProgress(), summary.state == OperationState.PREPARING);
                // The first post of a slot goes through startForeground. Later updates use notify
                // with the same id, for example slot 2 posts id 102.
                if(notificationBuilders[slot] == null)
                    service.startForeground(slot + 100, builder.build());
                else {
                    builder.setOngoing(true);
                    notificationManager.notify(slot + 100, builder.build());
                }
                // Stored only after posting, so the null check above still saw whether this was
                // the slot's first post.
                notificationBuilders[slot] = builder;
            }
        } catch(Exception e) {
            SELog.e(e);
        }
    }

    public void removeProgressNotification(final Summary summary) {
        removeProgressNotification(summary.operationId);
    }

    public void removeProgressNotification(final long operationId) {
        // Yields null for an operation that never got a slot or was already removed.
        final Integer slot = slotByOperation.remove(operationId);
        if(slot == null)
            SELog.i("Operation not in slot: ", operationId);
        else {
            // Cleared first so that the loop skips this slot and findFreeSlot can hand it out again.
            notificationBuilders[slot] = null;
            if(slotByOperation.size() > 0) {
                for(int i = 0; i < notificationBuilders.length; i++)
                    if(notificationBuilders[i] != null)
                        service.startForeground(i + 100, notificationBuilders[i].build());
            }
            // Same slot + 100 offset used when posting.
            notificationManager.cancel(slot + 100);
        }
    }

    public void putFinishNotification(final Summary summary) {
        final boolean finished = summary.state == OperationState.COMPLETED;
        try {
            final String title = summary.title != null ? ResUtils.getString(finished ? R.string.x_has_been_completed
                    : R.string.x_has_failed, summary.title) : ResUtils.getString(R.string.operation_failed);

            final String description = summary.details != null ? summary.details : ResUtils.getString(R.string.tap_to_show_details);
            Intent intent;
            if(summary.intent != null)
                intent = summary.intent;
            else {
                intent = new Intent(service, SolidExplorer.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means that finish notifications whose
            // intents compare equal share one PendingIntent, and the latest extras replace earlier
            // ones.
            final PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(service).setContentTitle(title).setContentText(description)
                    .setContentIntent(pendingIntent).setAutoCancel(true);

            // A failure gets an id cast from the operation id, with the high bits dropped. Every
            // completion instead collapses onto id -1, replacing the previous one.
            int id = (int)summary.operationId;

            if(finished) {
                finishedCount++;
                builder.setDeleteIntent(getDismissIntent()).setContentInfo(String.valueOf(finishedCount));
                id = -1;
                builder.setSmallIcon(R.drawable.ic_stat_complete);
            } else
                builder.setSmallIcon(R.drawable.ic_stat_error);

            // Frees the slot and cancels the progress notification before the result is shown.
            removeProgressNotification(summary);
            notificationManager.notify(id, builder.build());
        } catch(Exception e) {
            SELog.e(e);
        }
    }

    public void putCustomNotification(final Summary summary, final Notification notification) {
        // Claims a slot if the operation has none but leaves its builder null, so a later
        // putProgressNotification still treats the slot as new and calls startForeground.
        final Integer slot = findSlotForOperation(summary);
        if(slot < 0)
            SELog.w("No free slot for notification!");
        else
            notificationManager.notify(slot + 100, notification);
    }

    private PendingIntent getDismissIntent() {
        final Intent intent = new Intent("com.velvatra.superexplorer2.ACTION_DISMISS_OPERATION");
        // Each call builds the same intent and request code, so they all resolve to one
        // PendingIntent.
        return PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private Integer findSlotForOperation(final Summary s) {
        Integer slot = slotByOperation.get(s.operationId);
        if(slot == null) {
            slot = findFreeSlot();
            if(slot >= 0)
                slotByOperation.put(s.operationId, slot);
        }
        return slot;
    }

    /**
     * A slot is free while its builder is null and no operation holds it.
     */
    private int findFreeSlot() {
        // The slotByOperation check stops a slot claimed by putCustomNotification, whose builder
        // is still null, from being handed to a second operation.
        for(int i = 0; i < notificationBuilders.length; i++)
            if(notificationBuilders[i] == null && !slotByOperation.containsValue(i))
                return i;
        return -1;
    }
}
