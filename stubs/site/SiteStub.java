/*
 * Stand-in for the site's server (BuildConfig.SITE_URL), for the tests and the start command: it
 * serves the signed-in user's inbox from a JSON file of items, read at each request, and the files
 * beside it. While it runs, the app's https URLs reach it on 127.0.0.1.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStub implements AutoCloseable {
    /** The Cookie header and the query of the last inbox request. */
    public volatile String cookie, query;
    private final Path file;
    private final HttpServer server;

    public SiteStub(Path file) throws IOException {
        this.file = file.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("site.port", "" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("site.port"), u.getFile())
                            .openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // A JVM takes one factory; the first one reads site.port at each request.
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        int code = 200;
        try {
            if ("/api/app/inbox".equals(path)) {
                cookie = ex.getRequestHeaders().getFirst("Cookie");
                query = ex.getRequestURI().getQuery();
                if (cookie == null) code = 401;
                else body = inbox(Long.parseLong(query.replaceAll(".*after=(\\d+).*", "$1")));
            } else {
                Path f = file.resolveSibling(path.substring(1));
                if (Files.isRegularFile(f)) body = Files.readAllBytes(f);
                else code = 404;
            }
        } catch (Exception e) {
            code = 500;
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    /** The items with an id above after, in id order; last is the highest id, or after if none. */
    private byte[] inbox(long after) throws Exception {
        JSONArray all = new JSONArray(Files.readString(file));
        List<JSONObject> items = new ArrayList<>();
        long last = all.length() == 0 ? after : 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            last = Math.max(last, n.getLong("id"));
            if (n.getLong("id") > after) items.add(n);
        }
        items.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return new JSONObject().put("items", new JSONArray(items)).put("last", last).toString().getBytes("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
