package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend server (strings baseurl and baseurl_stats): answers the app's calls
 * from a data folder (configuration, RSS feeds, KML, forms, users, files) and keeps what the app sends
 * (form values and files, profiles, push registrations, mailing list, coordinates) as plain files in a
 * store folder. Errors answer 404 {"error":true}. Alone: {@link #main}.
 */
public class BackendServer {
    private static final String ERROR = "{\"error\":true}";
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data, store;

    private BackendServer(int port, File data, File store) throws IOException {
        this.data = data;
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port, File dataDir, File storeDir) throws IOException {
        return new BackendServer(port, dataDir, storeDir);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Run from the project folder: serves stubs/server/data on port 8765, stores in target/backend-store. */
    public static void main(String[] args) throws IOException {
        start(8765, new File("stubs/server/data"), new File("target/backend-store"));
        System.out.println("Backend stand-in on http://localhost:8765 (Ctrl-C stops it)");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            Body body = new Body(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            if (!answer(ex, p, body))
                send(ex, 404, "application/json", ERROR.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, "application/json", ERROR.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers the request; false when it names nothing known (sent as the error answer). */
    private boolean answer(HttpExchange ex, String[] p, Body body) throws Exception {
        String dev = header(ex, "X-Device-Id", "anonymous");
        String id = p.length == 2 ? p[1] : "";
        File f;
        switch (p[0]) {
        case "app_info":
        case "app_info_demo":
            return p.length == 3 && (p[2].equals("styles") || p[2].equals("infos"))
                    && file(ex, new File(data, "apps/" + p[1] + "/" + p[2] + ".json"));
        case "feeds":
        case "kml":
            return p.length == 2 && file(ex, new File(data, p[0] + "/" + id));
        case "files":
            f = new File(data, "files/" + id);
            return p.length == 2 && file(ex, f.isFile() ? f : new File(store, "files/" + id));
        case "get_feed_converter":
            if ((f = feed(body.fields.get("url"))) == null)
                return false;
            String formdatas = body.fields.get("formdatas");
            return json(ex, Feeds.toJson(f, body.fields.get("search"), formdatas == null ? null : new JSONObject(formdatas)));
        case "get_feed_kml":
            if ((f = feed(id)) == null)
                return false;
            send(ex, 200, "application/vnd.google-earth.kml+xml", Feeds.toKml(f).getBytes(StandardCharsets.UTF_8));
            return true;
        case "get_url_content":
            return urlContent(ex, body.fields.get("url"));
        case "get_form_generator":
            return file(ex, form(id));
        case "get_form_userdata":
            f = new File(store, "forms/" + id + "/" + dev + ".json");
            return form(id).isFile() && (file(ex, f) || json(ex, new JSONObject()));
        case "post_form_generator":
            if (!form(id).isFile())
                return false;
            String values = new JSONObject(opt(body, "formdatas", "{}")).toString();
            for (String field : body.files.keySet())
                save(dev, field, body);
            write(new File(store, "forms/" + id + "/" + dev + ".json"), values);
            return json(ex, new JSONObject().put("error", false)
                    .put("message", new JSONObject(read(form(id))).optString("message")).put("data", values));
        case "login":
            JSONObject user = user("username", opt(body, "username", ""));
            if (user == null || !user.optString("password").equals(body.fields.get("password")))
                return json(ex, new JSONObject().put("result", false));
            return json(ex, new JSONObject().put("result", true).put("user_profile", profile(user.optJSONObject("user_profile").optString("user_id"))));
        case "logout":
            return json(ex, new JSONObject().put("result", true));
        case "facebook_register":
            return app(id) && facebook(ex, opt(body, "token", ""));
        case "post_user_profile":
            return app(id) && postProfile(ex, dev, body);
        case "push_register":
            if (!app(id))
                return false;
            write(new File(store, "push/" + dev + ".txt"), opt(body, "registrationid", ""));
            send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
            return true;
        case "mailing_list_register":
            append(new File(store, "mailing_list.txt"), opt(body, "email", "") + "\n");
            return json(ex, new JSONObject().put("result", true));
        case "get_promo_popup":
            f = new File(data, "apps/" + id + "/promo.html");
            return app(id) && json(ex, new JSONObject().put("message", f.isFile() ? read(f) : ""));
        case "stats":
            String lat = header(ex, "X-Latitude", null), lng = header(ex, "X-Longitude", null);
            if (!id.equals("update_coords"))
                return false;
            if (lat != null && lng != null)
                append(new File(store, "coords.txt"), dev + " " + lat + " " + lng + "\n");
            return json(ex, new JSONObject().put("result", true));
        default:
            return false;
        }
    }

    /** The data/feeds file named by the last path segment of a feed URL (maybe percent-encoded), or null. */
    private File feed(String url) throws IOException {
        if (url == null)
            return null;
        if (url.contains("%"))
            url = URLDecoder.decode(url, "UTF-8");
        if (url.contains("?"))
            url = url.substring(0, url.indexOf('?'));
        File f = new File(data, "feeds/" + url.substring(url.lastIndexOf('/') + 1));
        return f.isFile() ? f : null;
    }

    /** The body of a URL on this machine. */
    private boolean urlContent(HttpExchange ex, String url) throws IOException {
        URL u = new URL(url);
        if (!u.getHost().equals("localhost") && !u.getHost().equals("127.0.0.1"))
            return false;
        URLConnection c = u.openConnection();
        byte[] content;
        try (InputStream in = c.getInputStream()) {
            content = readAll(in);
        } catch (IOException e) {
            return false;
        }
        send(ex, 200, c.getContentType() != null ? c.getContentType() : "text/plain", content);
        return true;
    }

    private boolean facebook(HttpExchange ex, String token) throws Exception {
        if (token.isEmpty())
            return false;
        String userId = "fb-" + Integer.toHexString(token.hashCode());
        File f = new File(store, "profiles/" + userId + ".json");
        if (!f.isFile())
            write(f, new JSONObject().put("user_id", userId).put("username", userId).put("first_name", "Facebook")
                    .put("last_name", "User").put("email", "").put("location", "").put("picture_url", "")
                    .put("editable", true).toString());
        return json(ex, new JSONObject().put("user_profile", new JSONObject(read(f))));
    }

    /** Merges the posted user_profile (and picture) into the user's stored profile. */
    private boolean postProfile(HttpExchange ex, String dev, Body body) throws Exception {
        JSONObject in = new JSONObject(opt(body, "user_profile", "{}"));
        JSONObject profile = profile(in.optString("user_id"));
        if (profile == null)
            return json(ex, new JSONObject().put("result", false));
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("editable"))
                profile.put(key, in.get(key));
        }
        if (body.files.containsKey("picture"))
            profile.put("picture_url", "http://" + header(ex, "Host", "localhost:8765") + "/files/" + save(dev, "picture", body));
        write(new File(store, "profiles/" + profile.optString("user_id") + ".json"), profile.toString());
        return json(ex, new JSONObject().put("result", true).put("user_profile", profile));
    }

    /** The stored profile of a user id, else the one in data/users.json, else null. */
    private JSONObject profile(String userId) throws Exception {
        File f = new File(store, "profiles/" + userId + ".json");
        if (f.isFile())
            return new JSONObject(read(f));
        JSONObject user = user("user_id", userId);
        return user == null ? null : user.getJSONObject("user_profile");
    }

    private JSONObject user(String key, String value) throws Exception {
        JSONArray users = new JSONArray(read(new File(data, "users.json")));
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getJSONObject("user_profile").optString(key).equals(value))
                return users.getJSONObject(i);
        return null;
    }

    /** Stores an uploaded file part as store/files/<device>-<field>-<file name>; returns that name. */
    private String save(String dev, String field, Body body) throws IOException {
        String name = dev + "-" + field + "-" + new File(body.fileNames.get(field)).getName();
        File f = new File(store, "files/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.files.get(field));
        return name;
    }

    private File form(String id) {
        return new File(data, "forms/" + id + ".json");
    }

    private boolean app(String id) {
        return new File(data, "apps/" + id).isDirectory();
    }

    private static String opt(Body body, String field, String fallback) {
        String value = body.fields.get(field);
        return value != null ? value : fallback;
    }

    private static String header(HttpExchange ex, String name, String fallback) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value != null ? value : fallback;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void append(File f, String line) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static boolean json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** Sends a file of the data or store folder; false when there is none. */
    private static boolean file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile())
            return false;
        String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("json") ? "application/json; charset=utf-8" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("xml") ? "application/rss+xml; charset=utf-8" : ext.equals("kml") ? "application/vnd.google-earth.kml+xml"
                : ext.equals("png") ? "image/png" : ext.equals("mp3") ? "audio/mpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
