/*
 * Runs a Streamer inside an Android service and keeps the service in the foreground while it
 * serves. Callers get the instance through bind(), which reuses the static sInstance or binds with
 * auto-create. stream() then hands the sources to the Streamer and posts the notification. The
 * notification's stop action re-enters onStartCommand with extra_id 1, which clears sInstance,
 * unbinds and stops the service. The Streamer's events promote the service to the foreground or
 * schedule dropping it, and onDestroy stops the Streamer on a new thread.
 */
package com.velvatra.superexplorer2.files.stream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/*
NOTE: Call onFileDeleted() before a file is deleted, so that the streamer
can drop that file.
 */
public class MediaStreamingService extends Service implements StreamServer.EventListener{

    /**
     * Holds this service, so getService() hands local clients the same instance.
     */
    private final MediaStreamingBinder binder = new MediaStreamingBinder(this);
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stays null if socket creation failed in onCreate, so stream() and onFileDeleted() check it
     * before use.
     */
    Streamer streamer;
    /**
     * Set only in onServiceConnected and cleared by the stop action; bind() and onFileDeleted()
     * read it.
     */
    static MediaStreamingService sInstance;
    private static ServiceConnection sServiceConnection;

    /**
     * Scheduled by onPoolEmpty and cancelled by onStartServe; it removes the notification and
     * leaves foreground, but does not stop the service.
     */
    private ScheduledRunnable stopTask = new ScheduledRunnable(5000) {
        @Override protected void runBitchRun() {
            stopForeground(true);
        }
    };

    /**
     * Each field is read once into a local, so the null check and the call use the same reference;
     * with no service or no streamer nothing happens.
     */
    public static void onFileDeleted(SEFile file) {
        final MediaStreamingService instance = sInstance;
        final Streamer s = instance != null ? instance.streamer : null;
        if (s != null) s.delete(file);
    }

    /**
     * With a live instance the callback runs at once; otherwise it runs later, from
     * onServiceConnected.
     */
    public static void bind(final ServiceBinder serviceBinder) {
        if (sInstance != null) serviceBinder.onBind(sInstance);
        else {
            final Context context = SEApp.get();
            final Intent serviceIntent = new Intent(context, MediaStreamingService.class);
            sServiceConnection = new ServiceConnection() {
                @Override public void onServiceDisconnected(ComponentName name) {}

                @Override public void onServiceConnected(ComponentName name, IBinder service) {
                    sInstance = ((MediaStreamingBinder) service).getService();
                    serviceBinder.onBind(sInstance);
                }
            };
            // Binds through the application context, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            context.bindService(serviceIntent, sServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            streamer = new Streamer();
            streamer.setEventListener(this);
        } catch (IOException e) {
            SELog.e(e);
            Toast.makeText(this, "Can't create streaming socket", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the notification's stop PendingIntent carries extra_id 1; any other start just
        // returns.
        if (intent.getIntExtra("extra_id", 0) == 1) {
            stopForeground(true);
            // Clearing sInstance first makes the next bind() create a fresh binding instead of
            // reusing a stopping service.
            sInstance = null;
            if (sServiceConnection != null) {
                SEApp.get().unbindService(sServiceConnection);
                sServiceConnection = null;
            }
            stopSelf();
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    public void stream(Intent intent, List<StreamSource> streamSources, FileSystem fileSystem) {
        if (streamer != null) {
            streamer.setStreamSrc(streamSources, fileSystem);

            putNotification(intent);
        }
    }

    public void stream(Intent intent, StreamSource streamSource, FileSystem fileSystem) {
        // Wraps the single source in a one-element fixed-size list.
        stream(intent, Arrays.asList(streamSource), fileSystem);
    }

    /**
     * A new serve cancels a pending stopTask and re-promotes the service with the existing
     * builder; before any stream() call the builder is null and nothing is posted.
     */
    @Override public void onStartServe() {
        stopTask.cancel(false);
        if (notificationBuilder != null) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            startForeground(876123, notificationBuilder.build());
        }
    }

    @Override public void onPoolEmpty() {
        stopTask.runDelayedOnce();
    }

    /**
     * Builds the notification only on the first call and just re-posts it afterwards, so the
     * intent is used only once, as the tap target that reopens the caller's activity.
     */
    void putNotification(Intent intent) {
        if (notificationBuilder == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                    new Intent(this, MediaStreamingService.class).putExtra("extra_id", 1), PendingIntent.FLAG_IMMUTABLE);
            // Android 8 and newer post a notification only in an existing channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                        "streaming", ResUtils.getString(R.string.streaming_server_active), NotificationManager.IMPORTANCE_LOW));
            }
            notificationBuilder = new NotificationCompat.Builder(this, "streaming");
            notificationBuilder.setContentTitle(ResUtils.getString(R.string.streaming_server_active))
                    .setContentText(ResUtils.getString(R.string.streaming_server_active_description))
                    .addAction(R.drawable.ic_close_white, ResUtils.getString(R.string.stop), pendingIntent)
                    .setSmallIcon(R.drawable.ic_ethernet_white);
            // Notification action buttons do not show before Jelly Bean, so there a tap on the
            // notification itself stops the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setContentIntent(pendingIntent)
                        .setContentText(ResUtils.getString(R.string.tap_here_to_stop));
            } else {
                final PendingIntent resumePending = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                        .bigText(ResUtils.getString(R.string.streaming_server_active_description));
                notificationBuilder.setStyle(bigTextStyle).setContentIntent(resumePending);
            }
        }
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        // Uses the same id as onStartServe, so both calls update one notification.
        startForeground(876123, notificationBuilder.build());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (streamer != null) {
            // stop() runs on its own thread rather than on the thread calling onDestroy.
            new Thread() {
                @Override public void run() {
                    streamer.stop();
                    streamer = null;
                }
            }.start();
        }
    }

    /**
     * The cast in onServiceConnected works only when the client shares this process.
     */
    public static class MediaStreamingBinder extends Binder {

        final MediaStreamingService service;

        public MediaStreamingBinder(MediaStreamingService streamingService) {
            this.service = streamingService;
        }

        public MediaStreamingService getService() {
            return service;
        }
    }

    /**
     * Called with the running service, either synchronously or after the connection completes.
     */
    public interface ServiceBinder {
        void onBind(MediaStreamingService service);
    }
}
