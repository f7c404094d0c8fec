// Stand-in for the app's servers (search, update, guide, hot words, suggestions, playlists, files), used by the tests and the start command.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;

/** Answers from stubs/catalogue.json (or the file in system property stub.catalogue). */
public class StubServer {
    static final int PAGE_SIZE = 3;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject cat;

    private StubServer(int port, JSONObject cat) throws IOException {
        this.cat = cat;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        String file = System.getProperty("stub.catalogue", "stubs/catalogue.json");
        try {
            return new StubServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        } catch (JSONException e) {
            throw new IOException("bad catalogue " + file, e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).base());
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        boolean get = ex.getRequestMethod().equals("GET");
        String type = "application/json; charset=utf-8";
        Object body = null;
        if (path.equals("/yy/") && ex.getRequestMethod().equals("POST")) {
            body = search(parse(readBody(ex)));
        } else if (get && path.equals("/update")) {
            JSONObject u = new JSONObject(cat.getJSONObject("update").toString());
            body = u.put("apkUrl", base() + u.getString("apkUrl"));
        } else if (get && path.equals("/index.html")) {
            type = "text/html; charset=utf-8";
            body = "<html><body><button onclick=\"android.startActivity()\">Start</button></body></html>";
        } else if (get && path.equals("/splcloud/fcgi-bin/gethotkey.fcg")) {
            body = hot();
        } else if (get && path.equals("/info/suggestion")) {
            body = suggest(q.get("word"));
        } else if (get && path.equals("/api/search/pc/")) {
            body = users(q.get("s"));
        } else if (get && path.equals("/api/user/playlist")) {
            body = playlists(q.get("uid"));
        } else if (get && path.equals("/api/playlist/detail")) {
            body = tracks(q.get("id"));
        } else if (get && (path.equals("/song/media/outer/url") && find("songs", "id", String.valueOf(q.get("id")).replace(".mp3", "")) != null
                || path.startsWith("/media/") && find("songs", "url", path) != null)) {
            type = "audio/mpeg";
            body = mp3();
        } else if (get && path.equals("/music.apk")) {
            type = "application/vnd.android.package-archive";
            body = "PK\u0003\u0004stub";
        } else if (get && path.startsWith("/pic/")) {
            type = "image/png";
            body = Base64.getDecoder().decode(cat.getString("png"));
        }
        if (body == null) send(ex, 404, "text/plain", "not found");
        else send(ex, 200, type, body);
    }

    /** POST /yy/: songs of one source by name (title or author; "title - author" as the suggestions write it) or by id, PAGE_SIZE a page. */
    private JSONObject search(Map<String, String> form) throws JSONException {
        String input = form.get("input");
        String filter = form.get("filter");
        String p = form.get("page");
        int page = p != null && p.matches("[1-9][0-9]{0,5}") ? Integer.parseInt(p) : 1;
        int dash = input == null ? -1 : input.indexOf(" - ");
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject s : list("songs")) {
            String title = s.getString("title");
            String author = s.getString("author");
            boolean named = dash < 0 ? has(title, input) || has(author, input)
                    : has(title, input.substring(0, dash)) && has(author, input.substring(dash + 3));
            if (s.getString("type").equals(form.get("type"))
                    && ("id".equals(filter) && s.getString("id").equals(input) || "name".equals(filter) && named)) {
                hits.add(s);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < hits.size() && i < page * PAGE_SIZE; i++) {
            JSONObject s = hits.get(i);
            data.put(new JSONObject().put("title", s.getString("title")).put("author", s.getString("author"))
                    .put("url", s.isNull("url") ? JSONObject.NULL : base() + s.getString("url"))
                    .put("pic", base() + s.getString("pic")).put("lrc", s.getString("lrc")));
        }
        if (data.length() == 0) return new JSONObject().put("code", "404");
        return new JSONObject().put("code", "200").put("data", data);
    }

    private JSONObject hot() throws JSONException {
        List<JSONObject> hot = list("hot");
        Collections.sort(hot, (a, b) -> Long.compare(b.optLong("n"), a.optLong("n")));
        JSONArray arr = new JSONArray();
        for (JSONObject h : hot) arr.put(new JSONObject().put("k", h.getString("k")).put("n", h.getLong("n")));
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("hotkey", arr));
    }

    private JSONObject suggest(String word) throws JSONException {
        JSONArray arr = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (JSONObject s : list("songs")) {
            String title = s.getString("title");
            String author = s.getString("author");
            if ((has(title, word) || has(author, word)) && seen.add(title + " - " + author)) {
                arr.put(new JSONObject().put("songname", title).put("artistname", author));
            }
        }
        if (arr.length() == 0) return new JSONObject().put("errno", 22001);
        return new JSONObject().put("data", new JSONObject().put("song", arr));
    }

    private JSONObject users(String name) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject u : list("users")) {
            if (has(u.getString("nickname"), name)) {
                arr.put(new JSONObject().put("userId", u.get("userId")).put("avatarUrl", base() + u.getString("avatarUrl"))
                        .put("nickname", u.getString("nickname")).put("signature", u.getString("signature")));
            }
        }
        JSONObject result = new JSONObject().put("userprofiles", arr).put("userprofileCount", arr.length());
        return new JSONObject().put("code", 200).put("result", result);
    }

    private JSONObject playlists(String uid) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject p : list("playlists")) {
            if (p.getString("uid").equals(uid)) {
                arr.put(new JSONObject().put("name", p.getString("name")).put("id", p.get("id"))
                        .put("trackCount", p.getJSONArray("tracks").length()).put("coverImgUrl", base() + p.getString("cover")));
            }
        }
        return new JSONObject().put("code", 200).put("playlist", arr);
    }

    private JSONObject tracks(String id) throws JSONException {
        JSONObject p = find("playlists", "id", id);
        if (p == null) return new JSONObject().put("code", 404);
        JSONArray ids = p.getJSONArray("tracks");
        JSONArray arr = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = find("songs", "id", ids.getString(i));
            JSONObject album = new JSONObject().put("picUrl", base() + s.getString("pic")).put("name", s.getString("author"));
            arr.put(new JSONObject().put("name", s.getString("title")).put("id", s.getString("id")).put("album", album));
        }
        return new JSONObject().put("code", 200).put("result", new JSONObject().put("tracks", arr));
    }

    /** The objects of one catalogue array. */
    private List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray arr = cat.getJSONArray(name);
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    /** First object of a catalogue array whose field, as text, equals value; null if none. */
    private JSONObject find(String name, String field, String value) throws JSONException {
        for (JSONObject o : list(name)) {
            if (!o.isNull(field) && o.getString(field).equals(value)) return o;
        }
        return null;
    }

    /** Case-insensitive contains; an empty or missing needle matches nothing. */
    static boolean has(String text, String needle) {
        return needle != null && !needle.isEmpty() && text.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /** 40 silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), 417 bytes each. */
    public static byte[] mp3() {
        byte[] b = new byte[40 * 417];
        for (int i = 0; i < b.length; i += 417) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x90;
            b[i + 3] = (byte) 0x64;
        }
        return b;
    }

    static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n = in.read(buf);
        while (n > 0) {
            out.write(buf, 0, n);
            n = in.read(buf);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /** body is a byte[], or anything else sent as its UTF-8 text. */
    static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
