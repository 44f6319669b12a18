package com.velvatra.superexplorer2.operations;

import static com.velvatra.superexplorer2.operations.OperationState.COMPLETED;
import static com.velvatra.superexplorer2.operations.OperationState.FAILED;
import static com.velvatra.superexplorer2.operations.OperationState.NEW;
import static com.velvatra.superexplorer2.operations.OperationState.PAUSED;

import android.content.Context;
import android.content.Intent;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Progress and display state of one operation, read by the notification helper.
 */
public class Summary {
    OperationState state = NEW;
    /**
     * When false, processedBytes counts entries and is compared against files plus folders.
     */
    public boolean sizeBased = true;
    public boolean showTime = true;
    public boolean notified = false;
    public boolean queued;
    public boolean dismissed = false;
    public Icon icon;
    public long operationId;
    public String source = ResUtils.getString(R.string.unknown);
    public String target = ResUtils.getString(R.string.unknown);
    public String status;
    public String title;
    public String subtitle;
    public long processedBytes;
    public int currentSpeed;
    public int errorCount;
    public int remainingTime;
    /**
     * Starts at 1 so that getAverageSpeed never divides by zero.
     */
    public long elapsedMillis = 1;
    public String details;
    public boolean cancelled;
    public String warning;
    public long startTime;
    public long endTime;
    public long lastUpdate;
    public long lastSpeedCheck;
    public Intent intent;
    FileGroupInfo filesInfo = new FileGroupInfo();

    /**
     * Marks an alias that no operation has written.
     */
    private static final String UNSET = new String();

    // Other names under which operations write the fields above; resolveAliases() copies what
    // was written into the fields the UI reads. A null target alias hides the target row.
    public String location = UNSET, sourceLocation = UNSET, sourcePath = UNSET;
    public String targetPath = UNSET, targetLocation = UNSET, destination = UNSET;
    public String statusText = UNSET, description = UNSET, progressText = UNSET;
    public String completedText = UNSET, resultMessage = UNSET, resultText = UNSET, completedMessage = UNSET;
    public Boolean byteProgress, sizeBasedProgress;
    /**
     * Same as processedBytes.
     */
    public long progress;
    /**
     * Same as startTime: the time shared by all files of one operation (recycle bin).
     */
    public long p;
    /**
     * Source (and target) are local.
     */
    public boolean localOnly, isLocal, sourceIsLocal;
    public boolean indeterminate;
    /**
     * A move the file system cannot do natively, done as copy and delete.
     */
    public boolean requiresCopy;
    public boolean archiveMode;

    /**
     * Per group of aliases (source, target, subtitle, details): the value copied last, so a value
     * is copied once and later changes of the UI fields stay.
     */
    private final String[] mApplied = {UNSET, UNSET, UNSET, UNSET};

    /**
     * Copies the aliases written by an operation into the fields the UI reads.
     */
    public void resolveAliases() {
        source = apply(0, source, location, sourceLocation, sourcePath);
        target = apply(1, target, targetPath, targetLocation, destination);
        subtitle = apply(2, subtitle, statusText, description, progressText);
        details = apply(3, details, completedText, resultMessage, resultText, completedMessage);
        if (byteProgress != null) {
            sizeBased = byteProgress;
        }
        if (sizeBasedProgress != null) {
            sizeBased = sizeBasedProgress;
        }
        progress = processedBytes;
        p = startTime;
        // notified is the flag the executor and the queue read for local operations
        notified |= localOnly || isLocal || sourceIsLocal;
    }

    /**
     * The alias written last if it was not copied yet, else the current value.
     */
    private String apply(int group, String current, String... aliases) {
        String written = UNSET;
        for (String alias : aliases) {
            if (alias != UNSET) {
                written = alias;
            }
        }
        if (written != UNSET && written != mApplied[group]) {
            mApplied[group] = written;
            return written;
        }
        return current;
    }

    public FileGroupInfo getFilesInfo() {
        return filesInfo;
    }

    public OperationState getState() {
        return state;
    }

    public boolean isFinished() {
        return state == COMPLETED || state == FAILED;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    public boolean isQueued() {
        return queued;
    }

    public int getTotalCount() {
        return filesInfo.fileCount + filesInfo.dirCount;
    }

    /**
     * Measures processedBytes against the total size, or against the entry count when not size
     * based, e.g. 3 of 12 entries.
     */
    public int getProgress() {
        return Utils.getPercent(processedBytes, sizeBased ? filesInfo.totalSize : getTotalCount());
    }

    /**
     * When finished, gives bytes per second over the whole run, capped at processedBytes. E.g.
     * 6,000,000 bytes in 3,000 ms gives 2,000,000, and 500 bytes in 100 ms gives 5,000, capped to
     * 500. Otherwise returns the last measured speed.
     */
    public long getAverageSpeed() {
        return isFinished() ? Math.min(processedBytes, processedBytes * 1000l / elapsedMillis) : currentSpeed;
    }

    public long getTotalDuration() {
        return endTime - startTime;
    }

    /**
     * Label and value rows for the notification. A NEW operation shows only source and target, and
     * the time and speed rows appear only when size based.
     */
    public List<AbstractMap.SimpleEntry<String, String>> describe() {
        resolveAliases();
        final List<AbstractMap.SimpleEntry<String, String>> result = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.file_source), source));
        if(target != null)
            result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.file_target), target));

        if(state != NEW) {
            final String progress = sizeBased ? Utils.formatSize(processedBytes) + "/" + Utils.formatSize(filesInfo.totalSize)
                    : processedBytes + "/" + getTotalCount();
            result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.progress), progress));
            if(sizeBased) {
                result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.time_remaining), Utils.formatTime(remainingTime)));
                result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.speed), Utils.formatSize(currentSpeed) + "/s"));
            }
            result.add(new AbstractMap.SimpleEntry<String, String>(ResUtils.getString(R.string.status), status));
        }
        return result;
    }

    /**
     * Falls back to the copy icons when no icon is set.
     */
    public int getNotificationIconResource() {
        return icon == null ? R.drawable.ic_stat_copy : icon.notificationIconResource;
    }

    public int getIconResource(final Context context) {
        return SEResources.getResourceId(context, icon == null ? R.attr.ic_action_copy : icon.iconAttr);
    }

    public static class Icon {
        int iconAttr;
        int notificationIconResource;

        public Icon(final int iconAttr, final int notificationIconResource) {
            this.iconAttr = iconAttr;
            this.notificationIconResource = notificationIconResource;
        }
    }
}
