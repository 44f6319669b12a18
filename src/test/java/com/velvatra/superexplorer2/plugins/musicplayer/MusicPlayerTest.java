/*
 * Checks the music player activity against its playback service under Robolectric. Before each
 * test the shadow media player reports every source as 60000 ms long and ready at once, the
 * service is created directly, and binding to PlayerService is wired to that instance's binder, so
 * activity and test share one service. The first test opens b.mp3 in a folder of three songs and a
 * cover image, then checks title, play state, wrap-around next and previous, pause, and the
 * foreground notification's one action. The second raises an error on the service's player and
 * checks the shown message.
 */
package com.velvatra.superexplorer2.plugins.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

	PlayerService service;

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	@Before
	public void audioDeviceAndService() {
		// every song lasts a minute and prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(PlayerService.class);
		// Without this mapping the activity's bindService would not connect to the instance the
		// test inspects.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), service.onBind(null));
	}

	private String playing() {
		// Called only after isPlaying() holds in each check.
		return service.getPlayingFile().getName();
	}

	@Test
	public void playsTheSongAndStepsThroughItsFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "music");
		dir.mkdirs();
		// cover.jpg sits beside the songs to show a non-audio file is left out of the playlist.
		for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "cover.jpg"}) {
			Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
		}
		// this test's storage (each test gets its own folder)
		StorageManager.getInstance().refresh();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "b.mp3")), "audio/mpeg");
		// started directly: the start command would also make a second PlayerService of its own
		MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, view).setup().get();

		waitFor("playback", () -> service.isPlaying());
		// Three: only the mp3 files, not cover.jpg.
		assertEquals(3, player.mAllFiles.size());
		assertEquals("b.mp3", playing());
		assertEquals("b.mp3", ((TextView) player.findViewById(R.id.title)).getText().toString());
		// State 1 while playing; after the pause below it is 0.
		assertEquals(1, player.mPlayPause.getState());

		// next wraps from the last song to the first, previous wraps back
		player.findViewById(R.id.btn_next).performClick();
		// Songs order as a, b, c: next from b gives c, next from c wraps to a, previous from a
		// wraps back to c.
		waitFor("c playing", () -> service.isPlaying() && "c.mp3".equals(playing()));
		player.findViewById(R.id.btn_next).performClick();
		waitFor("a playing", () -> service.isPlaying() && "a.mp3".equals(playing()));
		player.findViewById(R.id.btn_previous).performClick();
		waitFor("c playing again", () -> service.isPlaying() && "c.mp3".equals(playing()));

		// Pausing takes effect within the click, so it is asserted without waiting.
		player.findViewById(R.id.btn_play).performClick();
		assertFalse(service.isPlaying());
		assertEquals(0, player.mPlayPause.getState());

		// the notification names the song, and its one control, play/pause, resumes it
		android.app.Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();
		assertEquals("c.mp3", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
		assertEquals(1, shown.actions.length);
		// in a channel, as Android 8 and newer require of a foreground service's notification
		assertTrue(service.getSystemService(android.app.NotificationManager.class).getNotificationChannel(shown.getChannelId()) != null);
		// Sending the action's PendingIntent and idling the looper delivers it to the service,
		// which resumes.
		shown.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPlaying());
	}

	/** A device reports most playback errors as "unknown" with the cause in the detail code; the player shows it. */
	@Test
	public void anUnknownErrorWithItsCauseInTheDetailIsShown() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		Files.write(song.toPath(), new byte[]{1, 2, 3});
		StorageManager.getInstance().refresh();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
		MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, view).setup().get();
		waitFor("playback", () -> service.isPlaying());
		// The field is read by reflection to reach its shadow; the name must match PlayerService's
		// field.
		java.lang.reflect.Field mediaPlayer = PlayerService.class.getDeclaredField("mMediaPlayer");
		mediaPlayer.setAccessible(true);
		// what = MEDIA_ERROR_UNKNOWN, extra = MEDIA_ERROR_IO.
		Shadows.shadowOf((MediaPlayer) mediaPlayer.get(service)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// The message appears in the artist line, not the title.
		assertEquals(player.getString(R.string.unable_to_play), ((TextView) player.findViewById(R.id.artist)).getText().toString());
	}
}
