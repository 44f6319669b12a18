package com.velvatra.superexplorer2.filesystem.local.root;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a rooted device's shell, used only by tests: a shell script that puts a folder of
 * stand-in tools first on the PATH and runs the host's /bin/sh, an su that runs the command it is
 * given, and a busybox that runs the applet it is given as the host's command. Console is pointed at
 * them by its "console.shell" and "console.su" settings. Its mount only writes its arguments to
 * mount.log in the folder; the shell hands it the mounts asked of the app's own busybox too.
 */
public final class RootShell {

	private RootShell() {
	}

	public static void install(File dir) throws IOException {
		File bin = new File(dir, "bin");
		bin.mkdirs();
		script(new File(bin, "su"), "[ \"$1\" = \"-c\" ] && shift\nexec \"$@\"\n");
		// mount records what it is asked and changes nothing: a remount must not touch this machine
		script(new File(bin, "mount"), "echo \"$@\" >> \"" + new File(dir, "mount.log").getAbsolutePath() + "\"\n");
		script(new File(bin, "busybox"), "[ $# -eq 0 ] && { echo 'BusyBox v1.36.1 (stand-in) multi-call binary.'; exit 0; }\nexec \"$@\"\n");
		File shell = new File(dir, "sh");
		// the C locale gives ls busybox's fixed column layout; the app's own busybox's mount is
		// turned to the recording mount, and a shell without CAP_SYS_ADMIN could mount nothing else
		script(shell, "PATH=\"" + bin.getAbsolutePath() + ":$PATH\"\nLC_ALL=C\nexport PATH LC_ALL\nunset TIME_STYLE\n"
				+ "sed -u 's|[^ ]*/busybox mount |mount |' | setpriv --bounding-set -sys_admin /bin/sh \"$@\"\n");
		System.setProperty("console.shell", shell.getAbsolutePath());
		System.setProperty("console.su", new File(bin, "su").getAbsolutePath());
		reset();
	}

	/** Ends the Console's shell and forgets the Console, so the next test starts a new one. */
	public static void uninstall() {
		System.clearProperty("console.shell");
		System.clearProperty("console.su");
		reset();
	}

	private static void reset() {
		Process process = ReflectionHelpers.getStaticField(Console.class, "console");
		if (process != null) {
			process.destroy();
		}
		ReflectionHelpers.setStaticField(Console.class, "console", null);
		ReflectionHelpers.setStaticField(Console.class, "instance", null);
	}

	private static void script(File file, String body) throws IOException {
		Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes(StandardCharsets.UTF_8));
		file.setExecutable(true);
	}
}
