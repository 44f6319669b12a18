/*
 * Runs a local HTTP server on port 57871 that streams remote video and music to players by mapping
 * each request path to a StreamSource. Callers register the sources for the current files with
 * setStreamSrc and point a player at buildStreamUri. serve then picks or creates a source for the
 * requesting thread, seeks it by the Range header and answers with 200, 206, 404, 416 or 403. The
 * sources list is shared by request threads and guarded by synchronizing on it; delete and
 * onDestroy remove entries from it and close them.
 */
package com.velvatra.superexplorer2.files.stream;

import android.net.Uri;

import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Streamer extends StreamServer {
    /**
     * Sources served by path. Several entries may share a path, one per thread reading it.
     */
    private final List<StreamSource> sources = new ArrayList<>();
    private FileSystem fileSystem;

    Streamer() throws IOException {
        // The port matches the one hard-coded in buildStreamUri, so changing one means changing
        // the other.
        super(57871, new File("."));
    }

    public static boolean isStreamMedia(SEFile file, FileSystem fileSystem) {
        // True only for video or music outside LOCAL and VIRTUAL locations, and only when the file
        // system supports stream skipping.
        return fileSystem.isStreamSkippingSupported() && file.getLocationType() != SEFile.LocationType.LOCAL &&
            file.getLocationType() != SEFile.LocationType.VIRTUAL && (FileTypeHelper.isVideo(file.getName()) ||
                FileTypeHelper.isMusic(file.getName()));
    }

    public static Uri buildStreamUri(SEFile file) {
        return Uri.parse("http://127.0.0.1:57871" + Uri.fromFile(new File(file.getPath())).getEncodedPath());
    }

    public void delete(SEFile file) {
        synchronized (sources) {
            // Walks backwards so that removing by index does not skip the next entry. Every
            // FileSource for the file is closed.
            for (int i = sources.size() - 1; i >= 0; i--) {
                StreamSource streamSource = sources.get(i);
                if (streamSource instanceof FileSource) {
                    SEFile streamFile = ((FileSource)streamSource).getFile();
                    if (streamFile.equals(file)) {
                        sources.remove(i).close();
                    }
                }
            }
        }
    }

    public void setStreamSrc(List<StreamSource> src, FileSystem fileSystem) {
        synchronized (sources) {
            // Swaps the list and the file system under one lock, so serve never sees the new list
            // with the old file system.
            sources.clear();
            sources.addAll(src);
            this.fileSystem = fileSystem;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (sources) {
            // Empties the list from the end, closing each source.
            for (int i = sources.size() - 1; i >= 0; i--) {
                sources.remove(i).close();
            }
        }
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response response;
        StreamSource src;
        try {
            src = null;
            Thread currentThread = Thread.currentThread();
            synchronized (sources) {
                // a free source for this path is taken; otherwise the last one busy in another thread is duplicated
                for (StreamSource temp : sources) {
                    if (temp.getPath().equals(uri)) {
                        src = temp;
                        if (temp.getThread() == null || temp.getThread() == currentThread) {
                            src.setThread(currentThread);
                            break;
                        }
                    }
                }
                if (src == null) {
                    // an unlisted path is served only from the folder of a file handed over in
                    // setStreamSrc (e.g. a player asking for subtitles by the same name)
                    boolean chosenFolder = false;
                    for (StreamSource temp : sources) {
                        // Compares parent folders only. With /a/film.mkv registered, /a/film.srt
                        // qualifies but /a/sub/film.srt does not.
                        chosenFolder |= Utils.getParentPath(temp.getPath()).equals(Utils.getParentPath(uri));
                    }
                    SEFile file = fileSystem.getFileInstance(uri, SEFile.fromPath(uri, SEFile.Type.FILE,
                            fileSystem.getLocationType()));
                    // The file must also exist; otherwise src stays null and the request gets 404.
                    if (chosenFolder && file.exists()) {
                        src = new FileSource(file, fileSystem);
                        src.setThread(currentThread);
                        sources.add(src);
                    }
                } else if (src.getThread() != currentThread) {
                    // The source is busy on another thread. moveTo and reset change its position,
                    // so this thread gets its own copy, which stays in the list for its later
                    // requests.
                    src = src.duplicate();
                    src.setThread(currentThread);
                    sources.add(src);
                }
            }
            if (src == null) {
                response = new Response(this, "404 Not Found", "text/plain", null);
            } else {
                long from = 0;
                long to = -1;

                String range = header.getProperty("range");
                if (range != null && range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    // minus > 0 skips suffix forms such as bytes=-500, leaving from at 0 and
                    // giving a full response. For bytes=500-, the second parse fails, but from is
                    // already 500 and to stays -1.
                    if (minus > 0) {
                        try {
                            from = Long.parseLong(range.substring(0, minus));
                            to = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }

                SELog.d("Request: ", range, " from: ", from, ", to: ", to);
                long len = src.length();

                // A missing Range header and bytes=0-... both fall through to a 200 response with
                // the whole length.
                if (range != null && from > 0) {
                    if (from >= len) {
                        response = new Response(this, "416 Requested Range Not Satisfiable", "text/plain", null);
                        response.addHeader("Content-Range", "bytes 0-0/" + len);
                    } else {
                        // An open or oversized end is clamped to the last byte. For len 1000 and
                        // bytes=200-, to becomes 999, newLen 800, and Content-Range is bytes
                        // 200-999/1000.
                        if (to < 0 || to >= len) {
                            to = len - 1;
                        }
                        long newLen = to - from + 1;
                        // An end before the start, as in bytes=500-100, gives a length of 0.
                        if (newLen < 0) newLen = 0;

                        // Seeks before the source is handed to the Response, which reads from its
                        // current position.
                        src.moveTo(from);
                        response = new Response(this, "206 Partial Content", src.getMimeType(), src);
                        response.addHeader("Content-length", "" + newLen);
                        response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + len);
                    }
                } else {
                    // Rewinds, since an earlier request on this thread may have left the source
                    // mid-stream.
                    src.reset();
                    response = new Response(this, "200 OK", src.getMimeType(), src);
                    response.addHeader("Content-Length", "" + len);
                }
            }
        } catch (Exception e) {
            SELog.w(e);
            // Any exception, including a failure to resolve the file, becomes 403.
            response = new Response(this, "403 Forbidden", "text/plain", null);
        }
        // Added to every response, errors included, so players know they may seek.
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
