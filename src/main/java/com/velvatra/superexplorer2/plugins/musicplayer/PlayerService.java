/*
 * Plays one audio file at a time in a bound Android service and keeps it in the foreground with a
 * notification. playFile records the file and start offset, then either hands the file's URI
 * straight to playUri or, for other locations, binds MediaStreamingService, starts a stream and
 * plays the stream URI it builds. playUri resets the MediaPlayer and prepares it asynchronously.
 * EventHandler's onPrepared then marks it loaded, starts it, posts the notification and seeks to
 * the start offset. Player events reach the single EventListener that clients set through the
 * binder, and the notification's button comes back as a broadcast that PlayerControlReceiver turns
 * into play or pause.
 */
package com.velvatra.superexplorer2.plugins.musicplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.velvatra.superexplorer2.R;

import com.velvatra.superexplorer2.files.stream.FileSource;
import com.velvatra.superexplorer2.files.stream.MediaStreamingService;
import com.velvatra.superexplorer2.files.stream.Streamer;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.StreamFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;

public class PlayerService extends Service {

    public static final String ACTION_PLAY_NEXT = "com.velvatra.superexplorer2.action.PLAY_NEXT";
    public static final String ACTION_PLAY_PREVIOUS = "com.velvatra.superexplorer2.action.PLAY_PREVIOUS";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.velvatra.superexplorer2.action.TOGGLE_PLAYBACK";
    /**
     * One fixed id, so each startForeground call replaces the service's notification instead of
     * adding another.
     */
    static final int NOTIFICATION_ID = 876124;

    private MediaPlayer mMediaPlayer;
    private PlayerBinder mPlayerBinder = new PlayerBinder(this);
    private EventHandler mEventHandler;
    boolean mIsLoaded;
    EventListener mEventListener;
    Intent mPlayerIntent;
    /**
     * Offset in milliseconds that onPrepared seeks to; 0, the value the two-argument playFile
     * passes, means play from the start.
     */
    int mStartPosition;
    private SEFile mPlayingFile;
    private PlayerControlReceiver mControlReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and reused for every track through the reset in
        // playUri; it is released only in onDestroy.
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mEventHandler = new EventHandler(this);
        mMediaPlayer.setOnPreparedListener(mEventHandler);
        mMediaPlayer.setOnBufferingUpdateListener(mEventHandler);
        mMediaPlayer.setOnInfoListener(mEventHandler);
        mMediaPlayer.setOnErrorListener(mEventHandler);
        mMediaPlayer.setOnCompletionListener(mEventHandler);

        // The control actions reach this service through its own receiver.
        mControlReceiver = new PlayerControlReceiver(this);
        IntentFilter filter = new IntentFilter(ACTION_PLAY_NEXT);
        filter.addAction(ACTION_PLAY_PREVIOUS);
        filter.addAction(ACTION_TOGGLE_PLAYBACK);
        // From Android 13 a dynamically registered receiver must declare whether other apps may
        // reach it; RECEIVER_NOT_EXPORTED limits it to this app's broadcasts, which is what
        // control sends by setting the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mControlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mControlReceiver, filter);
        }
    }

    public void setPlayerIntent(Intent intent) {
        mPlayerIntent = intent;
    }

    public SEFile getPlayingFile() {
        return mPlayingFile;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public void playFile(SEFile file, FileSystem system) throws IOException {
        playFile(file, system, 0);
    }

    /**
     * The file and offset are stored before any loading, so getPlayingFile reports the new file
     * while it is still being prepared or streamed. Local files and VirtualFile or StreamFile
     * instances have a URI the player opens directly; anything else goes through the streaming
     * service. There, mPlayerIntent is read when the bind completes, not when playFile is called.
     */
    public void playFile(final SEFile file, final FileSystem system, int position)
            throws IOException {
        mPlayingFile = file;
        mStartPosition = position;

        if (file.getLocationType() == SEFile.LocationType.LOCAL
                || file instanceof VirtualFile
                || file instanceof StreamFile) {
            playUri(file.uri());
        } else {
            final FileSource source = new FileSource(file, system);
            MediaStreamingService.bind(new MediaStreamingService.ServiceBinder() {
                @Override
                public void onBind(MediaStreamingService service) {
                    service.stream(mPlayerIntent, source, system);
                    // Any failure building or opening the stream URI is reported to the listener
                    // as a plain onError, since this callback cannot throw IOException back to
                    // playFile's caller.
                    try {
                        playUri(Streamer.buildStreamUri(file));
                    } catch (Exception e) {
                        if (mEventListener != null) {
                            mEventListener.onError();
                        }
                    }
                }
            });
        }
    }

    /**
     * reset must come before setDataSource, because MediaPlayer accepts a data source only in its
     * idle state; this lets a new track replace one already loaded or playing. isLoaded stays
     * false and the listener sees buffering until onPrepared clears both.
     */
    void playUri(Uri uri) throws IOException {
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(this, uri);
        mMediaPlayer.prepareAsync();
        mIsLoaded = false;
        if (mEventListener != null) {
            mEventListener.onBufferingChanged(true);
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Shows the playing file with the controls PlayerControlReceiver takes; a tap on it returns to
     * the player that set mPlayerIntent.
     */
    void putNotification() {
        // Android 8 and newer post a notification only in an existing channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "player", ResUtils.getString(R.string.music), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "player")
                .setSmallIcon(R.drawable.ic_stat_play)
                .setContentTitle(mPlayingFile.getName())
                .addAction(R.drawable.ic_stat_pause, ResUtils.getString(R.string.pause), control(ACTION_TOGGLE_PLAYBACK));
        if (mPlayerIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, mPlayerIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // startForeground both posts the notification and promotes the service; each newly
        // prepared track calls it again, replacing the title with the new file's name.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * All controls share request code 0 but differ in intent action, so each action gets its own
     * PendingIntent. setPackage keeps the broadcast inside this app so the not-exported receiver
     * still gets it.
     */
    private PendingIntent control(String action) {
        return PendingIntent.getBroadcast(this, 0, new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Decides by the player's current state: a playing track pauses, and anything else is started,
     * which resumes after a pause or restarts a completed track.
     */
    public void togglePlayPause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void seek(int millis) {
        mMediaPlayer.seekTo(millis);
    }

    /**
     * Returns 0 instead of failing when the player throws, so callers cannot tell an unknown
     * duration from a zero-length one; the exception is only logged.
     */
    public int getDuration() {
        int duration = 0;
        try {
            duration = mMediaPlayer.getDuration();
        } catch (Exception e) {
            SELog.w(e);
        }

        return duration;
    }

    /**
     * Stops only while playing; a paused player is left paused and can still be resumed with
     * start.
     */
    public void stopPlayback() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * As in getDuration, any exception yields 0 after logging, so polling the position never
     * throws.
     */
    public int getPosition() {
        int position = 0;
        try {
            position = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            SELog.w(e);
        }

        return position;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mPlayerBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mControlReceiver);
        // The player is stopped, then released, and cannot be used afterwards. One with no track
        // (idle) or in the error state can't stop and is released all the same.
        try {
            mMediaPlayer.stop();
        } catch (IllegalStateException e) {
            SELog.w(e);
        }
        mMediaPlayer.release();

        // Runs after the player is released on every destroy, whether or not this service used a
        // stream.
        Intent serviceIntent = new Intent(this, MediaStreamingService.class);
        serviceIntent.putExtra("extra_id", 1);
        startService(serviceIntent);
    }

    /**
     * onBind returns this one instance to every client, and getService gives direct access to the
     * same service, so all clients share one player and one listener slot.
     */
    public static class PlayerBinder extends Binder {

        final PlayerService service;

        public PlayerBinder(PlayerService service) {
            this.service = service;
        }

        public PlayerService getService() {
            return service;
        }
    }

    /**
     * Only one listener is held; setEventListener replaces any earlier one, and null silences all
     * events.
     */
    public interface EventListener {
        void onBufferingChanged(boolean isBuffering);

        void onCompletion();

        void onError();
    }

    private static class EventHandler implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        final PlayerService service;

        private EventHandler(PlayerService service) {
            this.service = service;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // The notification is posted here, so a file that never prepares never puts the
            // service in the foreground.
            service.mIsLoaded = true;
            if (service.mEventListener != null) {
                service.mEventListener.onBufferingChanged(false);
            }

            mp.start();
            service.putNotification();

            // Start comes before the seek, and only a positive offset seeks; with playFile(file,
            // system, 30000) the track starts and then jumps to 30 seconds.
            if (service.mStartPosition > 0) {
                mp.seekTo(service.mStartPosition);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (service.mEventListener != null) {
                service.mEventListener.onCompletion();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            boolean handled = false;
            // Only these five codes are reported, and only when a listener is set; an unknown main
            // code carries its detail in extra. Returning false makes MediaPlayer call the
            // completion listener afterwards.
            switch (what == MediaPlayer.MEDIA_ERROR_UNKNOWN ? extra : what) {
                // For example, MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO matches the IO case,
                // as does a direct MEDIA_ERROR_SERVER_DIED; UNKNOWN with any other extra falls
                // through unhandled.
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                case MediaPlayer.MEDIA_ERROR_IO:
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    if (service.mEventListener != null) {
                        service.mEventListener.onError();
                        handled = true;
                    }
            }

            return handled;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            SELog.d("On info: ", what);
            boolean handled = false;
            // Buffering start and end become onBufferingChanged(true) and
            // onBufferingChanged(false). Both count as handled even with no listener set, while
            // every other info code is only logged and returns false.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    handled = true;
                    SELog.w("Buffering");
                    if (service.mEventListener != null) {
                        service.mEventListener.onBufferingChanged(
                                what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                    }
            }

            return handled;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Percent updates are only logged and never reach the listener.
            SELog.d("Buffering update: ", percent);
        }
    }

    public static class PlayerControlReceiver extends BroadcastReceiver {

        final PlayerService service;

        public PlayerControlReceiver(PlayerService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Next and previous pass the filter but do nothing; toggle, and any unlisted action,
            // switches between play and pause.
            switch (action) {
                case ACTION_PLAY_NEXT:
                    break;
                case ACTION_PLAY_PREVIOUS:
                    break;
                case ACTION_TOGGLE_PLAYBACK:
                default:
                    service.togglePlayPause();
            }
        }


    }

}
