// Stand-in for the game's HTTP server, which can't be had: the JDK's HttpServer on the loopback
// address answers the client's form POSTs under /api/v1 with {"code":0,...} or
// {"code":n,"message":...}, from in-memory data built from the requests (accounts and tokens,
// users' stats, friends, private messages, push registrations, game rooms, leaderboards, client
// startup). Started games are run by the model's MasterCore (see GameRoomHost).
package gameserver;

import com.obsabex.landrulemodel.types.AdFiltering;
import com.obsabex.landrulemodel.types.ChatMessage;
import com.obsabex.landrulemodel.types.Leaderboard;
import com.obsabex.landrulemodel.types.LeaderboardItem;
import com.obsabex.landrulemodel.types.NotificationSystem;
import com.obsabex.landrulemodel.types.NotificationVersion;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.User;
import com.obsabex.landrulemodel.types.UserMultiplayerStatsLeaderboardGlobal;
import com.obsabex.landrulemodel.types.UserSearchResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * Start with {@code new GameServer(port, mapLoader).start()} (port 0 = any free port), point the
 * client at {@link #getServerUrl()} through the system property "landrule.server", and
 * {@link #stop()} it after. mapLoader builds the board of a map name when a game starts.
 */
public class GameServer {
    static final long DAY = 24L * 60 * 60 * 1000;

    /** An error answered as {"code":code,"message":message}. */
    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Account {
        String password;
        String email;
        final User user = new User();
        final Set<String> tokens = new HashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        String registrationId;
        final List<Map<String, String>> pushes = new ArrayList<>();
    }

    /** One human's outcome of an ended game; the leaderboards count these. */
    static class Result {
        String username;
        String mapName;
        int numPlayers;
        long time;
        boolean won;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Result> results = new ArrayList<>();
    private final List<NotificationSystem> notifications = new ArrayList<>();
    private final GameRoomHost rooms;
    private int versionCode;
    private String versionName = "";
    private long lastTime;

    public GameServer(int port, Function<String, SellaVex> mapLoader) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        rooms = new GameRoomHost(this, mapLoader);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the system property "landrule.server", e.g. http://127.0.0.1:PORT. */
    public String getServerUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + getPort();
    }

    /** What FlagUrlBuilder.getBaseUrl() gives when pointed here. */
    public String getBaseUrl() {
        return getServerUrl() + "/api/v1";
    }

    /** The version the client startup call announces (initially 0 and ""). */
    public synchronized void setClientVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /** Adds a server notice to the game lists (/gamerooms "notifications"). */
    public synchronized void addNotification(String message) {
        try {
            notifications.add(new NotificationSystem(obj("key", newKey("n"), "message", message, "timestamp", System.currentTimeMillis())));
        } catch (JsonException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push registration id last registered for the user, or null. */
    public synchronized String getRegistrationId(String username) {
        Account a = accounts.get(lower(username));
        return a == null ? null : a.registrationId;
    }

    /** The push data payloads sent so far to the user's registered device, oldest first. */
    public synchronized List<Map<String, String>> getPushes(String username) {
        Account a = accounts.get(lower(username));
        return a == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(a.pushes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!path.startsWith("/api/v1/")) {
                    throw new Fail(404, "Unknown request " + path);
                }
                answer = route(path.substring(7), parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer.put("code", 0);
            } catch (Fail f) {
                answer = obj("code", f.code, "message", f.getMessage());
            } catch (Exception e) {
                answer = obj("code", 500, "message", "Server error: " + e);
            }
        } catch (JsonException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject route(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/client/startup": return startup();
            case "/signup": return signup(q);
            case "/login": return login(q);
            case "/login/facebook": throw new Fail(1, "Facebook sign-in is not available. Please log in with your email and password.");
            case "/user": return obj("user", userJson(account(q.get("username"))));
            case "/user/search": return search(auth(q), q);
            case "/friends": return obj("friends", friendsJson(auth(q)));
            case "/friends/add": return addFriend(auth(q), q.get("usernameFriend"));
            case "/friends/remove": return removeFriend(auth(q), q.get("usernameFriend"));
            case "/friends/message": return message(auth(q), q);
            case "/friendslegacy": return legacyFriends(auth(q), q.get("legacyFriendsJson"));
            case "/android/gcm/register": return register(auth(q), q.get("registrationId"));
            case "/android/gcm/unregister": return unregister(auth(q), q.get("registrationId"));
            case "/pushnotifications/test": return testPush(auth(q));
            case "/leaderboard": return leaderboard(q);
            case "/numgamesparticipating": return obj("numGamesParticipating", rooms.numGamesParticipating(account(q.get("username")).user.getUsername()));
            case "/gamerooms": return rooms.list(optionalAuth(q), q, notifications);
            case "/gamerooms/waitingonuser": return rooms.waitingOn(auth(q));
            case "/gameroom": return rooms.fetch(optionalAuth(q), q);
            case "/gameroom/host": return rooms.host(auth(q), q);
            case "/gameroom/join": return rooms.join(auth(q), q);
            case "/gameroom/leave": return rooms.leave(auth(q), q);
            case "/gameroom/startgame": return rooms.start(auth(q), q);
            case "/gameroom/turndecision": return rooms.decide(auth(q), q);
            case "/gameroom/action": return rooms.action(auth(q), q);
            case "/gameroom/invite": return rooms.invite(auth(q), q);
            case "/gameroom/conversation": return rooms.conversation(optionalAuth(q), q, false);
            case "/gameroom/conversation/post": return rooms.conversation(auth(q), q, true);
            default: throw new Fail(404, "Unknown request " + path);
        }
    }

    // region Accounts

    private JsonObject startup() throws JsonException {
        NotificationVersion version = new NotificationVersion();
        version.setVersionCode(versionCode);
        version.setVersionName(versionName);
        JsonObject startup = obj("notificationVersion", version.toJson(),
                "image", new AdFiltering(new JsonObject()).toJson(),
                "showChatLounge", "false",
                "showNotificationTroubleshooting", "true",
                "eps-value", "false");
        return obj("clientStartup", startup);
    }

    private JsonObject signup(Map<String, String> q) throws Exception {
        String username = q.get("username");
        String email = q.get("email");
        if (username == null || q.get("password") == null || email == null) {
            throw new Fail(1, "Please enter a username, a password and an email address.");
        }
        if (accounts.containsKey(lower(username))) {
            throw new Fail(1, "The username " + username + " is already taken.");
        }
        for (Account other : accounts.values()) {
            if (other.email.equalsIgnoreCase(email)) {
                throw new Fail(1, "An account with this email address already exists.");
            }
        }
        Account a = new Account();
        a.password = q.get("password");
        a.email = email;
        a.user.setUsername(username);
        a.user.setCountry(q.get("country"));
        a.user.setTimestamp(System.currentTimeMillis());
        accounts.put(lower(username), a);
        return loggedIn(a);
    }

    private JsonObject login(Map<String, String> q) throws Exception {
        String email = q.get("email");
        for (Account a : accounts.values()) {
            if (email != null && (email.equalsIgnoreCase(a.email) || email.equalsIgnoreCase(a.user.getUsername()))) {
                if (a.password.equals(q.get("password"))) {
                    return loggedIn(a);
                }
                break;
            }
        }
        throw new Fail(2, "Wrong email or password.");
    }

    private JsonObject loggedIn(Account a) throws JsonException {
        String token = newKey("t");
        a.tokens.add(token);
        return obj("token", token, "user", userJson(a));
    }

    Account account(String username) throws Fail {
        Account a = username == null ? null : accounts.get(lower(username));
        if (a == null) {
            throw new Fail(3, "There is no user named " + username + ".");
        }
        return a;
    }

    /** The account whose username and token the request carries; a bad token is refused. */
    Account auth(Map<String, String> q) throws Fail {
        Account a = accounts.get(lower(q.get("username")));
        if (a == null || !a.tokens.contains(q.get("token"))) {
            throw new Fail(2, "Your login has expired. Please log in again.");
        }
        return a;
    }

    /** As auth, but a request without a token is anonymous (null). */
    Account optionalAuth(Map<String, String> q) throws Fail {
        return q.get("token") == null ? null : auth(q);
    }

    JsonObject userJson(Account a) throws JsonException {
        int rank = 1;
        for (Account other : accounts.values()) {
            if (other.user.getNumGamesWon() > a.user.getNumGamesWon()) {
                rank++;
            }
        }
        a.user.setMultiplayerStatsLeaderboardGlobal(new UserMultiplayerStatsLeaderboardGlobal(rank));
        return a.user.toJson();
    }

    private JsonObject search(Account me, Map<String, String> q) throws Exception {
        String part = lower(q.get("usernameSearch"));
        if (part == null) {
            throw new Fail(1, "Please enter a username to search for.");
        }
        List<User> users = new ArrayList<>();
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getKey().contains(part)) {
                userJson(e.getValue());
                users.add(e.getValue().user);
            }
        }
        UserSearchResult result = new UserSearchResult();
        result.setUsers(users);
        return obj("result", result.toJson());
    }

    // endregion

    // region Friends, messages, push

    private List<JsonObject> friendsJson(Account me) throws Exception {
        List<JsonObject> friends = new ArrayList<>();
        for (String name : me.friends) {
            friends.add(userJson(account(name)));
        }
        return friends;
    }

    private JsonObject addFriend(Account me, String name) throws Exception {
        Account friend = account(name);
        if (friend == me) {
            throw new Fail(1, "You can't add yourself as a friend.");
        }
        me.friends.add(friend.user.getUsername());
        return obj("friend", userJson(friend));
    }

    private JsonObject removeFriend(Account me, String name) throws Exception {
        Account friend = account(name);
        me.friends.remove(friend.user.getUsername());
        return obj("friend", userJson(friend));
    }

    private JsonObject message(Account me, Map<String, String> q) throws Exception {
        Account to = account(q.get("usernameFriend"));
        if (q.get("message") == null) {
            throw new Fail(1, "Please enter a message.");
        }
        ChatMessage m = chatMessage(me.user.getUsername(), q.get("message"));
        m.setUsernameTo(to.user.getUsername());
        push(to, "type", "pmsg", "un", to.user.getUsername(), "unFrom", me.user.getUsername(), "m", m.getMessage(), "time", String.valueOf(m.getTimestamp()));
        return obj("chatMessage", m.toJson());
    }

    ChatMessage chatMessage(String from, String text) {
        ChatMessage m = new ChatMessage();
        m.setKey(newKey("m"));
        m.setUsername(from);
        m.setMessage(text);
        // Strictly increasing, so "timestamp-since" never skips a message.
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        m.setTimestamp(lastTime);
        return m;
    }

    private JsonObject legacyFriends(Account me, String text) throws Exception {
        JsonArray friends;
        try {
            friends = new JsonObject(text).getJsonArray("friends");
        } catch (Exception e) {
            throw new Fail(1, "The friends list could not be read.");
        }
        for (int i = 0; i < friends.length(); i++) {
            Account friend = accounts.get(lower(friends.getJsonObject(i).optString("username")));
            if (friend != null && friend != me) {
                me.friends.add(friend.user.getUsername());
            }
        }
        return new JsonObject();
    }

    private JsonObject register(Account me, String registrationId) throws Fail {
        if (registrationId == null) {
            throw new Fail(1, "No registration id was sent.");
        }
        me.registrationId = registrationId;
        return new JsonObject();
    }

    private JsonObject unregister(Account me, String registrationId) {
        if (registrationId == null || registrationId.equals(me.registrationId)) {
            me.registrationId = null;
        }
        return new JsonObject();
    }

    private JsonObject testPush(Account me) throws Fail {
        if (me.registrationId == null) {
            throw new Fail(4, "No device is registered for notifications.");
        }
        push(me, "type", "test", "m", "Test notification for " + me.user.getUsername());
        return new JsonObject();
    }

    /** Records a push data payload (alternating keys and values) for the user's registered device. */
    void push(Account to, String... data) {
        if (to.registrationId != null) {
            Map<String, String> payload = new LinkedHashMap<>();
            for (int i = 0; i < data.length; i += 2) {
                payload.put(data[i], data[i + 1]);
            }
            to.pushes.add(payload);
        }
    }

    // endregion

    // region Leaderboard

    /**
     * timePeriod "day", "week" or "month" counts the wins of games ended in the last 1, 7 or 30 days
     * (and the period before as the previous board); anything else counts all time. mapName and
     * numPlayers narrow it to games on that map / with that many seats; empty or "all" means any.
     */
    private JsonObject leaderboard(Map<String, String> q) throws JsonException {
        String period = q.get("timePeriod");
        long span = "day".equals(period) ? DAY : "week".equals(period) ? 7 * DAY : "month".equals(period) ? 30 * DAY : 0;
        long now = System.currentTimeMillis();
        JsonObject answer = obj("leaderboard", board(q, span == 0 ? Long.MIN_VALUE : now - span, now).toJson());
        if (span > 0 && "true".equals(q.get("wantPreviousTimePeriodLeaderboardToo"))) {
            answer.put("leaderboardPreviousTimePeriod", board(q, now - 2 * span, now - span).toJson());
        }
        return answer;
    }

    private Leaderboard board(Map<String, String> q, long from, long to) {
        Map<String, Long> wins = new LinkedHashMap<>();
        for (Result r : results) {
            if (r.time > from && r.time <= to && matches(q.get("mapName"), r.mapName) && matches(q.get("numPlayers"), String.valueOf(r.numPlayers))) {
                wins.merge(r.username, r.won ? 1L : 0L, Long::sum);
            }
        }
        List<LeaderboardItem> items = new ArrayList<>();
        for (Map.Entry<String, Long> e : wins.entrySet()) {
            items.add(new LeaderboardItem(accounts.get(lower(e.getKey())).user, e.getValue()));
        }
        items.sort((a, b) -> a.getValue() != b.getValue() ? Long.compare(b.getValue(), a.getValue()) : a.getUser().getUsername().compareToIgnoreCase(b.getUser().getUsername()));
        Leaderboard board = new Leaderboard(items, System.currentTimeMillis());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        board.setId(q.get("timePeriod") + ":" + q.get("mapName") + ":" + q.get("numPlayers") + ":" + from);
        board.setTitle("Games won");
        board.setTitleTimeRange(from == Long.MIN_VALUE ? "All time" : day.format(new Date(from)) + " - " + day.format(new Date(to)));
        return board;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || "all".equalsIgnoreCase(filter) || filter.equalsIgnoreCase(value);
    }

    // endregion

    String newKey(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    static JsonObject obj(Object... keysAndValues) throws JsonException {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** Form fields of an x-www-form-urlencoded body; empty values count as absent. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
