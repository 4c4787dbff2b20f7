// Stand-in for the project's servers, which can't be had here: the splash screen's campaign
// server and the SDK's API. It listens on this machine only; runs and tests point the apps at it
// through the `server.url` system property. It answers request-campaign from the campaigns it is
// given, serves their pages, keeps every request it is sent, and answers other paths with what it
// was given for them (200 and "{}" by default).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {
    public static final String REQUEST_CAMPAIGN = "/api/campaign/request-campaign";

    /** A request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();
    private final Map<String, String[]> answers = new HashMap<>();
    private String campaign;
    private String error;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in `server.url`. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes this page the current campaign, valid until the given time (seconds); returns its URL. */
    public synchronized String addCampaign(String page, long expirationDate) {
        pages.add(page);
        String url = url() + "/pages/" + pages.size() + ".html";
        campaign = "{\"url\":\"" + url + "\",\"expirationDate\":" + expirationDate + "}";
        error = null;
        return url;
    }

    /** Makes request-campaign answer with this error and no campaign. */
    public synchronized void failCampaigns(String code, String msg) {
        campaign = null;
        error = "{\"code\":\"" + code + "\",\"NAME\":\"" + code + "\",\"msg\":\"" + msg + "\"}";
    }

    /** What the server answers on this path from now on. */
    public synchronized void answer(String path, int status, String body) {
        answers.put(path, new String[] {String.valueOf(status), body});
    }

    /** Every request received on this path, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
            if (path.equals(REQUEST_CAMPAIGN)) {
                answer = error != null ? "{\"error\":" + error + "}" : "{\"campaign\":" + campaign + "}";
            } else if (path.startsWith("/pages/")) {
                int index = Integer.parseInt(path.substring(7, path.length() - 5)) - 1;
                answer = index >= 0 && index < pages.size() ? pages.get(index) : null;
                if (answer == null) status = 404;
            } else if (answers.containsKey(path)) {
                status = Integer.parseInt(answers.get(path)[0]);
                answer = answers.get(path)[1];
            } else {
                answer = "{}";
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
