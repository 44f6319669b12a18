package com.velvatra.superexplorer2.filesystem.storage;

import com.velvatra.superexplorer2.common.exceptions.Exceptions;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.local.root.CommandFailedException;
import com.velvatra.superexplorer2.filesystem.local.root.Console;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One mount: block device, mount directory, file system type and options. Parsed from a line of
 * /proc/mounts ("device path type options 0 0") or of the "mount" command
 * ("device on path type type (options)").
 */
public class MountPoint {

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private final String mDevicePath;
    private final String mPath;
    private final String mType;
    private List<String> mOptions;

    private MountPoint(String devicePath, String path, String type, String options) {
        mDevicePath = devicePath;
        mPath = path;
        mType = type;
        mOptions = Arrays.asList(options.split(","));
    }

    /**
     * Returns null for lines that describe no mount.
     */
    public static MountPoint parse(String line) {
        if (line == null) {
            return null;
        }
        String[] tokens = WHITESPACE.split(line.trim());
        if (tokens.length >= 6 && "on".equals(tokens[1]) && "type".equals(tokens[3])) {
            // mount command: "device on path type fstype (options)"
            String options = tokens[5];
            if (options.startsWith("(") && options.endsWith(")")) {
                options = options.substring(1, options.length() - 1);
            }
            return new MountPoint(tokens[0], unescape(tokens[2]), tokens[4], options);
        } else if (tokens.length >= 4 && tokens[1].startsWith("/")) {
            // /proc/mounts: "device path fstype options dump pass"
            return new MountPoint(tokens[0], unescape(tokens[1]), tokens[2], tokens[3]);
        }
        return null;
    }

    /**
     * /proc/mounts writes spaces and tabs in paths as octal escapes, e.g. "\040".
     */
    private static String unescape(String path) {
        if (path.indexOf('\\') < 0) {
            return path;
        }
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && isOctal(path, i + 1)) {
                sb.append((char) Integer.parseInt(path.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isOctal(String s, int start) {
        if (start + 3 > s.length()) {
            return false;
        }
        for (int i = start; i < start + 3; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '7') {
                return false;
            }
        }
        return true;
    }

    public String getPath() {
        return mPath;
    }

    public String getDevicePath() {
        return mDevicePath;
    }

    public String getType() {
        return mType;
    }

    public boolean isMountedRW() {
        return mOptions.contains("rw");
    }

    /**
     * FUSE-backed emulated storage (fuse, sdcardfs), which cannot be remounted.
     */
    public boolean isFuse() {
        return mType.startsWith("fuse") || "sdcardfs".equals(mType);
    }

    /**
     * Remounts read-write or read-only as root.
     */
    public void remount(boolean write) throws SEException {
        Console console = Console.getInstance();
        console.su();
        try {
            console.execute(String.format("mount -o remount,%s \"%s\" \"%s\"", write ? "rw" : "ro",
                    mDevicePath, mPath));
        } catch (IOException | CommandFailedException e) {
            throw Exceptions.remountError(mPath, e);
        }
        // keep the options in step with the new state
        String state = write ? "rw" : "ro";
        String[] options = mOptions.toArray(new String[mOptions.size()]);
        boolean found = false;
        for (int i = 0; i < options.length; i++) {
            if ("rw".equals(options[i]) || "ro".equals(options[i])) {
                options[i] = state;
                found = true;
            }
        }
        mOptions = found ? Arrays.asList(options) : Arrays.asList(state);
    }

    @Override
    public String toString() {
        return mDevicePath + " " + mPath + " " + mType + " " + mOptions;
    }
}
