package com.velvatra.superexplorer2.filesystem.local.root;

import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shell commands run through the {@link Console} (busybox applets, as root where needed).
 * Failures come back as {@link SEException}.
 */
public class RootUtils {

	private static final String OK = "OK";
	private static final String ERR = "Error";

	private RootUtils() {
	}

	/**
	 * Lines of "ls -l" for the entries of a directory (numeric owners, hidden entries included),
	 * or null when there are none.
	 */
	public static String[] getDirListing(String dir) throws SEException {
		String path = dir.endsWith("/") ? dir : dir + "/";
		// entries ls could not stat make it fail after listing the others; those lines are kept
		List<String> lines = lines(run("ls -lan " + quote(path), false, true));
		return lines.isEmpty() ? null : lines.toArray(new String[lines.size()]);
	}

	/**
	 * Whether a line of {@link #getDirListing(String)} describes an entry: no "total" header, no
	 * "." or "..".
	 */
	public static boolean isValid(String line) {
		if (line == null) {
			return false;
		}
		line = line.trim();
		if (line.length() < 10 || line.startsWith("total")) {
			return false;
		}
		if ("-dlcbps".indexOf(line.charAt(0)) < 0) {
			return false;
		}
		return !line.endsWith(" .") && !line.endsWith(" ..");
	}

	/**
	 * The "ls -l" entry of the file itself (a directory is not listed).
	 */
	public static LSEntry getLsEntry(RootFile f) throws SEException {
		String path = f.getPath();
		for (String line : lines(run("ls -land " + quote(path), false, false))) {
			if (isValid(line) || "/".equals(path)) {
				String parent = f.getParentPath();
				return new LSEntry(parent != null ? parent : "/", line);
			}
		}
		throw SEException.notFound(f);
	}

	public static void mkdir(String path) throws SEException {
		run("mkdir -p " + quote(path), true);
	}

	public static void mkfile(String path) throws SEException {
		run("touch " + quote(path), true);
	}

	public static void copy(SEFile src, SEFile dst, boolean recursive) throws SEException {
		run((recursive ? "cp -a " : "cp -p ") + quote(src.getPath()) + " " + quote(dst.getPath()), true);
	}

	public static void move(String src, String dst) throws SEException {
		run("mv " + quote(src) + " " + quote(dst), true);
	}

	public static void rename(String src, String dst) throws SEException {
		run("mv " + quote(src) + " " + quote(dst), true);
	}

	public static void deleteFile(String path) throws SEException {
		run("rm -rf " + quote(path), true);
	}

	/**
	 * Copies the bytes of one file (or FIFO) into another; blocks until dd ends.
	 */
	public static void dd(String from, String to) throws SEException {
		run("dd if=" + quote(from) + " of=" + quote(to), true);
	}

	public static void chmod(SEFile f, String octalMode, boolean recursive) throws SEException {
		chmod(Arrays.asList(f), octalMode, recursive);
	}

	public static void chmod(List<SEFile> files, String octalMode, boolean recursive) throws SEException {
		run((recursive ? "chmod -R " : "chmod ") + octalMode + " " + quotePaths(files), true);
	}

	public static void chown(SEFile f, int uid, int gid, boolean recursive) throws SEException {
		chown(Arrays.asList(f), uid, gid, recursive);
	}

	public static void chown(List<SEFile> files, int uid, int gid, boolean recursive) throws SEException {
		run((recursive ? "chown -R " : "chown ") + uid + ":" + gid + " " + quotePaths(files), true);
	}

	public static void createSymLink(String target, String linkPath) throws SEException {
		run("ln -s " + quote(target) + " " + quote(linkPath), true);
	}

	private static String run(String cmd, boolean root) throws SEException {
		return run(cmd, root, false);
	}

	/**
	 * Runs one command; with root set, su is acquired first. Returns the output without the
	 * trailing status line. A command that failed after writing output counts as failed unless
	 * partialOutput is set.
	 */
	private static String run(String cmd, boolean root, boolean partialOutput) throws SEException {
		Console console = Console.getInstance();
		if (root) {
			console.su();
		}
		String out;
		try {
			out = console.execute(cmd);
		} catch (IOException | CommandFailedException e) {
			throw SEException.wrap(e);
		}
		String trimmed = out.trim();
		if (trimmed.endsWith(ERR)) {
			if (!partialOutput) {
				throw SEException.wrap(new CommandFailedException(cmd));
			}
			trimmed = trimmed.substring(0, trimmed.length() - ERR.length());
		} else if (trimmed.endsWith(OK)) {
			trimmed = trimmed.substring(0, trimmed.length() - OK.length());
		}
		return trimmed;
	}

	private static List<String> lines(String output) {
		List<String> result = new ArrayList<>();
		for (String line : output.split("\n")) {
			if (!Utils.isStringEmpty(line.trim())) {
				result.add(line);
			}
		}
		return result;
	}

	private static String quotePaths(List<SEFile> files) {
		StringBuilder sb = new StringBuilder();
		for (SEFile f : files) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(quote(f.getPath()));
		}
		return sb.toString();
	}

	/**
	 * Double-quotes a path for sh, escaping the characters that stay special inside quotes.
	 */
	static String quote(String path) {
		StringBuilder sb = new StringBuilder(path.length() + 2).append('"');
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '"' || c == '\\' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
}
