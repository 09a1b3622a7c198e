package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the company's update server (which can't be had), on localhost: GET
 * /update/version and /update/palm.apk answer the files "version" (the newest versionCode) and
 * "palm.apk" of a folder on this machine, 404 when the folder has no such file.
 */
public class UpdateServer {

    private static UpdateServer running;
    private volatile File folder;

    /** Starts the server on the port once; each call sets the folder that it serves. */
    public static synchronized UpdateServer up(int port, File folder) throws IOException {
        if (running == null) {
            final UpdateServer server = new UpdateServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/update/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring("/update/".length());
                File file = new File(server.folder, name);
                if (name.contains("/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                exchange.close();
            });
            http.start();
            running = server;
        }
        running.folder = folder;
        return running;
    }
}
