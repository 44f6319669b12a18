package com.velvatra.superexplorer2.plugins.network.dav;

import android.net.Uri;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class OwnCloudFileSystem extends WebDavFileSystem {
        public OwnCloudFileSystem(FileSystemDescriptor fd) {
                super(fd);
        }

        private static final String PATH = "remote.php/webdav";

        @Override
        protected String getRootName() {
                return ResUtils.getString(R.string.my_files);
        }

        @Override
        protected  StringBuilder buildServerUrl(FileSystemDescriptor fd) {
                String server = fd.getServer();
                String protocol;
                StringBuilder result = new StringBuilder();
                String path;
                int port;
                // android.net.Uri never throws on bad input, so this override, unlike the base
                // version, has no URISyntaxException to declare.
                Uri incomingServerUri = Uri.parse(server);
                if (incomingServerUri.getScheme() != null && incomingServerUri.getHost() == null) {
                        // Host name and port without a scheme, so the host was read as the scheme.
                        incomingServerUri = Uri.parse("//" + server);
                }

                String scheme = incomingServerUri.getScheme();

                if (scheme != null || incomingServerUri.getHost() != null) {
                        protocol = scheme != null ? scheme : descriptorProtocol(fd);
                        // The server text now carries the path that was typed after the host, so
                        // the port must later be inserted in front of that path rather than
                        // appended.
                        server = Utils.appendPathSegment(incomingServerUri.getHost(), incomingServerUri.getPath());

                        path = fd.getPath();
                        port = incomingServerUri.getPort();

                        // Uri.getPort returns -1 when the text has no port, so the descriptor's
                        // port is used instead.
                        if(port <= 0) {
                                port = fd.getPort();
                        }


                } else { // no scheme given, build the URL from the descriptor fields
                        protocol = descriptorProtocol(fd);
                        port = fd.getPort();
                        path = fd.getPath();
                }

                result.append(protocol).append("://").append(server);

                // 80, 443 and 0 are left out of the URL whatever the protocol is, so "https" with
                // port 80 gives no port at all.
                if(!(port == 80 || port == 443 || port == 0)) {
                        int i = result.indexOf("/", 8);
                        if (i < 0) {
                                result.append(":").append(port);
                        } else { // path contains slash
                                // then stick the port number into URI before the first slash after hostname
                                result.insert(i, ":" + port);
                        }
                }

                // Appending PATH only when absent keeps a URL that already names remote.php/webdav
                // from getting it twice.
                if (!(server.contains(PATH) || (!Utils.isStringEmpty(path) && path.contains(PATH)))) {
                        ensureEndsWithSlash(result);
                        result.append(PATH);
                }

                ensureEndsWithSlash(result);

                if (!Utils.isStringEmpty(path)) {
                        path = Uri.encode(path, "/");

                        // The builder already ends with a slash, so a leading slash on the encoded
                        // path is dropped to avoid "//".
                        if (path.charAt(0) == '/') {
                                result.append(path.substring(1));
                        } else {
                                result.append(path);
                        }
                }

                ensureEndsWithSlash(result);

                return result;
        }
}
