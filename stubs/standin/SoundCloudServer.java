/*
 * Serves only the token and track-upload calls of the SoundCloud API, for one fixed set of
 * credentials. Its tokens are held only in this server's memory, and uploads are written to a
 * local folder rather than published.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SoundCloud API, a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1.
 * It is configured with the expected client id/secret and user name/password.
 * POST /oauth2/token (form: grant_type=password, client_id, client_secret, username, password)
 * answers {"access_token": ...} for those and 401 for anything else.
 * POST /tracks (multipart: track[asset_data] file, track[title], track[description],
 * track[sharing]) with "Authorization: OAuth token" of an issued token stores the file in its
 * storage folder and answers 201 {"id", "title", "permalink_url"}, the permalink built from its own
 * base URL; a bad or missing token gets 401.
 * Run alone: java standin.SoundCloudServer [storageDir [port]] (defaults: soundcloud-tracks, 8181,
 * credentials = the app's placeholder settings).
 */
public class SoundCloudServer {

    public static final String CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_SOUNDCLOUD_CLIENT_SECRET";
    public static final String USERNAME = "YOUR_SOUNDCLOUD_USERNAME";
    public static final String PASSWORD = "YOUR_SOUNDCLOUD_PASSWORD";

    private final HttpServer mServer;
    private final File mStorageDir;
    private final Map<String, String> mCredentials = new HashMap<String, String>();
    private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
    private int mLastTrackId;

    private SoundCloudServer(File storageDir, int port, String clientId, String clientSecret,
            String username, String password) throws IOException {
        mStorageDir = storageDir;
        mStorageDir.mkdirs();
        mCredentials.put("grant_type", "password");
        mCredentials.put("client_id", clientId);
        mCredentials.put("client_secret", clientSecret);
        mCredentials.put("username", username);
        mCredentials.put("password", password);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/oauth2/token", this::token);
        mServer.createContext("/tracks", this::tracks);
        mServer.start();
    }

    public static SoundCloudServer start(File storageDir) throws IOException {
        return start(storageDir, 0, CLIENT_ID, CLIENT_SECRET, USERNAME, PASSWORD);
    }

    public static SoundCloudServer start(File storageDir, int port, String clientId, String clientSecret,
            String username, String password) throws IOException {
        return new SoundCloudServer(storageDir, port, clientId, clientSecret, username, password);
    }

    /** Base URL, ending with a slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "soundcloud-tracks");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8181;
        SoundCloudServer server = start(dir, port, CLIENT_ID, CLIENT_SECRET, USERNAME, PASSWORD);
        System.out.println("SoundCloud stand-in at " + server.url() + ", tracks in " + dir.getAbsolutePath());
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !form.entrySet().containsAll(mCredentials.entrySet())) {
            answer(exchange, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"scope\":\"*\"}");
    }

    private void tracks(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (auth == null || !auth.startsWith("OAuth ") || !mTokens.contains(auth.substring(6))) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"multipart body expected\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        Map<String, String> parts = new HashMap<String, String>();
        String fileName = null;
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("\r\n--" + boundary.group(1))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (m.find()) {
                parts.put(m.group(1), part.substring(headerEnd + 4));
                if (m.group(3) != null) {
                    fileName = new File(m.group(3)).getName();
                }
            }
        }
        String data = parts.get("track[asset_data]");
        if (data == null || fileName == null) {
            answer(exchange, 422, "{\"error\":\"track[asset_data] missing\"}");
            return;
        }
        int id;
        synchronized (this) {
            // Ids count up from 1 for each server, unlike SoundCloud's own track ids.
            id = ++mLastTrackId;
        }
        try (OutputStream out = new FileOutputStream(new File(mStorageDir, id + "-" + fileName))) {
            out.write(data.getBytes(StandardCharsets.ISO_8859_1));
        }
        String title = new String(parts.getOrDefault("track[title]", fileName).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        answer(exchange, 201, "{\"id\":" + id + ",\"title\":\"" + title.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"permalink_url\":\"" + url() + "tracks/" + id + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
