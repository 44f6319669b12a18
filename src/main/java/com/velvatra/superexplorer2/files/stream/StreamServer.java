/*
 * Serves HTTP over plain sockets: a daemon accept thread takes each connection and starts a daemon
 * worker thread for it. The worker reads the request line and headers, calls serve, writes the
 * answer and closes the socket. Only one request is read per connection, and every answer says
 * Connection: close. Open sockets and their workers are tracked under the mConnections lock, so
 * stop can close them and wait for them. The listener hears onStartServe before each serve and
 * onPoolEmpty when a worker leaves no open connection. After sending, a StreamSource body is
 * released from its thread.
 */
package com.velvatra.superexplorer2.files.stream;

import com.velvatra.superexplorer2.util.SELog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Small HTTP/1.1 server: one accept thread, one thread per connection, one request per
 * connection. Subclasses answer requests in {@link #serve}.
 */
public abstract class StreamServer {

    /**
     * Told when serving starts and when the last connection has ended.
     */
    public interface EventListener {
        void onStartServe();

        void onPoolEmpty();
    }

    /**
     * Status line, headers and body of an answer. The body is not closed after sending: stream
     * sources are kept by the server's owner.
     */
    public static class Response {
        /**
         * Written after "HTTP/1.1 " exactly as given, e.g. "206 Partial Content".
         */
        public String status;
        public String mimeType;
        public InputStream data;
        /**
         * Keeps insertion order, so headers go out in the order they were added; put replaces an
         * earlier header only when the name matches exactly, case included.
         */
        public final Map<String, String> header = new LinkedHashMap<>();

        public Response(StreamServer server, String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }

    /**
     * 64 KiB, used both for the output buffer and for each body read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final ServerSocket mServerSocket;
    private final File mWwwRoot;
    private final Thread mAcceptThread;
    private final List<Socket> mConnections = new ArrayList<>();
    private final List<Thread> mWorkers = new ArrayList<>();
    private volatile EventListener mEventListener;
    /**
     * Set by stop; the accept loop and startConnection check it, so a connection accepted during
     * shutdown is closed at once.
     */
    private volatile boolean mStopped;

    public StreamServer(int port, File wwwRoot) throws IOException {
        mWwwRoot = wwwRoot;
        mServerSocket = new ServerSocket(port);
        mServerSocket.setReuseAddress(true);

        mAcceptThread = new Thread("StreamServer") {
            @Override
            public void run() {
                // accept blocks; stop closes the socket, which makes accept throw, and the loop
                // then ends because mStopped is already true.
                while (!mStopped) {
                    try {
                        Socket socket = mServerSocket.accept();
                        startConnection(socket);
                    } catch (IOException e) {
                        // Exceptions caused by stop closing the socket are not logged.
                        if (!mStopped) {
                            SELog.w(e);
                        }
                    }
                }
            }
        };
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    /**
     * Answers one request.
     *
     * @param uri    decoded path, without the query
     * @param header request headers, names in lower case
     * @param parms  query parameters
     * @param files  uploaded files (none: request bodies are not read)
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    public File getWwwRoot() {
        return mWwwRoot;
    }

    /**
     * Closes the socket and every connection, waits for the threads, then calls
     * {@link #onDestroy()}. Blocks; not for the UI thread.
     */
    public void stop() {
        // Set first, so the accept loop and new connections see the shutdown before the socket
        // closes.
        mStopped = true;
        try {
            mServerSocket.close();
        } catch (IOException e) {
            SELog.i(e);
        }
        List<Thread> workers;
        synchronized (mConnections) {
            // Closing the sockets makes blocked reads and writes in the workers fail, so those
            // threads end and can be joined.
            for (Socket socket : mConnections) {
                closeQuietly(socket);
            }
            // Copied under the lock because finishing workers remove themselves from mWorkers
            // while stop waits.
            workers = new ArrayList<>(mWorkers);
        }
        try {
            mAcceptThread.join();
            for (Thread worker : workers) {
                worker.join();
            }
        } catch (InterruptedException e) {
            SELog.i(e);
        }
        // Runs even when a join was interrupted.
        onDestroy();
    }

    /**
     * Called once the server has stopped.
     */
    protected void onDestroy() {
    }

    private void startConnection(final Socket socket) {
        Thread worker = new Thread("StreamServer connection") {
            @Override
            public void run() {
                try {
                    handle(socket);
                } catch (IOException e) {
                    // the client went away
                    SELog.i(e);
                } finally {
                    closeQuietly(socket);
                    boolean empty;
                    // Removal and the emptiness check share one lock, so the worker that empties
                    // the list sees it empty; the listener is then called outside the lock.
                    synchronized (mConnections) {
                        mConnections.remove(socket);
                        mWorkers.remove(this);
                        empty = mConnections.isEmpty();
                    }
                    EventListener listener = mEventListener;
                    if (empty && listener != null) {
                        listener.onPoolEmpty();
                    }
                }
            }
        };
        worker.setDaemon(true);
        // The stopped check and the registration share the lock with stop, so a socket is either
        // closed here or is in the list that stop closes.
        synchronized (mConnections) {
            if (mStopped) {
                closeQuietly(socket);
                return;
            }
            mConnections.add(socket);
            mWorkers.add(worker);
        }
        worker.start();
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();

        String requestLine = readLine(in);
        // Empty request line, or a stream that ends at once: nothing is sent, and the worker's
        // finally closes the socket.
        if (requestLine == null || requestLine.length() == 0) {
            return;
        }
        // E.g. "GET /a.mp4?x=1 HTTP/1.1" gives method GET and target "/a.mp4?x=1"; the protocol
        // version is not used.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            sendError(socket.getOutputStream(), "400 Bad Request");
            return;
        }
        String method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];

        Properties header = new Properties();
        String line;
        // Headers end at the first empty line; a line without a colon, or one starting with a
        // colon, is dropped, and a repeated name keeps its last value.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }

        Properties parms = new Properties();
        int query = target.indexOf('?');
        String path = target;
        if (query >= 0) {
            // E.g. "/a%20b?q=c+d" gives path "/a b" and q = "c d"; '+' turns into a space only in
            // the query.
            decodeParms(target.substring(query + 1), parms);
            path = target.substring(0, query);
        }
        path = decodePercent(path);

        EventListener listener = mEventListener;
        if (listener != null) {
            listener.onStartServe();
        }

        // The files argument is always empty because request bodies are never read.
        Response response = serve(path, method, header, parms, new Properties());
        try {
            // HEAD gets the same status line and headers but no body.
            send(socket.getOutputStream(), response, "HEAD".equals(method));
        } finally {
            // the source is free for the next request
            if (response != null && response.data instanceof StreamSource) {
                ((StreamSource) response.data).setThread(null);
            }
        }
    }

    private void send(OutputStream socketOut, Response response, boolean headOnly) throws IOException {
        if (response == null) {
            sendError(socketOut, "500 Internal Server Error");
            return;
        }
        // The status line and headers go through the PrintWriter into the same buffered stream
        // that later carries the body.
        OutputStream out = new BufferedOutputStream(socketOut, BUFFER_SIZE);
        PrintWriter pw = new PrintWriter(out);
        pw.print("HTTP/1.1 " + response.status + "\r\n");
        if (response.mimeType != null) {
            pw.print("Content-Type: " + response.mimeType + "\r\n");
        }
        // Added only when serve set no Date header, in any letter case.
        if (findHeader(response, "date") == null) {
            SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            pw.print("Date: " + format.format(new Date()) + "\r\n");
        }
        for (Map.Entry<String, String> entry : response.header.entrySet()) {
            pw.print(entry.getKey() + ": " + entry.getValue() + "\r\n");
        }
        // Always sent last among the headers, since the socket is closed after this one answer.
        pw.print("Connection: close\r\n");
        pw.print("\r\n");
        pw.flush();

        if (response.data != null && !headOnly) {
            // send no more than the announced length
            long remaining = -1;
            // Without a parsable Content-Length, remaining stays -1 and the body is copied until
            // its stream ends; with a length of 100000, one 65536-byte read is followed by reads
            // of at most 34464 bytes.
            String length = findHeader(response, "content-length");
            if (length != null) {
                try {
                    remaining = Long.parseLong(length.trim());
                } catch (NumberFormatException ignore) {
                }
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            while (remaining != 0) {
                int count = remaining < 0 ? buffer.length : (int) Math.min(buffer.length, remaining);
                int read = response.data.read(buffer, 0, count);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                if (remaining > 0) {
                    remaining -= read;
                }
            }
        }
        out.flush();
    }

    /**
     * Linear search ignoring case, because serve may spell header names in any case.
     */
    private static String findHeader(Response response, String name) {
        for (Map.Entry<String, String> entry : response.header.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void sendError(OutputStream out, String status) throws IOException {
        // A bodiless answer used for a malformed request line or a null response.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    /**
     * Reads one CRLF (or LF) terminated line of the request head; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        // Reads one byte at a time from the raw socket stream so that nothing after the head is
        // consumed; a CR is dropped wherever it appears.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // A last line with no newline is still returned; null only when the stream ended before
        // any byte was read.
        if (c < 0 && line.size() == 0) {
            return null;
        }
        // Each byte becomes exactly one char.
        return line.toString("ISO-8859-1");
    }

    private static void decodeParms(String query, Properties parms) {
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                // Both key and value have '+' turned into a space before percent-decoding.
                parms.put(decodePercent(pair.substring(0, eq).replace('+', ' ')),
                        decodePercent(pair.substring(eq + 1).replace('+', ' ')));
            } else {
                // A pair without '=' becomes a key with an empty value.
                parms.put(decodePercent(pair.replace('+', ' ')), "");
            }
        }
    }

    /**
     * Decodes %XX escapes as UTF-8 bytes; '+' stays as it is (paths).
     */
    static String decodePercent(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only '%' followed by two hex digits counts as an escape; e.g. "%41" becomes one
            // byte, while "%zz" or a trailing "%4" is kept as literal text.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are re-encoded as UTF-8 so they share one byte buffer with
                // escaped bytes; codePointAt keeps a surrogate pair together and the index then
                // skips its second half.
                int codePoint = s.codePointAt(i);
                byte[] b;
                try {
                    b = new String(Character.toChars(codePoint)).getBytes("UTF-8");
                } catch (IOException e) {
                    b = new byte[]{(byte) c};
                }
                bytes.write(b, 0, b.length);
                i += Character.charCount(codePoint) - 1;
            }
        }
        try {
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            SELog.i(e);
        }
    }
}
