/*
 * Runs shell commands for the app through one long-lived shell process, optionally raised to root,
 * and prefixes them with the app's bundled busybox, a system busybox or nothing. The single
 * instance is built lazily. Its constructor starts a plain shell, installs and tests the bundled
 * busybox (falling back to a system one), and then probes SELinux mode and whether su exists.
 * Every command is wrapped so that the shell prints an OK or Error marker line, and the reader
 * collects stdout until one of those markers ends the output. The process and its three streams
 * are static and are swapped as a group when switching to or from root.
 */
package com.velvatra.superexplorer2.filesystem.local.root;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SUDeniedException;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class Console {

    /**
     * Values for busyboxState, and for the busybox argument of execute, that pick the prefix
     * placed before each command.
     */
    public static final int BUSYBOX_OWN = 0;
    public static final int BUSYBOX_SYSTEM = 1;
    public static final int BUSYBOX_NONE = 2;

    /**
     * One shell process and its streams, shared by every caller; su() and unsu() replace all four
     * together.
     */
    private static Process console;
    private static InputStreamReader stdout;
    private static InputStreamReader stderr;
    private static OutputStream stdin;
    private static int busyboxState;

    private boolean isRooted;
    private boolean isSuDenied;
    private boolean seLinuxEnforcing;
    private boolean su;

    private static Console instance;

    public static final int BUFFER_SIZE = 16384;

    final private String BUSYBOX_LOCAL_CMD;
    /**
     * For example, the prefix "busybox" and the command "ls /" give a script that runs "busybox ls
     * /" and then prints "OK" on success or "Error" on failure, so the end of stdout marks where
     * the command's output ends.
     */
    private static final String CMD_WRAP = "if ( %s %s ); then\necho OK\nelse\necho Error\nfi\n";
    private static final String OK = "OK\n";
    private static final String ERR = "Error\n";
    private final String BUSYBOX_SYSTEM_CMD = "busybox";
    private final String BUSYBOX_NONE_CMD = "";
    private File busybox;

    /**
     * Set only while a thread is writing to or reading from the shell, so holdsLock() can tell
     * whether a command is in flight.
     */
    private volatile Thread currentHolder;

    /**
     * The shell to start; the system properties "console.shell" and "console.su" name a shell and
     * an su on a host without Android's.
     */
    private static String shell() {
        return System.getProperty("console.shell", "/system/bin/sh");
    }

    /**
     * The streams must be assigned before checkBusybox(), because that check runs commands through
     * them. If it fails, the copied binary is deleted and the system busybox is probed instead.
     */
    private Console() throws IOException {
        super();
        BUSYBOX_LOCAL_CMD = Utils.appendPathSegment(SEApp.get().getFilesDir().getAbsolutePath(),
                "busybox");

        console = Runtime.getRuntime().exec(shell());
        stdout = new InputStreamReader(console.getInputStream());
        stderr = new InputStreamReader(console.getErrorStream());
        stdin = console.getOutputStream();

        su = false;

        busybox = new File(BUSYBOX_LOCAL_CMD);

        SharedPreferences prefs = SEApp.getPreferences();

        try {
            checkBusybox();
        } catch (Exception e) {
            SELog.w(e);
            if (busybox.exists()) busybox.delete();
            setSystemBusybox(prefs);
        }

        seLinuxEnforcing = checkSELinux();
        isRooted = findBinary("su");
        // Starts as denied when no su binary was found; su() may later set it when the root shell
        // cannot be started.
        isSuDenied = !isRooted;
    }

    /**
     * Stores use_system_busybox as true whether a usable system busybox was found or busyboxState
     * became BUSYBOX_NONE.
     */
    private void setSystemBusybox(SharedPreferences prefs) {
        if (checkSystemBusybox()) {
            busyboxState = BUSYBOX_SYSTEM;
        } else {
            busyboxState = BUSYBOX_NONE;
        }

        if (prefs != null) {
            prefs.edit().putBoolean("use_system_busybox", true).commit();
        }
    }

    /**
     * Copies the busybox asset into app files only when it is absent, then makes it executable.
     * Running "echo test" through it throws if it cannot run, so busyboxState becomes BUSYBOX_OWN
     * only after a successful run.
     */
    private void checkBusybox() throws IOException, CommandFailedException {
        if (!busybox.exists()) {
            Utils.copyStream(
                    SEApp.get().getAssets().open("busybox"),
                    SEApp.get().openFileOutput("busybox", Context.MODE_PRIVATE)
            );
            //make file executable
            String cmd = String.format(CMD_WRAP, "chmod", "775 " + BUSYBOX_LOCAL_CMD);
            // Sent raw, because chmod is already the wrapper's command and no busybox prefix
            // applies yet.
            executeRaw(stdin, stdout, stderr, cmd);
        }

        execute("echo test", BUSYBOX_OWN);
        busyboxState = BUSYBOX_OWN;
    }

    private boolean checkSystemBusybox() {
        boolean available = findBinary(BUSYBOX_SYSTEM_CMD);

        if (available) {
            //check busybox version, 1.x must be at least 1.20
            String ret = "";
            try {
                // An empty command runs bare "busybox", whose first output is parsed for the
                // version.
                ret = execute("", BUSYBOX_SYSTEM);
                int firstPoint = ret.indexOf('.');
                int major = 0;
                try {

                    // The major number sits between the first 'v' and the first dot. For example,
                    // "BusyBox v1.19.4" gives major 1 and minor 19, so 143 rejects it. A part that
                    // fails to parse stays 0, and a major of 0 is never rejected.
                    major = Integer.parseInt(ret.substring(ret.indexOf('v') + 1, firstPoint));
                } catch (Exception e) {}

                int secondPoint = ret.indexOf('.', firstPoint + 1);
                int minor = 0;
                try {
                    minor = Integer.parseInt(ret.substring(firstPoint + 1, secondPoint));
                } catch (Exception e) {}

                try {
                    Integer.parseInt(ret.substring(secondPoint + 1, secondPoint + 2));
                } catch (Exception e) {}

                if (major == 1 && minor < 20) {
                    available = false;
                }
            } catch (Exception e) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Check if a binary is available.
     *
     * @param command the binary to find
     * @return boolean if the binary was found.
     */
    private boolean findBinary(String command) {
        // Checks the fixed directories first. If none has the binary, it runs "which" through the
        // current busybox state; which fails for an unknown name, making the wrapper print Error
        // and execute throw.
        boolean found = findBinaryOld(command);

        if (!found) {
            // check whether the system knows
            try {
                execute("which " + command);
                found = true;
            } catch (Exception e) {
                SELog.w(e);
            }
        }
        return found;
    }

    private static boolean findBinaryOld(String command) {
        String dirs[] = {
                "/sbin",
                "/system/bin",
                "/system/xbin",
                "/data/local/xbin",
                "/data/local/bin",
                "/system/sd/xbin",
                "/system/bin/failsafe",
                "/data/local"
        };
        for (String dir : dirs) {
            if (new File(dir, command).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A readable /sys/fs/selinux/enforce decides at once from its first byte. If the file is
     * missing or a read fails, getenforce is asked when Utils.isKitKat() is true, and any output
     * not starting with "Permissive" counts as enforcing. Otherwise the result is permissive.
     */
    private boolean checkSELinux() {
        boolean enforcing = true;

        File enforceFile = new File("/sys/fs/selinux/enforce");
        if (enforceFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(enforceFile);

                // 1 = enforcing, 0 = permissive
                enforcing = is.read() == '1';
                return enforcing;

            } catch (IOException e) {
                SELog.w(e);
            } finally {
                Utils.closeStream(is);
            }
        }

        if (Utils.isKitKat()) {
            try {
                String ret = execute("getenforce", BUSYBOX_NONE);
                SELog.i("SELinux status: ", ret);
                enforcing = !ret.startsWith("Permissive");
            } catch (Exception e) {
                SELog.w(e);
            }
        } else {
            enforcing = false;
        }

        return enforcing;
    }

    /**
     * Synchronized so that only one shell is ever started. The constructor's IOException reaches
     * callers as an SEException.
     */
    public static synchronized Console getInstance() throws SEException {
        if (instance == null) {
            try {
                instance = new Console();
            } catch (IOException e) {
                throw new SEException(R.string.internal_application_error, e);
            }
        }
        return instance;
    }

    public boolean busyboxAvailable() {
        // With the bundled copy, the file is checked again on each call, since it could be deleted
        // after the startup test.
        if (busyboxState == BUSYBOX_OWN)
            return busybox.exists();
        else
            return (busyboxState != BUSYBOX_NONE);
    }

    /**
     * Any failure to build the instance reads as no root, and in isSuDenied as denied.
     */
    public static boolean rootAccessAvailable() {
        try {
            return getInstance().isRooted;
        } catch (SEException ignore) {}
        return false;
    }

    public static boolean isSuDenied() {
        try {
            return getInstance().isSuDenied;
        } catch (SEException ignore) {}
        return true;
    }

    public boolean holdsLock() {
        return currentHolder != null;
    }

    /**
     * Writes the 0x03 control character to the shell. It is not synchronized, so it can be called
     * while another thread is blocked inside executeRaw.
     */
    public void ETXSignal() {
        try {
            stdin.write(0x03);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isEnforcing() {
        return seLinuxEnforcing;
    }

    public boolean hasSu() {
        return su;
    }

    /**
     * Starts "su -c <shell>" (the su name can be overridden by the console.su property) and proves
     * it with "echo test" before closing the old shell. On failure the old non-root shell stays in
     * use, the new process is destroyed, and isSuDenied becomes true.
     */
    public synchronized boolean su() throws SEException {
        if (!isRooted) {
            throw SEException.accessDenied(null);
        }

        if (!su) {
            Process _console = null;
            try {
                currentHolder = Thread.currentThread();
                _console = Runtime.getRuntime().exec(
                        new String[]{System.getProperty("console.su", "su"), "-c", shell()});

                InputStreamReader _stdout = new InputStreamReader(_console.getInputStream());
                InputStreamReader _stderr = new InputStreamReader(_console.getErrorStream());
                OutputStream _stdin = _console.getOutputStream();

                execute(_stdin, _stdout, _stderr, "echo test");

                stdout.close();
                stderr.close();
                stdin.close();
                console.destroy();

                console = _console;
                stdout = _stdout;
                stderr = _stderr;
                stdin = _stdin;

                su = true;
            } catch (final Exception su_e) {
                isSuDenied = true;

                // Make sure we clean up before throwing
                if (_console != null)
                    _console.destroy();
                throw new SUDeniedException(su_e);
            } finally {
                currentHolder = null;
            }
        }

        return su;
    }

    /**
     * Replaces the root shell with a fresh plain shell. Its only caller is executeRaw, after a
     * write to the root shell fails.
     */
    private boolean unsu() throws IOException {
        if (isRooted && su) {
            Process _console;
            try {
                _console = Runtime.getRuntime().exec(shell());

                InputStream _stdout = _console.getInputStream();
                InputStream _stderr = _console.getErrorStream();
                OutputStream _stdin = _console.getOutputStream();

                stdout.close();
                stderr.close();
                stdin.close();
                console.destroy();

                console = _console;
                stdout = new InputStreamReader(_stdout);
                stderr = new InputStreamReader(_stderr);
                stdin = _stdin;

                su = false;
            } catch (IOException io_ex) {
                SELog.w(io_ex);
                throw new IOException(ResUtils.getString(R.string.no_root_access_available));
            }
        }
        return su;
    }

    /**
     * Uses the busybox mode chosen at startup.
     */
    public synchronized String execute(final String cmd) throws IOException, CommandFailedException {
        return execute(cmd, busyboxState);
    }

    public synchronized String execute(final String cmd, final int busyboxVersion)
            throws IOException, CommandFailedException {
        return execute(stdin, stdout, stderr, cmd, busyboxVersion);
    }

    private synchronized String execute(final OutputStream stdin, final InputStreamReader stdout,
                                        final InputStreamReader stderr, final String cmd) throws IOException,
            CommandFailedException {
        return execute(stdin, stdout, stderr, cmd, busyboxState);
    }

    /**
     * Maps the busybox mode to a prefix; any value other than BUSYBOX_OWN or BUSYBOX_SYSTEM runs
     * the command unprefixed.
     */
    private synchronized String execute(final OutputStream stdin, final InputStreamReader stdout,
                                        final InputStreamReader stderr, final String cmd,
                                        final int busybox)
            throws IOException, CommandFailedException {
        final String command;

        switch (busybox) {
            case BUSYBOX_OWN:
                command = BUSYBOX_LOCAL_CMD;
                break;
            case BUSYBOX_SYSTEM:
                command = BUSYBOX_SYSTEM_CMD;
                break;
            default:
                command = BUSYBOX_NONE_CMD;
        }

        String command_wrapped = String.format(CMD_WRAP, command, cmd);

        SELog.d(cmd);
        return executeRaw(stdin, stdout, stderr, command_wrapped);
    }

    /**
     * Discards stale output, sends the script and reads stdout. If the output starts with the
     * Error marker, it throws with stderr text when some is ready. Otherwise it reads until the
     * text ends with OK or Error. The returned string keeps that final marker, and a trailing
     * Error only logs stderr without throwing.
     */
    private synchronized String executeRaw(final OutputStream stdin, final InputStreamReader stdout,
                                           final InputStreamReader stderr, final String cmd) throws IOException,
            CommandFailedException {
        StringBuilder ret;
        try {
            currentHolder = Thread.currentThread();
            flushStream(stderr);
            flushStream(stdout);

            try {
                stdin.write(cmd.getBytes());
            } catch (IOException e) {
                // A broken pipe to the root shell drops back to a plain shell before reporting
                // that root was lost.
                if (su) {
                    unsu();
                    throw new CommandFailedException(ResUtils.getString(R.string.no_root_access_available));
                } else {
                    throw e;
                }
            }
            stdin.flush();

            ret = readStdOut(stdout, BUFFER_SIZE);

            // Check for success or failure
            if (ret.indexOf(ERR) == 0) {

                if (stderr.ready()) {
                    StringBuilder err = readStdErr(stderr, BUFFER_SIZE / 16);
                    SELog.w(err);
                    throw new CommandFailedException(err.toString());
                } else
                    throw new CommandFailedException();
            }

            while (!endsWith(ret, OK) && !endsWith(ret, ERR))
                ret.append(readStdOut(stdout, BUFFER_SIZE));

            //Check if the error was caught
            if (endsWith(ret, ERR)) {
                if (stderr.ready()) {
                    StringBuilder err = readStdErr(stderr, BUFFER_SIZE / 16);
                    SELog.w(err);
                }
            }

            SELog.d(ret);
            return ret.toString();
        } catch (InterruptedException e) {
            // The Thread.sleep in readStream is where an interrupt lands; it reaches callers as
            // InterruptedIOException.
            throw new InterruptedIOException(ResUtils.getString(R.string.operation_aborted_by_user));
        } finally {
            currentHolder = null;
        }
    }

    /**
     * For example, with "OK\n" as data and suffix, the offset is 0 and the match at 0 gives true.
     * With "K\n", the offset is -1, and indexOf never returns -1 as a match, so the result is
     * false.
     */
    private static boolean endsWith(StringBuilder data, String suffix) {
        int offset = data.length() - suffix.length();
        return data.indexOf(suffix, offset) == offset;
    }

    public synchronized void write(OutputStream stdin, char chr) throws IOException {
        try {
            currentHolder = Thread.currentThread();
            stdin.write(chr);
            stdin.flush();
        } finally {
            currentHolder = null;
        }
    }

    /**
     * Drains whatever is ready so that leftovers from an earlier command are not mistaken for the
     * next command's output. It stops when nothing is ready or the stream ends.
     */
    private void flushStream(InputStreamReader stream) {
        try {
            if (stream.ready()) {
                char[] buf = new char[1024];

                while (stream.read(buf) != -1 && stream.ready()) ;
            }
        } catch (IOException io_ex) {
            SELog.w(io_ex);
        }
    }

    private StringBuilder readStdOut(InputStreamReader stdout, int bufferSize)
            throws IOException, InterruptedException {
        return readStream(stdout, bufferSize);
    }

    private StringBuilder readStdErr(InputStreamReader stderr, int bufferSize)
            throws IOException, InterruptedException {
        return readStream(stderr, bufferSize);
    }

    /**
     * Keeps reading while more is ready. The 10 ms pause gives the shell time to emit more so that
     * ready() stays true across bursts. End of stream means the shell has exited and is reported
     * as no root access.
     */
    private StringBuilder readStream(InputStreamReader stream, int bufferSize)
            throws IOException, InterruptedException {
        char[] buf = new char[bufferSize];

        StringBuilder res = new StringBuilder();
        int ret;

        do {
            if ((ret = stream.read(buf)) == -1) {
                throw new IOException(ResUtils.getString(R.string.root_access_is_not_available));
            }
            Thread.sleep(10);
            res = res.append(buf, 0, ret);
        } while (stream.ready());

        return res;
    }

}
