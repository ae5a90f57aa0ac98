// Stand-in for the download engine (a Go library bound for Android that no registry here
// serves): it reads the config, makes its storage folder and listens on a loopback port.
package com.gopeed.mobile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.json.JSONObject;

public final class Mobile {
    private static ServerSocket server;

    private Mobile() {}

    /** Returns the port that the engine listens on. */
    public static synchronized long start(String config) throws Exception {
        File dir = new File(new JSONObject(config).getString("storageDir"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        return server.getLocalPort();
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
