/*
 * Stand-in for the web services Sesame talks to: the product's own backend on the *.example hosts (remote echo,
 * error report, token exchanges, info cards, daily images) and the Lyft, Uber, Reddit and Spotify web APIs.
 * One small HTTP server on this machine's loopback answers each "host/path" from the data it is given, keeps every
 * request it receives (gzip+base64 bodies decoded) and answers 404 to a path it has no data for.
 * install() also sends the app's own https://HOST/PATH URLs to http://127.0.0.1:PORT/HOST/PATH of this server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class WebServices {

    public static class Request {
        public String method;
        public String hostPath;
        public String query;
        public Map<String, List<String>> headers;
        public String body;
        public String decodedBody;
    }

    private static final String PORT_PROPERTY = "standin.webservices.port";

    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, byte[]> binaries = new ConcurrentHashMap<>();
    public final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public WebServices start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        install(server.getAddress().getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers requests to "host/path" (no query) with this body. */
    public WebServices answer(String hostPath, String body) {
        return answer(hostPath, 200, body);
    }

    public WebServices answer(String hostPath, int status, String body) {
        statuses.put(hostPath, status);
        answers.put(hostPath, body);
        binaries.remove(hostPath);
        return this;
    }

    /** Answers requests to "host/path" (no query) with these bytes, e.g. a picture. */
    public WebServices answer(String hostPath, byte[] body) {
        answer(hostPath, 200, "");
        binaries.put(hostPath, body);
        return this;
    }

    public synchronized List<Request> received(String hostPath) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.hostPath.equals(hostPath)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.hostPath = exchange.getRequestURI().getPath().substring(1);
        r.query = exchange.getRequestURI().getRawQuery();
        r.headers = exchange.getRequestHeaders();
        r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r.decodedBody = decode(r.body);
        synchronized (this) {
            requests.add(r);
        }
        String body = answers.get(r.hostPath);
        int status = body == null ? 404 : statuses.get(r.hostPath);
        byte[] bytes = binaries.containsKey(r.hostPath) ? binaries.get(r.hostPath) : (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The product's clients send gzip+base64 bodies; anything else is kept as it came. */
    static String decode(String body) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body.trim())))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            return body;
        }
    }

    /** The gzip+base64 form the product's backend may answer in. */
    public static String encode(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new java.util.zip.GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static synchronized void install(int port) {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                int local = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return new URL("http", "127.0.0.1", local, "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }
}
