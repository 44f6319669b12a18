/*
 * Runs one long file operation on its own background thread, moving through a fixed state
 * sequence: preparing, unlocking locked file systems, running, optional verifying, cleanup, then
 * completed or failed. Subclasses supply prepareOperation, doOperation, verifyOperation and the
 * source and target file systems. Every state change goes through setState, which updates the
 * shared Summary, starts or stops the speed and progress runnables, and informs the
 * InternalOperationListener. The worker waits on mLock while paused or while a conflict choice or
 * password is pending; UI-side calls (resumeOperation, unlock, the published resolver or input
 * return) wake it. setProgressListener must be called before start, because setState calls the
 * listener without a null check.
 */
package com.velvatra.superexplorer2.operations;

import static com.velvatra.superexplorer2.operations.OperationState.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.operations.FileGroupInfo.DirContentCount;
import com.velvatra.superexplorer2.operations.ui.FileExistsDialog;
import com.velvatra.superexplorer2.operations.ui.OperationInputDialog;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.List;

public abstract class OperationThread extends Thread {
    private static final int PROGRESS_UPDATE_DELAY = 500;
    /**
     * Milliseconds run() sleeps in PREPARING before prepareOperation; an interrupt during this
     * sleep ends the operation as a user cancellation.
     */
    private final static int START_DELAY = 500;
    /**
     * Single monitor shared by requestUserAction, checkForPause, unlock and resumeOperation; every
     * wait loops on the state, so a notify only releases the worker once the state has left
     * BLOCKED or PAUSED.
     */
    private final Object mLock = new Object();
    /**
     * Callback handed to the UI through getBlockingInputReturn; replaced on each requestInput
     * call.
     */
    private AsyncReturn<String> mInputReturn;
    /**
     * Time of the last switch to RUNNING; PAUSED, BLOCKED, FAILED and COMPLETED add the time since
     * it to elapsedMillis, so elapsedMillis counts only running spans.
     */
    private long mLastResumeTime;
    /**
     * Resolver published to the UI through getBlockingConflictResolver; created anew for each
     * conflict that is prompted.
     */
    private OperationExecutor.ConflictResolver mResolver;
    private boolean mVerify;
    public final Summary mSummary;
    InternalOperationListener mListener;
    private Handler mHandler = new Handler(BackgroundLooper.looper());
    /**
     * When mRemember (files) or mRememberFolder (folders) is true, fileExists returns the stored
     * mode without prompting; both modes start as KEEP_BOTH.
     */
    boolean mRemember = false;
    boolean mRememberFolder = false;
    ConflictMode mFileConflictMode = ConflictMode.KEEP_BOTH;
    ConflictMode mFolderConflictMode = ConflictMode.KEEP_BOTH;
    /**
     * Built with a 200 ms delay on the background looper; each pass turns the growth of
     * processedBytes into currentSpeed and remainingTime, keeping the last ten deltas and the
     * speeds derived from them.
     */
    private ScheduledRunnable mAverageComputer = new ScheduledRunnable(mHandler, 200) {
        private final int historySize = 10;
        // samples holds per-tick deltas and sampleSpeeds the speed computed right after each one;
        // both shift together, so index i in one matches index i in the other.
        private long[] samples = new long[historySize];
        private int[] sampleSpeeds = new int[historySize];
        private int sampleCount = 0;
        private long lastBytes = 0;
        @Override
        protected void onRestart(){
            samples = new long[historySize];
            sampleSpeeds = new int[historySize];
            sampleCount = 0;
            lastBytes = 0;
        }

        @Override
        public void runBitchRun() {
            // Nothing is sampled until progress exists, so lastBytes stays 0 and the first delta
            // is everything processed so far.
            if(mSummary.processedBytes > 0) {
                long delta = mSummary.processedBytes - lastBytes;
                mSummary.errorCount = (int)((1000 / getDelay()) * delta);
                // The window fills up to ten entries; after that each new delta shifts the arrays
                // left by one, dropping the oldest, and sampleCount stays at 10.
                if (sampleCount < historySize) {
                    samples[sampleCount++] = delta;
                } else {
                    for (int i = 0; i < historySize - 1; i++) {
                        samples[i] = samples[i + 1];
                        sampleSpeeds[i] = sampleSpeeds[i + 1];
                    }
                    samples[historySize - 1] = delta;
                }

                int total = 0;
                for (int i = 0; i < sampleCount; i++) {
                    total += samples[i];
                }

                // Sum of deltas divided by the window's duration; for example, 4 samples totalling
                // 400000 bytes span 800 ms, giving 400000 * 1.25 + 1 = 500001 per second. The +1
                // keeps the speed above zero.
                mSummary.currentSpeed = (int) (total * ((float) 1000 / (sampleCount * 200)) + 1);
                // Written at the newest slot, which is index 9 once the window is full.
                sampleSpeeds[sampleCount - 1] = mSummary.currentSpeed;

                //average from average speeds
                int speedAverage = getAverageSpeed();
                if (speedAverage > 0) {
                    if (mSummary.sizeBased) {
                        // Remaining seconds are remaining units divided by the averaged speed,
                        // plus one; with 10000000 total, 4000000 done and 500000 per second, the
                        // result is 12 + 1 = 13.
                        mSummary.remainingTime = (int) ((mSummary.filesInfo.totalSize - mSummary.processedBytes) / speedAverage) + 1;
                    } else {
                        // Count-based operations advance processedBytes by one per
                        // onProgressUpdateDelta call, so the same formula works on item counts.
                        mSummary.remainingTime = (int) ((mSummary.filesInfo.totalCount() - mSummary.processedBytes) / speedAverage) + 1;
                    }
                }
                lastBytes = mSummary.processedBytes;
            }
        }

        // Folds the speeds from oldest to newest, halving at each step, so the newest speed weighs
        // 1/2, the one before it 1/4, and so on; speeds 100, 200, 400 give 50, then 125, then 262.
        private int getAverageSpeed() {
            int result = 0;
            for (int i = 0; i < sampleCount; i++) {
                result = (result + sampleSpeeds[i]) / 2;
            }

            // use current speed if cumulative speed is 0
            if (result == 0) {
                result = mSummary.currentSpeed;
            }

            return result;
        }
    };
    /**
     * Built with a 2000 ms delay; it reports the summary to the listener only while RUNNING, so
     * paused or blocked operations send no progress.
     */
    private ScheduledRunnable mProgressNotifier = new ScheduledRunnable(2000){
        @Override
        public void runBitchRun() {
            if(getOperationState() == RUNNING) {
                mListener.operationProgress(mSummary);
            }
        }
    };
    /**
     * Subclasses attach this to SEInputStream reads; each read counts toward progress and is a
     * pause point. An interrupted wait is rethrown as InterruptedIOException, which run() maps to
     * a user cancellation.
     */
    protected SEInputStream.Callback mInputStreamCallback = new SEInputStream.Callback() {
        @Override
        public void onRead(int read, long total) throws InterruptedIOException {
            super.onRead(read, total);
            onProgressUpdateDelta(read);
            try {
                checkForPause();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };

    public OperationThread(){
        mSummary = new Summary();
        // Uses Thread.getId, the same value the prompt intents carry as extra_id.
        mSummary.operationId = getId();
        mSummary.subtitle = ResUtils.getString( R.string.preparing_operation);
    }

    @Override
    public final void run(){
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            setState(PREPARING);

            Thread.sleep(START_DELAY);

            prepareOperation();
            // Runs after prepareOperation and before RUNNING. A password prompt here blocks in
            // requestInput with the state set to BLOCKED.
            unlockFileSystems();
            // Only when the state is still PREPARING does this switch start the speed computer and
            // the progress notifier.
            setState(RUNNING);

            doOperation();
            // Verification runs only after setVerificationEnabled(true); a false result records
            // the integrity-check warning.
            if(mVerify) {
                setState(VERIFYING);
                onOperationVerified(verifyOperation());
            }

            // Reached only on the success path; it remounts source and target read-only.
            cleanup();

            setState(COMPLETED);
        }catch(SEException se){
            handleException(se, se instanceof SEInterruptedException);
        } catch (IOException ioe) {
            handleException(ioe, ioe instanceof InterruptedIOException);
        } catch (InterruptedException e) {
            handleException(e, true);
        } catch( Exception e) {
            handleException(e, false);
        } finally {
            // Both file systems are flushed whatever the outcome; a flush error goes through
            // handleException as a failure and can turn a completed run into FAILED.
            try {
                flush();
            } catch (SEException se) {
                handleException(se, false);
            }

            try{
                // A quota that cannot be fetched is dropped here, so onFinally still runs.
                updateQuotas();
            }catch(SEException e){
            }
            onFinally();
        }
    }

    /**
     * Hooks called in order by run(): prepareOperation in PREPARING, doOperation in RUNNING, and
     * verifyOperation in VERIFYING, where a false return marks the integrity failure.
     */
    protected abstract void prepareOperation() throws Exception;
    protected abstract void doOperation() throws Exception;
    protected abstract boolean verifyOperation() throws Exception;

    private void startSpeedComputer(){
        mAverageComputer.run();
    }

    private void stopSpeedComputer(){
        mAverageComputer.cancel();
    }

    private void startProgressNotifier(){
        mProgressNotifier.run();
    }

    private void stopProgressNotifier(){
        mProgressNotifier.cancel();
    }

    /**
     * Acts only on false: it sets FAILED and copies the integrity message into both warning and
     * details.
     */
    private void onOperationVerified(boolean success) {
        if(!success) {
            setState(FAILED);
            mSummary.warning = ResUtils.getString(R.string.file_integrity_check_failed);
            mSummary.details = mSummary.warning;
        }
    }

    /**
     * Checks only when counts are valid and the operation is size-based; a quota reporting zero
     * total space is treated as unknown and skips the check.
     */
    private void checkAvailableSpace() throws SEException{
        FileGroupInfo info = getFilesInfo();
        if(info.countsValid && mSummary.sizeBased) {
            FileSystem head = getTargetFileSystem();
            if(head != null) {
                Quota quota = head.getQuota(mSummary.target);
                if (quota.getTotalSpace() > 0 && quota.getFreeSpace() < info.totalSize) {
                    String msg = ResUtils.getString(R.string.insufficient_space,
                            Utils.formatSize(info.totalSize), Utils.formatSize(quota.getFreeSpace()));
                    throw new SEException(msg);
                }
            }
        }
    }

    /**
     * userGenerated comes from the exception mapping in run().
     */
    private void handleException(Exception e, boolean userGenerated){
        if(userGenerated){
            SELog.v(e);

            // A cancellation during VERIFYING leaves the operation COMPLETED because the files
            // were already processed; otherwise it becomes FAILED with the aborted text and
            // cancelled set.
            if(getOperationState() == VERIFYING){
                //exception at verify time should not cancel files operation
                setState(COMPLETED);
            } else {
                // When stopOpeartion already set FAILED, skipping the transition keeps the
                // listener from being told twice and the elapsed time from being added twice.
                if(mSummary.state != FAILED) {
                    setState(FAILED);
                }
                mSummary.warning = ResUtils.getString(R.string.operation_aborted_by_user);
                mSummary.details = mSummary.warning;
                mSummary.cancelled = true;
            }
        }else{
            SELog.w(e);

            // A non-user error during verification is reported as an integrity failure, not with
            // its own message.
            if(getOperationState() == VERIFYING) {
                onOperationVerified(false);
            } else {
                mSummary.warning = e.getMessage();
                if(mSummary.warning == null){
                    mSummary.warning = ResUtils.getString(R.string.unknown_error);
                }
                setState(FAILED);
                mSummary.details = mSummary.warning;
            }
        }

        onException();
    }

    /**
     * Checks source then target; each locked one blocks the worker on its own prompt with the same
     * text.
     */
    private void unlockFileSystems()throws InterruptedException, SEException{
        String prompt = ResUtils.getString( R.string.please_enter_the_password);
        FileSystem head = getSourceFileSystem();

        if(head != null && head.isLocked()) {
            head.unlock(requestInput(prompt));
        }

        head = getTargetFileSystem();
        if(head != null && head.isLocked()){
            head.unlock(requestInput(prompt));
        }
    }

    /**
     * Keeps the current status unless the target state sets one; RUNNING, for example, keeps
     * whatever currentStatus last wrote.
     */
    private void setState(OperationState toState){
        String status = mSummary.status;
        switch (toState){
            case PREPARING:
                mSummary.startTime = System.currentTimeMillis();
                status = ResUtils.getString(R.string.preparing_operation);
                break;

            case RUNNING:
                mLastResumeTime = System.currentTimeMillis();
                // The runnables start only on the first entry from PREPARING; resumeOperation
                // restarts the speed computer itself after a pause.
                if(mSummary.state == PREPARING){
                    mSummary.lastUpdate = mLastResumeTime;
                    startSpeedComputer();
                    startProgressNotifier();
                }
                break;

            case BLOCKED:
            case PAUSED:
                // For example, resumed at 10000 and paused at 13500, elapsedMillis grows by 3500.
                mSummary.elapsedMillis += System.currentTimeMillis() - mLastResumeTime;
                break;

            case VERIFYING:
                mSummary.lastSpeedCheck = System.currentTimeMillis();
                status = ResUtils.getString(R.string.verifying_operation);
                break;

            case FAILED:
            case COMPLETED:
                mSummary.endTime = System.currentTimeMillis();
                // From PAUSED or BLOCKED the last running span was already added, so it is not
                // counted again.
                if(mSummary.state != PAUSED && mSummary.state != BLOCKED) {
                    mSummary.elapsedMillis += mSummary.endTime - mLastResumeTime;
                }
                stopSpeedComputer();
                stopProgressNotifier();
                break;
        }

        mSummary.state = toState;
        mSummary.status = status;
        // Aliases are resolved before the listener sees the summary.
        mSummary.resolveAliases();

        mListener.onStateChanged(toState, mSummary);
    }

    private void updateQuotas() throws SEException {
        if(mSummary.showTime) {
            sendQuotaBroadcast(getSourceFileSystem());
            sendQuotaBroadcast(getTargetFileSystem());
        }
    }

    /**
     * Flushes both sides even when the source fails; if both fail, the source error is logged and
     * the target error is thrown.
     */
    private void flush() throws SEException{
        SEException error = null;
        if(getSourceFileSystem() != null){
            try{
                getSourceFileSystem().flush();
            }catch(SEException se){
                error = se;
            }
        }

        if(getTargetFileSystem() != null){
            try{
                getTargetFileSystem().flush();
            }catch(SEException se){
                if(error != null){
                    SELog.e(error);
                }
                error = se;
            }
        }

        if(error != null){
            throw error;
        }
    }

    /**
     * Local file systems send a null quota; others are queried at "/". Receivers match the quota
     * to storage by the descriptor id.
     */
    private void sendQuotaBroadcast(final FileSystem head) throws SEException{
        if(head != null){
            Quota quota = null;
            if(head.getLocationType() != SEFile.LocationType.LOCAL){
                quota = head.getQuota("/");
            }

            SEApp.get().sendBroadcast(new Intent("com.velvatra.superexplorer2.ACTION_REFRESH_STORAGE_QUOTA")
                    .putExtra("extra_id", head.getDescriptor().getId())
                    .putExtra("quota", quota));
        }
    }

    protected void onException(){}

    protected void onFinally(){}

    /**
     * FAILED is set before the interrupt, so the worker's handler finds FAILED and skips a second
     * transition; the interrupt also breaks any sleep or mLock wait.
     */
    public void stopOpeartion(){
        setState(FAILED);
        interrupt();
        onInterrupt();
    }

    /**
     * A NEW thread is started instead. Otherwise the state becomes RUNNING before the notify, so
     * the woken wait loop re-checks and exits.
     */
    public void resumeOperation(){
        if(mSummary.state == NEW){
            start();
            return;
        }
        setState(RUNNING);
        synchronized(mLock){
            mLock.notify();
        }
        // Restarts speed sampling, which pauseOperation removed from the handler.
        mAverageComputer.run();
    }

    /**
     * Only the speed callback is removed; the progress notifier keeps running but sends nothing
     * outside RUNNING. The worker stops at its next checkForPause.
     */
    public void pauseOperation(){
        setState(PAUSED);
        mHandler.removeCallbacks(mAverageComputer);
    }

    /**
     * file2 decides whether the file or the folder settings apply. The resolver stores the chosen
     * mode and uses singleOnly as the remember flag, so true means later conflicts of that kind
     * reuse the mode without a prompt.
     */
    protected ConflictMode fileExists(final SEFile file1, final SEFile file2) throws InterruptedException{
        final boolean isFile = file2.isFile();
        boolean remember;

        if(isFile){
            remember = mRemember;
        }else{
            remember = mRememberFolder;
        }

        if(!remember) {
            mResolver = new OperationExecutor.ConflictResolver() {
                @Override
                public void resolve(ConflictMode mode, boolean singleOnly) {

                    if (isFile) {
                        mFileConflictMode = mode;
                        mRemember = singleOnly;
                    } else {
                        mFolderConflictMode = mode;
                        mRememberFolder = singleOnly;
                    }
                    unlock();
                }
            };

            final Intent intent = prepareFileExistsIntent(file1, file2);
            requestUserAction(new InternalOperationListener.NotificationCreator() {
                @Override
                public Notification create(Context context) {
                    return prepareFileExistsNotification(context, intent, file1, file2);
                }

                @Override
                public Intent getIntent() {
                    return intent;
                }
            });

            // Both modes are tested, so a folder CANCEL stored earlier also cancels a file
            // conflict; the InterruptedException ends the run as a user cancellation.
            if(mFileConflictMode == ConflictMode.CANCEL || mFolderConflictMode == ConflictMode.CANCEL){
                throw new InterruptedException();
            }
        }

        if(isFile){
            return mFileConflictMode;
        }else{
            return mFolderConflictMode;
        }
    }

    /**
     * Fixes the file mode and suppresses file prompts; folder conflicts are unaffected.
     */
    protected void setConflictMode(ConflictMode mode){
        mFileConflictMode = mode;
        mRemember = true;
    }

    protected void requestUserAction(InternalOperationListener.NotificationCreator creator) throws InterruptedException{
        mListener.requestUserAction(mSummary, creator);
        setState(BLOCKED);
        // Blocks the worker until unlock() or resumeOperation() sets RUNNING and notifies mLock;
        // an answer that comes before the wait is not lost. The listener is told first, so the
        // prompt exists before the thread sleeps.
        synchronized(mLock){
            while(mSummary.state == BLOCKED){
                mLock.wait();
            }
        }
    }

    /**
     * State before notify, as in resumeOperation, so the wait loop in requestUserAction sees
     * RUNNING.
     */
    protected void unlock(){
        setState(RUNNING);
        synchronized(mLock){
            mLock.notify();
        }
    }

    /**
     * The answer arrives on another thread through mInputReturn and is appended to result; the
     * method returns once unlock wakes the worker, or throws if the wait is interrupted.
     */
    public String requestInput(String prompt) throws InterruptedException{
        final StringBuilder result = new StringBuilder();
        mInputReturn = new AsyncReturn<String>() {
            @Override
            public void onReturn(String data) {
                result.append(data);
                unlock();
            }
        };

        final Intent intent = prepareInputPromptIntent(prompt);
        requestUserAction(new InternalOperationListener.NotificationCreator() {
            @Override
            public Notification create(Context context) {
                return prepareInputPromptNotification(context, intent);
            }

            @Override
            public Intent getIntent() {
                return intent;
            }
        });
        return result.toString();
    }

    /**
     * Carries the operation id and prompt to OperationInputDialog; NEW_TASK is needed to start an
     * activity from a non-activity context.
     */
    Intent prepareInputPromptIntent(String prompt){
        Intent intent = new Intent();
        intent.putExtra("extra_id", mSummary.operationId);
        intent.putExtra("message", prompt);
        intent.setComponent(new ComponentName("com.velvatra.superexplorer2", OperationInputDialog.class.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The content text is always the password string whatever prompt was given; the prompt reaches
     * the dialog only through the intent.
     */
    Notification prepareInputPromptNotification(Context context, Intent intent){
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
        // intent is reused with these extras; FLAG_IMMUTABLE stops the receiver changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_announcement)
                .setContentTitle(ResUtils.getString(R.string.input_required))
                .setContentText(ResUtils.getString(R.string.please_enter_the_password))
                .setContentIntent(pendingIntent)
                .build();
    }

    Intent prepareFileExistsIntent(SEFile file1, SEFile file2){
        Intent intent = new Intent("com.velvatra.superexplorer2.ACTION_FILE_EXISTS");
        intent.setComponent(new ComponentName("com.velvatra.superexplorer2", FileExistsDialog.class.getName()));
        intent.putExtra("file1", file1);
        intent.putExtra("file2", file2);
        intent.putExtra("extra_id", mSummary.operationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    Notification prepareFileExistsNotification(Context context, Intent intent, SEFile file1, SEFile file2){
        String message = ResUtils.getString(R.string.tap_to_resolve_the_conflict);
        String title = ResUtils.getString(R.string.file_already_exists);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_announcement)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Pauses only a running operation, then marks it dismissed and queued.
     */
    void onPushToQueue(){
        if(mSummary.state == RUNNING){
            pauseOperation();
        }
        mSummary.dismissed = true;
        mSummary.queued = true;
    }

    /**
     * Null until the first conflict prompt; the UI calls resolve on it to answer a blocked worker.
     */
    public OperationExecutor.ConflictResolver getBlockingConflictResolver(){
        return mResolver;
    }

    public AsyncReturn<String> getBlockingInputReturn(){
        return mInputReturn;
    }

    /**
     * Aliases are resolved on each call, so callers see current derived fields.
     */
    public Summary getSummary(){
        mSummary.resolveAliases();
        return mSummary;
    }

    public FileGroupInfo getFilesInfo(){
        return mSummary.filesInfo;
    }

    public void pushToBackground(){
        mSummary.dismissed = true;
        onGoToBackground();
    }

    protected void onGoToBackground(){}

    public void setFinishIntent(Intent intent, String details){
        mSummary.intent = intent;
        mSummary.details = details;
    }

    public boolean isInBackground(){
        return mSummary.dismissed;
    }

    public OperationState getOperationState(){
        return mSummary.state;
    }

    void setProgressListener(InternalOperationListener listener){
        mListener = listener;
    }

    public boolean isFinished(){
        return mSummary.state == COMPLETED || mSummary.state == FAILED;
    }

    public boolean isLocal(){
        return getSummary().notified;
    }

    public boolean isPaused(){
        return mSummary.state == PAUSED;
    }

    public boolean isVerifyEnabled() {
        return mVerify;
    }

    public void setVerificationEnabled(boolean verify) {
        mVerify = verify;
    }

    public ConflictMode getConflictResolutionMode(boolean folder) {
        return folder ? mFolderConflictMode : mFileConflictMode;
    }

    protected void onInterrupt(){}

    public abstract FileSystem getSourceFileSystem();

    public abstract FileSystem getTargetFileSystem();

    /**
     * Sets an absolute value, also copied into progress.
     */
    public void onProgressUpdate(long completed){
        mSummary.processedBytes = completed;
        mSummary.progress = completed;
    }

    /**
     * Count-based operations count one per call whatever the delta; a call with 4096 adds 1.
     */
    public void onProgressUpdateDelta(long delta){
        if(mSummary.sizeBased) {
            mSummary.processedBytes += delta;
        } else {
            mSummary.processedBytes++;
        }
    }

    /**
     * The slash stops false matches: parent /a with child /a/b is recursive, while /a with /ab is
     * not.
     */
    protected static boolean isRecursive(FileSystem source, FileSystem target, SEFile parent, SEFile child){
        String parentPath = parent.getPath();
        String childPath = child.getPath();
        return source.getLocationType() == target.getLocationType()
                && parent.isDirectory()
                && childPath.length() > parentPath.length()
                && childPath.startsWith(parentPath + "/");
    }

    /**
     * Returns at once when not paused; the loop re-waits on spurious wakeups, and an interrupt
     * throws.
     */
    public void checkForPause() throws InterruptedException{
        synchronized(mLock){
            while(isPaused()){
                mLock.wait();
            }
        }
    }

    public void currentStatus(SEFile file) {
        mSummary.status = file.getName();
    }

    protected void skipFiles(SEFile file) {
        mSummary.filesInfo.remove(file);
    }

    /**
     * One file gives its own path; several give the first file's parent. An empty collection makes
     * next() throw NoSuchElementException.
     */
    protected String getLocation(Collection<SEFile> files){
        SEFile file = files.iterator().next();
        return files.size() == 1 ? file.getPath() : file.getParentPath();
    }

    /**
     * doesntRequireCounts counts only the listed items, straight into filesInfo; otherwise the
     * full tree is counted and merged in.
     */
    protected FileGroupInfo countFiles(Counter counter, Collection<SEFile> files, boolean doesntRequireCounts)
            throws InterruptedException{

        if(doesntRequireCounts){
            countSizeOneLevel(files);
        }else {
            DirContentCount result = countSize(counter, files);
            mSummary.filesInfo.add(result);
        }
        return mSummary.filesInfo;
    }

    protected FileGroupInfo countFiles(final FileSystem fileSystem, Collection<SEFile> files, boolean simple)
            throws InterruptedException{

        return countFiles(new Counter() {
            @Override
            public List<SEFile> listDirectory(SEFile directory) throws SEException {
                return fileSystem.list(directory);
            }
        }, files, simple);
    }

    /**
     * Recurses through directories and checks the interrupt flag at each level. The result holds
     * only this level's files, size and subdirectory count, while each subdirectory's own count
     * goes to filesInfo.add. For {a.txt of 10 bytes, d containing b.txt of 5}, the result is 1
     * file, 10 bytes, 1 dir, and d is recorded with 1 file and 5 bytes. A directory that cannot be
     * listed is logged and left out.
     */
    protected <T extends SEFile> DirContentCount countSize(Counter counter, Collection<T> files)
            throws InterruptedException{

        if(Thread.currentThread().isInterrupted()){
            throw new InterruptedException();
        }
        DirContentCount result = new DirContentCount();

        if (files != null) {
            for (T file : files) {
                if (file.isDirectory()) {
                    try{
                        DirContentCount childCount = countSize(counter, counter.listDirectory(file));
                        mSummary.filesInfo.add(file, childCount);
                        result.dirCount++;
                    }catch(SEException e){
                        SELog.w(e);
                    }
                } else if (file.isFile()) {
                    result.totalSize += file.getSize();
                    result.fileCount++;
                }
            }
        }
        return result;
    }

    protected <T extends SEFile> DirContentCount countSize(final FileSystem fileSystem, Collection<T> files)
            throws InterruptedException{

        return countSize(new Counter() {
            @Override
            public List<SEFile> listDirectory(SEFile directory) throws SEException {
                return fileSystem.list(directory);
            }
        }, files);
    }

    /**
     * Does not recurse; anything that is not a directory is counted as a file with its size, added
     * onto the existing totals.
     */
    protected <T extends SEFile> void countSizeOneLevel(Collection<T> files) {
        FileGroupInfo dc = mSummary.filesInfo;

        if (files != null) {
            for (T file : files) {
                if(file.isDirectory())
                    dc.dirCount++;
                else {
                    dc.totalSize += file.getSize();
                    dc.fileCount++;
                }
            }
        }
    }

    /**
     * CANCEL stored by a resolver makes fileExists throw, ending the run as a user cancellation.
     */
    public enum ConflictMode {
        OVERWRITE,
        KEEP_BOTH,
        SKIP,
        CANCEL
    }

    public interface Counter {
        List<SEFile> listDirectory(SEFile path) throws SEException;
    }

    protected static boolean canRecoverFromException(){
        return false;
    }

    /**
     * Each side's failure is only logged, so the target is still processed when the source fails.
     */
    protected void cleanup() {
        StorageManager sm = StorageManager.getInstance();
        if (mSummary.source != null) {
            try {
                sm.ensureMountedReadOnly(mSummary.source);
            } catch (SEException e) {
                SELog.w(e);
            }
        }

        if (mSummary.target != null) {
            try {
                sm.ensureMountedReadOnly(mSummary.target);
            } catch (SEException e) {
                SELog.w(e);
            }
        }
    }

    /**
     * Returns the file unchanged when it does not exist; otherwise the name is incremented until
     * no file exists at the new path.
     */
    protected static SEFile appendUniqueSuffix(FileSystem fileSystem, SEFile file) throws SEException {
        String fileName = file.getName();
        String extension = Utils.getExtension(file);

        SEFile unique = file;
        if (Utils.isStringEmpty(extension)) {
            while (unique.exists()) {
                fileName = Utils.incrementFileName(fileName);
                String newPath = Utils.appendPathSegment(file.getParentPath(), fileName);
                unique = fileSystem.getFileInstance(newPath, file);
            }
        } else {
            // Strips the extension and its dot before incrementing, so the counter lands before
            // the dot; "photo.jpg" with "jpg" becomes substring(0, 9 - 3 - 1) = "photo".
            fileName = fileName.substring(0, fileName.length() - extension.length() - 1);
            while (unique.exists()) {
                fileName = Utils.incrementFileName(fileName);
                String newPath = Utils.appendPathSegment(file.getParentPath(), fileName + "." + extension);
                unique = fileSystem.getFileInstance(newPath, file);
            }
        }

        return unique;
    }
}
