/*
 * Stand-in for the venue's content server: plain Java on the JDK's HTTP server. It answers the
 * app's JSON requests (POST {"head":{"method":M},"body":{...}} to /cp/client/...) from the data
 * files in stubs/server/data and from what earlier requests stored, and serves the files under
 * data/files with Content-Length and byte ranges. Not the real server.
 */
package selsavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import selsavan.reader.util.TripleDesCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {

    private static ContentServer running;

    /** Every JSON request received, oldest first: {"method":M,"body":{...},"path":P,"remote":IP}. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Client addresses that count as joined to the venue Wi-Fi (SYSTEM_WIFI_VERIFY answers 0). */
    public final List<String> venueClients = new ArrayList<String>();
    /** Registered devices: mac -> userId. */
    public final Map<String, String> devices = new HashMap<String, String>();
    /** The book catalogue: channels, books, hot words. */
    final JSONObject catalogue;
    /** The video catalogue: channels and their videos. */
    final JSONObject videos;
    /** Comments, oldest first: srcType, srcCode, wxId, mac, comm, createDate. */
    public final List<JSONObject> comments = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The audio catalogue: types, audio books with their chapters, hot words. */
    final JSONObject audio;
    /** AUDIO_DOWNLOAD records received: audioId, mac. */
    public final List<JSONObject> audioDownloads = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Users: login name -> password. */
    public final Map<String, String> users = new HashMap<String, String>();
    /** The Range header of each file request, oldest first ("" when there was none). */
    public final List<String> fileRanges = Collections.synchronizedList(new ArrayList<String>());
    /** Bytes a second that files are served at (0: as fast as it goes). */
    public volatile int bytesPerSecond;
    /** Set by a test: files are sent whole, as by a server that does not serve byte ranges. */
    public volatile boolean ignoreRanges;
    /** The app release on offer (CHECK_APP_RELEASE): version, appDesc. */
    public JSONObject release;
    /** Reading records uploaded with DATA_CLOUD_P_ACT, oldest first. */
    public final List<JSONObject> readRecords = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Books each device downloaded or sent reading records for, oldest first: {mac, bookCode}. */
    public final List<String[]> readingHistory = Collections.synchronizedList(new ArrayList<String[]>());

    private final File dataDir;
    private final JSONObject venue;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public ContentServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        this.venue = readJson("venue.json");
        this.release = readJson("release.json");
        this.catalogue = readJson("books.json");
        this.videos = readJson("videos.json");
        this.audio = readJson("audio.json");
        JSONArray stored = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "comments.json").toPath()), StandardCharsets.UTF_8));
        comments.addAll(objects(stored));
        JSONObject userList = readJson("users.json");
        for (java.util.Iterator<String> it = userList.keys(); it.hasNext(); ) {
            String name = it.next();
            users.put(name, userList.getString(name));
        }
        JSONArray clients = venue.getJSONArray("wifiClients");
        for (int i = 0; i < clients.length(); i++) {
            venueClients.add(clients.getString(i));
        }
    }

    /** The server on the port of the selsavan.host setting, started once a JVM. */
    public static synchronized ContentServer start() throws Exception {
        if (running == null) {
            URI host = URI.create(System.getProperty("selsavan.host", "http://127.0.0.1:18080"));
            File data = new File(System.getProperty("selsavan.stub.data", "stubs/server/data"));
            ContentServer s = new ContentServer(data);
            s.listen(host.getPort());
            // the reading-record upload goes to the domain's host on this port
            s.listen(Integer.getInteger("selsavan.stub.recordPort", 8300));
            running = s;
        }
        return running;
    }

    public void listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        servers.add(server);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().contains("/client/")) {
                    answerJson(exchange);
                } else {
                    serveFile(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The requests received for one method, oldest first. */
    public List<JSONObject> received(String method) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (requests) {
            for (JSONObject r : requests) {
                if (r.optString("method").equals(method)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private void answerJson(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        InputStream body = exchange.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = body.read(buf)) != -1; ) {
            in.write(buf, 0, n);
        }
        JSONObject request = new JSONObject(in.toString("UTF-8"));
        String method = request.getJSONObject("head").getString("method");
        JSONObject b = request.optJSONObject("body");
        if (b == null) {
            b = new JSONObject();
        }
        String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        requests.add(new JSONObject().put("method", method).put("body", b)
                .put("path", exchange.getRequestURI().getPath()).put("remote", remote));
        JSONObject reply = answer(method, b, remote, exchange.getRequestHeaders().getFirst("Host"));
        if (reply == null) {
            send(exchange, 404, "text/plain", ("unknown method " + method).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one request, or null for a method this server does not know. */
    JSONObject answer(String method, JSONObject b, String remote, String host) throws Exception {
        JSONObject r = new JSONObject();
        switch (method) {
            case "SYSTEM_WIFI_VERIFY":
                return r.put("resultCode", venueClients.contains(remote) ? 0 : 1);
            case "USER_REGIST": {
                String mac = b.optString("mac");
                if (mac.isEmpty()) {
                    return r.put("resultCode", 4).put("userId", "");
                }
                synchronized (devices) {
                    if (!devices.containsKey(mac)) {
                        devices.put(mac, String.valueOf(1000 + devices.size() + 1));
                    }
                    r.put("userId", devices.get(mac));
                }
                r.put("resultCode", 0);
                // on the venue network the device also learns the venue's pmac and this server
                return venueClients.contains(remote) ? r.put("pMac", venue.getString("pmac")).put("serverIp", host) : r;
            }
            case "SPECIAL_USER_UPDATE": {
                // login: the password comes encrypted with the client's own cipher
                String name = b.optString("wxId");
                String password = TripleDesCipher.decrypt(b.getString("password").replaceAll("\\s", ""));
                synchronized (users) {
                    return r.put("resultCode", password.equals(users.get(name)) ? 0 : 1);
                }
            }
            case "SPECIAL_USER_UPDATE_PASSWORD": {
                String name = b.optString("wxId");
                String oldPassword = TripleDesCipher.decrypt(b.getString("oldPassword").replaceAll("\\s", ""));
                String newPassword = TripleDesCipher.decrypt(b.getString("newPassword").replaceAll("\\s", ""));
                synchronized (users) {
                    if (!oldPassword.equals(users.get(name))) {
                        return r.put("resultCode", 1);
                    }
                    users.put(name, newPassword);
                    return r.put("resultCode", 0);
                }
            }
            case "RECOMMEND_LIST": {
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                    if (book.getBoolean("recommend")) {
                        books.add(bookInfo(book, host));
                    }
                }
                return r.put("resultCode", 0).put("recommendList", page(books, b));
            }
            case "CHANNEL_LIST": {
                List<JSONObject> channels = new ArrayList<JSONObject>();
                for (JSONObject channel : objects(catalogue.getJSONArray("channels"))) {
                    int count = 0;
                    for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                        count += book.getInt("channelId") == channel.getInt("id") ? 1 : 0;
                    }
                    channels.add(new JSONObject().put("id", channel.getInt("id")).put("name", channel.getString("name"))
                            .put("bookCn", count).put("coverUrl", channel.getString("coverUrl")));
                }
                return r.put("resultCode", 0).put("channelList", page(channels, b));
            }
            case "BOOK_LIST_BY_CHANNEL": {
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                    if (String.valueOf(book.getInt("channelId")).equals(b.optString("channelId"))) {
                        books.add(bookInfo(book, host));
                    }
                }
                JSONArray page = page(books, b);
                return r.put("resultCode", page.length() == 0 ? 1 : 0).put("bookList", page);
            }
            case "BOOK_SEARCH_LIST": {
                String word = b.optString("name").trim();
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                    if (!word.isEmpty() && (book.getString("name").contains(word) || book.getString("author").contains(word))) {
                        books.add(bookInfo(book, host));
                    }
                }
                JSONArray page = page(books, b);
                return r.put("resultCode", page.length() == 0 ? 1 : 0).put("bookList", page);
            }
            case "SEARCH_NAMEHOTS": {
                List<JSONObject> words = new ArrayList<JSONObject>();
                JSONArray hot = catalogue.getJSONArray("hotWords");
                for (int i = 0; i < hot.length(); i++) {
                    words.add(new JSONObject().put("name", hot.getString(i)));
                }
                return r.put("resultCode", 0).put("orderList", page(words, b));
            }
            case "BOOK_DOWNLOAD": {
                String mac = b.optString("mac");
                synchronized (devices) {
                    if (!devices.containsKey(mac)) {
                        return r.put("resultCode", 2).put("description", "设备未注册");
                    }
                }
                for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                    if (book.getString("bookCode").equals(b.optString("bookCode"))) {
                        // a book with its own key is served encrypted, its key wrapped in the app's key
                        boolean secure = book.has("bookKey");
                        readingHistory.add(new String[]{mac, book.getString("bookCode")});
                        return r.put("resultCode", 0)
                                .put("url", "http://" + host + (secure ? "/secure" : "") + book.getString("file"))
                                .put("PrivateKey", secure ? aes(book.getString("bookKey").getBytes(StandardCharsets.UTF_8), APP_KEY) : JSONObject.NULL)
                                .put("name", book.getString("name")).put("coverUrl", "http://" + host + book.getString("cover"));
                    }
                }
                return r.put("resultCode", 3).put("description", "图书不存在");
            }
            case "READING_BOOK_ACT": {
                // the catalogue books the device downloaded or read, newest first, each once
                List<String> codes = new ArrayList<String>();
                synchronized (readingHistory) {
                    for (int i = readingHistory.size() - 1; i >= 0; i--) {
                        String[] entry = readingHistory.get(i);
                        if (entry[0].equals(b.optString("mac")) && !codes.contains(entry[1])) {
                            codes.add(entry[1]);
                        }
                    }
                }
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (String code : codes) {
                    for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                        if (book.getString("bookCode").equals(code)) {
                            books.add(bookInfo(book, host));
                        }
                    }
                }
                JSONArray page = page(books, b);
                return r.put("resultCode", page.length() == 0 ? 1 : 0).put("bookList", page);
            }
            case "VIDEO_CHANNEL_PARENT_LIST": {
                List<JSONObject> channels = new ArrayList<JSONObject>();
                for (JSONObject channel : objects(videos.getJSONArray("channels"))) {
                    JSONArray list = new JSONArray();
                    for (JSONObject video : objects(channel.getJSONArray("videos"))) {
                        list.put(new JSONObject(video.toString()).put("videoChannel", channel.getInt("channelId")));
                    }
                    channels.add(new JSONObject().put("channelId", channel.getInt("channelId"))
                            .put("channelName", channel.getString("channelName")).put("videoListByChannel", list));
                }
                return r.put("resultCode", 0).put("channelList", page(channels, b));
            }
            case "APP_ADD_COMMENT": {
                String text = b.optString("comment").trim();
                if (text.isEmpty() || b.optString("srcCode").isEmpty()) {
                    return r.put("resultCode", 1);
                }
                comments.add(new JSONObject().put("srcType", b.getInt("srcType")).put("srcCode", b.getString("srcCode"))
                        .put("wxId", b.optString("wxId")).put("mac", b.optString("mac")).put("comm", text)
                        .put("createDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
                return r.put("resultCode", 0);
            }
            case "APP_FIND_COMMENT": {
                // newest first, each with the code fields of its kind (book, audio, video)
                String[] keys = b.optInt("srcType") == 2 ? new String[]{"audioCode", "audioId"}
                        : b.optInt("srcType") == 3 ? new String[]{"videoCode", "videoId"} : new String[]{"code", "bookId"};
                List<JSONObject> found = new ArrayList<JSONObject>();
                synchronized (comments) {
                    for (int i = comments.size() - 1; i >= 0; i--) {
                        JSONObject c = comments.get(i);
                        if (c.getInt("srcType") == b.optInt("srcType") && c.getString("srcCode").equals(b.optString("srcCode"))) {
                            found.add(new JSONObject().put("comm", c.getString("comm")).put("wxId", c.getString("wxId"))
                                    .put("mac", c.getString("mac")).put("ifPass", 1).put("createDate", c.getString("createDate"))
                                    .put(keys[0], c.getString("srcCode")).put(keys[1], i + 1));
                        }
                    }
                }
                return r.put("resultCode", 0).put("commentList", page(found, b));
            }
            case "AUDIO_CHANNEL_LIST":
                return r.put("resultCode", 0).put("description", new JSONObject().put("classList",
                        new JSONArray().put(new JSONObject().put("typeList", page(objects(audio.getJSONArray("types")), b)))));
            case "AUDIO_LIST_BY_CHANNEL": {
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (JSONObject book : objects(audio.getJSONArray("books"))) {
                    if (book.getString("typeIdNo").equals(b.optString("classIdNo"))) {
                        books.add(audioBook(book));
                    }
                }
                return r.put("resultCode", 0).put("description", new JSONObject().put("bookList", page(books, b)));
            }
            case "AUDIO_SEARCH_LIST": {
                String word = b.optString("name").trim();
                List<JSONObject> books = new ArrayList<JSONObject>();
                for (JSONObject book : objects(audio.getJSONArray("books"))) {
                    if (!word.isEmpty() && (book.getString("bnameCode").contains(word) || book.getString("bauthorNameCode").contains(word))) {
                        books.add(audioBook(book));
                    }
                }
                return r.put("resultCode", 0).put("description", new JSONObject().put("searchList", page(books, b)));
            }
            case "AUDIO_SEARCH_NAMEHOTS": {
                List<JSONObject> words = new ArrayList<JSONObject>();
                JSONArray hot = audio.getJSONArray("hotWords");
                for (int i = 0; i < hot.length(); i++) {
                    words.add(new JSONObject().put("name", hot.getString(i)));
                }
                return r.put("resultCode", 0).put("description", new JSONObject().put("hotList", page(words, b)));
            }
            case "AUDIO_DETAIL_BY_ID":
            case "AUDIO_SET_LIST": {
                for (JSONObject book : objects(audio.getJSONArray("books"))) {
                    if (book.getString("bidNo").equals(b.optString("audioCode"))) {
                        if (method.equals("AUDIO_DETAIL_BY_ID")) {
                            return r.put("resultCode", 0).put("description", new JSONObject().put("bookInfo", audioBook(book)));
                        }
                        JSONArray chapters = new JSONArray();
                        for (JSONObject chapter : objects(book.getJSONArray("chapters"))) {
                            chapters.put(new JSONObject(chapter.toString()).put("bidCode", book.getString("bidNo")));
                        }
                        return r.put("resultCode", 0).put("description", new JSONObject().put("audioList", page(objects(chapters), b)));
                    }
                }
                return r.put("resultCode", 1).put("description", new JSONObject().put("audioList", new JSONArray()));
            }
            case "AUDIO_DOWNLOAD":
                audioDownloads.add(new JSONObject().put("audioId", b.optString("audioId")).put("mac", b.optString("mac")));
                return r.put("code", 0).put("resultCode", 0).put("description", new JSONObject());
            case "CHECK_APP_RELEASE":
                return r.put("resultCode", 0).put("version", release.getString("version"))
                        .put("appDesc", release.getString("appDesc"));
            case "DATA_CLOUD_P_ACT": {
                JSONArray info = b.getJSONArray("info");
                for (int i = 0; i < info.length(); i++) {
                    readRecords.add(info.getJSONObject(i));
                    readingHistory.add(new String[]{info.getJSONObject(i).optString("userMac"), info.getJSONObject(i).optString("code")});
                }
                return r.put("resultCode", 0);
            }
            case "USER_LOGIN_DEVICE":
                // The cloud licence check: this stand-in never authorises.
                return r.put("resultCode", 0).put("ifAuthorized", 0);
            default:
                return null;
        }
    }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The page the request asks for (pageSize, currentPage from 1). */
    static JSONArray page(List<JSONObject> items, JSONObject request) {
        int size = request.optInt("pageSize", items.size());
        int from = Math.max(0, (request.optInt("currentPage", 1) - 1) * size);
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    /** An audio book as the client reads it (without its chapters). */
    static JSONObject audioBook(JSONObject book) throws Exception {
        return new JSONObject().put("bidNo", book.getString("bidNo")).put("bnameCode", book.getString("bnameCode"))
                .put("bauthorNameCode", book.getString("bauthorNameCode")).put("bsimpleDescrCode", book.getString("bsimpleDescrCode"))
                .put("bimageCode", book.getString("bimageCode"));
    }

    /** A book as the client reads it: absolute cover address, the file's size in bytes. */
    JSONObject bookInfo(JSONObject book, String host) throws Exception {
        return new JSONObject().put("bookCode", book.getString("bookCode")).put("name", book.getString("name"))
                .put("author", book.getString("author")).put("summary", book.getString("summary"))
                .put("formatType", book.getString("formatType"))
                .put("coverUrl", "http://" + host + book.getString("cover"))
                .put("fileSize", new File(dataDir, "files" + book.getString("file")).length());
    }

    /** The key the app unwraps book keys with (AppConfig.ENCODED_VALUE). */
    static final String APP_KEY = "1F7UxlZOoz9HZyud2mr8Dw==";

    /** Base64 of the data encrypted with AES (ECB, PKCS5 padding) under a Base64 key. */
    static String aes(byte[] data, String key) throws IOException {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(java.util.Base64.getDecoder().decode(key), "AES"));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(data));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        // as web servers do, an encoded slash names no file
        if (exchange.getRequestURI().getRawPath().toUpperCase().contains("%2F")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean secure = path.startsWith("/secure/");
        if (secure) {
            path = path.substring("/secure".length());
        }
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] encrypted = null;
        if (secure) {
            String key = null;
            try {
                for (JSONObject book : objects(catalogue.getJSONArray("books"))) {
                    if (new File(root, book.getString("file")).getCanonicalFile().equals(file) && book.has("bookKey")) {
                        key = book.getString("bookKey");
                    }
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (key == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            encrypted = aes(Files.readAllBytes(file.toPath()), key).getBytes(StandardCharsets.US_ASCII);
        }
        long length = encrypted != null ? encrypted.length : file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        fileRanges.add(range == null ? "" : range);
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !ignoreRanges) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0]);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                to = Math.min(Long.parseLong(parts[1]), length - 1);
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, to - from + 1);
        if (encrypted != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(encrypted, (int) from, (int) (to - from + 1));
            }
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[bytesPerSecond > 0 ? 512 : 8192];
            for (long left = to - from + 1; left > 0; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
                if (bytesPerSecond > 0) {
                    out.flush();
                    try {
                        Thread.sleep(1000L * n / bytesPerSecond);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
