package com.velvatra.superexplorer2.files.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.plugins.videocast.VideoCast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** One HTTP request on its own connection; the answer's head and body split at the blank line. */
	static String[] get(Uri url, String range) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", url.getPort())) {
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + url.getEncodedPath() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
					+ (range == null ? "" : "Range: " + range + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
			String all = answer.toString("ISO-8859-1");
			int split = all.indexOf("\r\n\r\n");
			return new String[]{all.substring(0, split), all.substring(split + 4)};
		}
	}

	/**
	 * Streaming services that earlier tests' start command made (and never destroyed) keep the fixed port;
	 * their servers are stopped so this test's service can open it.
	 */
	static void stopServersLeftRunning() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!"StreamServer".equals(thread.getName())) continue;
			java.lang.reflect.Field server = thread.getClass().getDeclaredField("this$0");
			server.setAccessible(true);
			Object left = server.get(thread);
			left.getClass().getMethod("stop").invoke(left);
		}
	}

	@Test
	public void videoCastStreamsTheFileWithRanges() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		stopServersLeftRunning();
		MediaStreamingService streaming = Robolectric.setupService(MediaStreamingService.class);
		assertNotNull("port 57871 is taken (another test process, or a service kept by this one)", streaming.streamer);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaStreamingService.class),
				new ComponentName(app, MediaStreamingService.class), streaming.onBind(null));

		File dir = new File(Environment.getExternalStorageDirectory(), "movies");
		dir.mkdirs();
		File video = new File(dir, "my clip.mp4");
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
		Files.write(video.toPath(), bytes);

		// this test's storage (each test gets its own folder)
		StorageManager.getInstance().refresh();
		// opened as a tap in the main screen's panel opens it (not through the start command, which
		// would make a second streaming service of its own): the one viewer of videos starts at once
		Robolectric.buildActivity(SolidExplorer.class).setup();
		while (Shadows.shadowOf(app).getNextStartedActivity() != null) ;
		new OpenManager().open(new LocalFile(video), new LocalFileSystem(), null);
		Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(VideoCast.class.getName(), opened.getComponent().getClassName());
		VideoCast cast = Robolectric.buildActivity(VideoCast.class, opened).setup().get();
		TextView title = cast.findViewById(R.id.title);
		waitFor("file shown", () -> "my clip.mp4".equals(title.getText().toString()));
		assertEquals(cast.getString(R.string.no_chromecast_available), ((TextView) cast.findViewById(R.id.artist)).getText().toString());

		// what VideoCast hands the cast device once a session connects
		Bundle media = OpenManager.prepareFileForCast(cast.getIntent(), cast.getPlayingFile(), cast.getFileSystem());
		ShadowLooper.idleMainLooper();
		Uri url = Uri.parse(media.getString("movie-urls"));
		assertEquals(57871, url.getPort());

		String[] whole = get(url, null);
		assertTrue(whole[0], whole[0].startsWith("HTTP/1.1 200"));
		assertArrayEquals(bytes, whole[1].getBytes(StandardCharsets.ISO_8859_1));

		String[] part = get(url, "bytes=1000-1999");
		assertTrue(part[0], part[0].startsWith("HTTP/1.1 206"));
		assertTrue(part[0], part[0].contains("Content-Range: bytes 1000-1999/5000"));
		assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 2000), part[1].getBytes(StandardCharsets.ISO_8859_1));

		String[] tail = get(url, "bytes=4000-");
		assertTrue(tail[0], tail[0].contains("Content-Range: bytes 4000-4999/5000"));
		assertArrayEquals(Arrays.copyOfRange(bytes, 4000, 5000), tail[1].getBytes(StandardCharsets.ISO_8859_1));

		// an end past the file's last byte is cut to it, in the headers as in the body
		String[] over = get(url, "bytes=4000-9999");
		assertTrue(over[0], over[0].startsWith("HTTP/1.1 206"));
		assertTrue(over[0], over[0].contains("Content-Range: bytes 4000-4999/5000"));
		assertTrue(over[0], over[0].toLowerCase().contains("content-length: 1000"));
		assertArrayEquals(Arrays.copyOfRange(bytes, 4000, 5000), over[1].getBytes(StandardCharsets.ISO_8859_1));

		assertTrue(get(url, "bytes=5000-")[0].startsWith("HTTP/1.1 416"));

		// a file of another folder, never handed over for streaming, is not served
		File other = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(other.toPath(), bytes);
		Uri otherUrl = url.buildUpon().encodedPath(Uri.fromFile(other).getEncodedPath()).build();
		assertTrue(get(otherUrl, null)[0].startsWith("HTTP/1.1 404"));

		// the serving notification is in a channel, as Android 8 and newer require
		String channel = Shadows.shadowOf(streaming).getLastForegroundNotification().getChannelId();
		assertNotNull(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel(channel));
		streaming.onDestroy();
	}
}
