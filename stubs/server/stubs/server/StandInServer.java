/*
 * Stand-in for the game's server (and the media host), for the start command and the tests only.
 * It is not the real server: it answers each API path from a JSON file named by the path
 * (stubs/server/answers/<path>.json, with or without the trailing slash), by the envelope rules the
 * client reads (ata/core/clients/JsonRemoteClientDelegate.java: an object, a bare array or a bare
 * number; "exception" for a refusal), and any GET on the media port with a plain placeholder PNG.
 * It prints each request it gets (path and form fields).
 *
 * An answer may depend on the request's form by one rule: answers/<path>.<field>.json, where it
 * exists, answers a request whose form field <field> is set to something other than 0 or empty (a
 * later page: offset=20, a last_id), e.g. answers/game/relationship/get_followers.offset.json
 * holding the empty page, so that a list which pages on until a page comes back empty ends.
 * And on what the player did since the login, by another: answers/<path>.after.<name>.json, where
 * it exists, answers a player who has been answered at a path ending in /<name> since their login
 * (e.g. game/guild/get_guild_for_user.after.request_join.json: the club the player joined; of
 * several such names, the one answered last), its
 * ${form.<field>} filled from this request or, where it lacks the field, as the player last sent it
 * since their login (a bought club's name from buy_guild, its description from a later
 * set_description). That is all it keeps of a session, in memory; a login starts again from the
 * answer files.
 * In an answer, ${now} (the server time), ${seq} (a fresh number for each use: ids of new things)
 * and ${form.<field>} (a form field of the request) are filled in, and in the login answers also
 * ${refresh_token}, ${access_token}, ${user_id} and ${username}; "${now}", "${seq}" and
 * "${user_id}" written in quotes become bare numbers.
 *
 * The help desk's ticket API (ata/helpfish/remote/HelpfishApi.java) is served under
 * https://127.0.0.1:8443/helpfish/ from tickets kept in memory.
 *
 * Logins (game/login/oauth/): the server tells a new from a returning player by what the client
 * sends. A refresh_token grant names an account by its token; a guest grant names the device by the
 * android_id in client_information. An account is NEW (a refresh token was handed out: the answer
 * is the refresh token alone, so the client starts the tutorial), REGISTERED (create_game_user
 * chose a name: the answer adds "tutorial": true, so the client goes on with the tutorial) or
 * COMPLETE (complete_tutorial was sent: a full login packet, the home screen). The accounts are
 * kept in target/standin/accounts.properties, so a second start on the same checkout is a
 * returning player; -Dstandin.player=new or =returning sets the answer for the guest grant.
 * A password grant names a player of stubs/server/accounts.properties (or one kept) by username and
 * password; an email username is answered with a request_auth_token for the code screen, which the
 * verification grant hands back.
 *
 * complete_tutorial answers with the full login packet of answers/game/login/oauth.json.
 *
 * API: HTTPS on 127.0.0.1:8443 (manifest meta-data ata.core.server_port) with the self-signed
 * certificate in stubs/server/standin.p12 (the names: the legacy HTTP client checks the name that
 * the address 127.0.0.1 resolves back to, localhost), made with
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=127.0.0.1"
 *     -ext "SAN=ip:127.0.0.1,dns:127.0.0.1,dns:localhost" -keystore standin.p12 -storetype PKCS12
 *     -storepass standin -keypass standin
 * The client's JVM trusts it through -Djavax.net.ssl.trustStore=stubs/server/standin.p12
 * -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12.
 * Media: plain HTTP on 127.0.0.1:8080 (ata.core.media_url).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int API_PORT = 8443;
    public static final int MEDIA_PORT = 8080;

    private static final String GUEST_GRANT = "urn:athinkingape:temporary:v1";
    private static final String NOT_AVAILABLE = "{\"exception\":\"Not available offline\"}";
    private static final Pattern FORM_FIELD = Pattern.compile("\\$\\{form\\.(\\w+)\\}");
    private static final Pattern SEQ = Pattern.compile("\"\\$\\{seq\\}\"|\\$\\{seq\\}");
    private static final Pattern ANDROID_ID = Pattern.compile("\"android_id\"\\s*:\\s*\"([^\"]*)\"");

    private final File root;
    private final File stateFile;
    private volatile String player;
    private final PrintStream log;
    // the named players of stubs/server/accounts.properties stand under the kept ones, as defaults:
    // they are not kept again and count for no new player's number
    private final Properties named = new Properties();
    private final Properties accounts = new Properties(named);
    private final Map<Long, List<String>> tickets = new LinkedHashMap<>();
    /** For each player (refresh token), the last part of each path answered since their login, the latest first. */
    private final Map<String, List<String>> answered = new HashMap<>();
    /** For each player, each form field as they last sent it since their login (an answered request's). */
    private final Map<String, Map<String, String>> sent = new HashMap<>();
    private long seq = 1000;
    private HttpsServer api;
    private HttpServer media;

    /** root: the folder holding answers/, placeholder.png and standin.p12 (stubs/server). */
    public StandInServer(File root, File stateFile, String player, PrintStream log) {
        this.root = root;
        this.stateFile = stateFile;
        this.player = player;
        this.log = log;
    }

    /** How the guest grant is answered from now on: auto, new or returning. */
    public void setPlayer(String player) {
        this.player = player;
    }

    /** The settings the start command and the tests use: -Dstandin.root, -Dstandin.state, -Dstandin.player. */
    public static StandInServer fromSystemProperties() {
        return new StandInServer(new File(System.getProperty("standin.root", "stubs/server")),
                new File(System.getProperty("standin.state", "target/standin/accounts.properties")),
                System.getProperty("standin.player", "auto"), System.out);
    }

    public synchronized void start() throws Exception {
        if (stateFile.exists()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                accounts.load(in);
            }
        }
        try (InputStream in = new FileInputStream(new File(root, "accounts.properties"))) {
            named.load(in);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(root, "standin.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", this::handleApi);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        media = HttpServer.create(new InetSocketAddress("127.0.0.1", MEDIA_PORT), 0);
        media.createContext("/", this::handleMedia);
        media.setExecutor(Executors.newCachedThreadPool());
        media.start();
        log.println("[stand-in] API https://127.0.0.1:" + API_PORT + "/, media http://127.0.0.1:" + MEDIA_PORT
                + "/ (player: " + player + ", accounts: " + stateFile + ")");
    }

    public synchronized void stop() {
        if (api != null) {
            api.stop(0);
            api = null;
        }
        if (media != null) {
            media.stop(0);
            media = null;
        }
    }

    private void handleMedia(HttpExchange exchange) throws IOException {
        log.println("[stand-in] media " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] png = Files.readAllBytes(new File(root, "placeholder.png").toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(readAll(in), StandardCharsets.UTF_8);
        }
        String rawPath = exchange.getRequestURI().getPath();
        String path = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
        Map<String, String> form = parseForm(body);
        String query = exchange.getRequestURI().getRawQuery();
        log.println("[stand-in] " + exchange.getRequestMethod() + " " + rawPath + (query == null ? "" : "?" + query)
                + " " + printable(form, body));

        String answer;
        try {
            // the player a session call comes from (Authorization: Bearer at-<refresh token>)
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            answer = answer(exchange.getRequestMethod(), path, form,
                    bearer == null ? null : bearer.replaceFirst("^Bearer at-", ""));
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            answer = NOT_AVAILABLE;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String method, String path, Map<String, String> form, String caller) throws IOException {
        if (path.equals("helpfish") || path.startsWith("helpfish/")) {
            return helpfish(method, path.substring("helpfish".length()).replaceAll("^/", ""), form);
        }
        switch (path) {
            case "game/login/oauth":
                return login(form);
            case "game/registration/oauth/create_game_user": {
                String token = form.getOrDefault("refresh_token", "");
                account(token, "REGISTERED", form.get("username"));
                return fill(read(path), token);
            }
            case "game/registration/oauth/complete_tutorial": {
                String token = form.getOrDefault("refresh_token", "");
                account(token, "COMPLETE", null);
                // the tutorial's end reads a full login packet: the same file as a returning login
                return fill(read("game/login/oauth"), token);
            }
            case "game/registration/oauth/delete_game_user": {
                String token = form.getOrDefault("refresh_token", "");
                accounts.remove(token + ".state");
                save();
                return fill(read(path), token);
            }
            default: {
                // a player's own answers to a path (accounts.properties: <token>.answer.<path>, and
                // <path>.after.<name>, <path>.<field> as the files) first, then the files
                String json = null;
                Map<String, String> filling = form;
                for (String own : new String[] {caller + ".answer.", null}) {
                    for (String done : answered.getOrDefault(caller, Collections.emptyList())) {
                        if (json == null && (json = read(own, path + ".after." + done)) != null) {
                            // a field this request lacks: as the player last sent it
                            filling = new HashMap<>(sent.get(caller));
                            filling.putAll(form);
                        }
                    }
                    for (Map.Entry<String, String> field : form.entrySet()) {
                        if (json == null && !field.getValue().isEmpty() && !field.getValue().equals("0")) {
                            json = read(own, path + "." + field.getKey());
                        }
                    }
                    if (json == null) {
                        json = read(own, path);
                    }
                }
                if (json != null) {
                    List<String> names = answered.computeIfAbsent(caller, k -> new ArrayList<>());
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    names.remove(name);
                    names.add(0, name);
                    sent.computeIfAbsent(caller, k -> new HashMap<>()).putAll(form);
                }
                return json == null ? NOT_AVAILABLE : fill(json, caller, filling);
            }
        }
    }

    /**
     * The help desk's ticket API (ata/helpfish/remote/HelpfishApi.java) under helpfish/: tickets are
     * kept in memory; the player's messages are type 1 (Message.TYPE_USER), times are seconds.
     */
    private String helpfish(String method, String path, Map<String, String> form) {
        long now = System.currentTimeMillis() / 1000;
        String[] parts = path.split("/");
        if (path.equals("tickets") && method.equals("POST")) {
            long id = tickets.size() + 1;
            tickets.put(id, new ArrayList<>());
            tickets.get(id).add(message(id, 1, form.getOrDefault("first_message", ""), now));
            return ticket(id, now);
        } else if (path.equals("tickets")) {
            StringBuilder sb = new StringBuilder("{\"timestamp\":" + now + ",\"results\":[");
            for (Long id : tickets.keySet()) {
                sb.append(id == 1 ? "" : ",").append(ticket(id, now));
            }
            return sb.append("]}").toString();
        } else if (parts.length == 3 && parts[0].equals("tickets") && parts[2].equals("messages")
                && tickets.containsKey(Long.parseLong(parts[1]))) {
            long id = Long.parseLong(parts[1]);
            String m = message(id, 1, form.getOrDefault("content", ""), now);
            tickets.get(id).add(m);
            return m;
        } else if (method.equals("PUT")) {
            return "{}";
        }
        return NOT_AVAILABLE;
    }

    private String ticket(long id, long now) {
        return "{\"id\":" + id + ",\"readMessageTime\":" + now + ",\"status\":0,\"messages\":["
                + String.join(",", tickets.get(id)) + "]}";
    }

    private String message(long ticketId, int type, String content, long now) {
        int id = 0;
        for (List<String> list : tickets.values()) {
            id += list.size();
        }
        return "{\"ticketId\":" + ticketId + ",\"id\":" + (id + 1) + ",\"messageType\":" + type
                + ",\"content\":\"" + content.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                + "\",\"timestamp\":" + now + "}";
    }

    /** game/login/oauth/: the new-user answer, the tutorial answer or a full login packet. */
    private String login(Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        String token;
        if ("refresh_token".equals(grant) && form.containsKey("refresh_token")) {
            token = form.get("refresh_token");
            if (accounts.getProperty(token + ".state") == null) {
                account(token, "NEW", null);
            }
        } else if (GUEST_GRANT.equals(grant)) {
            String device = "device." + deviceId(form.get("client_information"));
            token = accounts.getProperty(device);
            if (token == null || "new".equals(player)) {
                token = "rt" + System.currentTimeMillis();
                accounts.setProperty(device, token);
                account(token, "NEW", null);
            }
        } else if ("password".equals(grant)) {
            token = tokenOfPlayer(form.get("username"), form.getOrDefault("password", ""));
            if (token == null) {
                return "{\"exception\":\"Wrong username or password.\"}";
            }
            if (form.get("username").contains("@")) {
                // an email account logs in with the code sent to it: grant verification names it
                return "{\"request_auth_token\":\"" + token + "\",\"code_expiration_time\":"
                        + (System.currentTimeMillis() / 1000 + 600) + "}";
            }
        } else if ("verification".equals(grant) && accounts.getProperty(form.get("request_auth_token") + ".state") != null) {
            token = form.get("request_auth_token");
        } else {
            return NOT_AVAILABLE;
        }
        if ("returning".equals(player)) {
            account(token, "COMPLETE", null);
        }
        answered.remove(token);
        sent.remove(token);
        String state = accounts.getProperty(token + ".state");
        if ("COMPLETE".equals(state)) {
            String packet = fill(read("game/login/oauth"), token);
            // a player's own keys of the login packet (accounts.properties: <token>.packet.<key>)
            // go last, over the file's
            for (String key : accounts.stringPropertyNames()) {
                if (key.startsWith(token + ".packet.")) {
                    packet = packet.substring(0, packet.lastIndexOf('}')) + ",\"" + key.substring(token.length() + 8)
                            + "\":" + accounts.getProperty(key) + "}";
                }
            }
            return packet;
        } else if ("REGISTERED".equals(state)) {
            return "{\"refresh_token\":\"" + token + "\",\"tutorial\":true}";
        }
        return "{\"refresh_token\":\"" + token + "\"}";
    }

    private void account(String token, String state, String username) throws IOException {
        if (accounts.getProperty(token + ".user_id") == null) {
            accounts.setProperty(token + ".user_id", String.valueOf(1000 + accounts.size()));
        }
        if (username != null) {
            accounts.setProperty(token + ".username", username);
        }
        accounts.setProperty(token + ".state", state);
        save();
    }

    /** The account with that username and password, or null. */
    private String tokenOfPlayer(String username, String password) {
        for (String key : accounts.stringPropertyNames()) {
            if (key.endsWith(".username") && accounts.getProperty(key).equals(username)) {
                String token = key.substring(0, key.length() - ".username".length());
                if (password.equals(accounts.getProperty(token + ".password"))) {
                    return token;
                }
            }
        }
        return null;
    }

    private void save() throws IOException {
        stateFile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(stateFile)) {
            accounts.store(out, "stand-in server accounts (stubs/server/stubs/server/StandInServer.java)");
        }
    }

    private static String deviceId(String clientInformation) {
        if (clientInformation != null) {
            Matcher m = ANDROID_ID.matcher(clientInformation);
            if (m.find() && !m.group(1).isEmpty()) {
                return m.group(1);
            }
        }
        return "unknown";
    }

    /** A player's own answer (accounts.properties: prefix + path), or with no prefix the file's. */
    private String read(String prefix, String path) throws IOException {
        return prefix == null ? read(path) : accounts.getProperty(prefix + path);
    }

    /** The answer file for a path (answers/<path>.json), or null. */
    private String read(String path) throws IOException {
        File file = new File(root, "answers/" + path + ".json");
        if (!file.isFile()) {
            return null;
        }
        // no whitespace before or after the body: the client reads a bare number whole
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private String fill(String json, String token) {
        return fill(json, token, java.util.Collections.emptyMap());
    }

    /**
     * Fills ${now}, ${seq}, ${refresh_token}, ${access_token}, ${user_id}, ${username} and
     * ${form.<field>} (a form field of the request) in an answer.
     */
    private String fill(String json, String token, Map<String, String> form) {
        if (json == null) {
            return NOT_AVAILABLE;
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        json = json.replace("\"${now}\"", now);
        Matcher seqs = SEQ.matcher(json);
        StringBuffer numbered = new StringBuffer();
        while (seqs.find()) {
            seqs.appendReplacement(numbered, String.valueOf(++seq));
        }
        seqs.appendTail(numbered);
        json = numbered.toString();
        if (token != null) {
            json = json.replace("${refresh_token}", token)
                    .replace("${access_token}", "at-" + token)
                    .replace("\"${user_id}\"", accounts.getProperty(token + ".user_id", "1000"))
                    .replace("${username}", accounts.getProperty(token + ".username", "Player"));
        }
        Matcher m = FORM_FIELD.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = form.getOrDefault(m.group(1), "").replace("\\", "\\\\").replace("\"", "\\\"");
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body.isEmpty() || body.startsWith("{")) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // repeated keys (lists) are joined with commas
            form.merge(key, value == null ? "" : value, (a, b) -> a + "," + b);
        }
        return form;
    }

    private static String printable(Map<String, String> form, String body) {
        if (form.isEmpty()) {
            return body.length() > 200 ? body.substring(0, 200) + "..." : body;
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            String v = e.getValue();
            sb.append(e.getKey()).append('=').append(v.length() > 60 ? v.substring(0, 60) + "..." : v);
        }
        return sb.append('}').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the stand-in alone: java -cp ... stubs.server.StandInServer (Ctrl-C stops it). */
    public static void main(String[] args) throws Exception {
        fromSystemProperties().start();
    }
}
