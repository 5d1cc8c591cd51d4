/*
 * Gathers the client's calls to the game server. Each static method picks one endpoint path, joins
 * it to a base URL and passes its arguments to RequestSigner.post as form fields, then returns the
 * response body as a String. The class keeps no state, so anything shared by all requests
 * (headers, the version field, the HTTP client) comes from the RequestSigner passed in. Most
 * endpoints read getBaseUrl afresh on every call, so a system property set at runtime takes effect
 * on the next request. getFlagImageUrl makes no request and only builds an image address.
 */
package app.api2;

import android.text.TextUtils;

import java.io.IOException;

import app.map.AppUtils;

/**
 * Each method passes its endpoint URL and alternating name/value strings to RequestSigner.post.
 * That method omits any pair whose name or value is null or empty, so optional arguments can be
 * passed as null.
 */
public abstract class FlagUrlBuilder {

    public static String fetchConversation(RequestSigner requestSigner, String token, String username, String gameKey, long timestampSince) throws IOException {
        // String.valueOf turns the long into decimal text, so a timestamp of 0 is sent as "0" and
        // is never dropped as empty. Conversation endpoints name this field "timestamp-since",
        // while the lounge endpoints use "timestampsince".
        return requestSigner.post(getBaseUrl() + "/gameroom/conversation", "token", token, "username", username, "key-game", gameKey, "timestamp-since", String.valueOf(timestampSince));
    }

    public static String postConversation(RequestSigner requestSigner, String token, String username, String gameKey, String message, long timestampSince) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom/conversation/post", "token", token, "username", username, "key-game", gameKey, "message", message, "timestamp-since", String.valueOf(timestampSince));
    }

    public static String fetchStartup(RequestSigner requestSigner, String marketplace, boolean isUsingGoogleApis) throws IOException {
        // Builds its own URL and does not call getBaseUrl, so changing getBaseUrl does not affect
        // this endpoint. The boolean is sent as "true" or "false".
        return requestSigner.post(System.getProperty("landrule.server", "https://www.boardgame-site.example") + "/api/v1/client/startup", "marketplace", marketplace, "is-using-goog-apis", String.valueOf(isUsingGoogleApis));
    }

    public static String deleteAccount(RequestSigner requestSigner, String token, String username) throws IOException {
        return requestSigner.post(getBaseUrl() + "/deleteaccount", "token", token, "username", username);
    }

    /**
     * Returns null for a null or empty name, "-" or "---". The size is checked only after the name
     * passes, so a bad size with the name "-" still returns null instead of throwing. Spaces
     * become underscores and apostrophes become hyphens before AppUtils.urlEncode runs: for
     * example, "Cote d'Ivoire" with size 48 becomes "Cote_d-Ivoire" before encoding, and the URL
     * ends in "/48/" followed by that and ".png".
     */
    public static String getFlagImageUrl(String countryName, int size) {
        if (!TextUtils.isEmpty(countryName) && !"-".equals(countryName) && !"---".equals(countryName)) {
            if (size == 48) {
                return "http://www.boardgame-site.example/res/flags/" + size + "/" + AppUtils.urlEncode(countryName.replace(" ", "_").replace("'", "-")) + ".png";
            }
            // Only 48 is accepted. Any other size, even a positive one, throws
            // IllegalArgumentException here.
            throw new IllegalArgumentException("Invalid image size [" + size + "] specified.");
        }
        return null;
    }

    public static String flagUser(RequestSigner requestSigner, String token, String username, String usernameFoul, String reason) throws IOException {
        // Unlike the hyphenated names elsewhere, this field is spelled "usernameFoul". The server
        // must see exactly these names.
        return requestSigner.post(getBaseUrl() + "/user/flag", "token", token, "username", username, "usernameFoul", usernameFoul, "reason", reason);
    }

    /**
     * The turn-state index and the has-gamestate flag arrive already as strings, so a caller can
     * leave either out by passing null or "".
     */
    public static String fetchGameroom(RequestSigner requestSigner, String token, String username, String gameKey, String publicGameKey, String password, String sinceTurnStateIndex, String hasGameState) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom", "token", token, "username", username, "key-game", gameKey, "key-game-public", publicGameKey, "password", password, "since-turnstate-index", sinceTurnStateIndex, "has-gamestate", hasGameState);
    }

    public static String submitTurnDecision(RequestSigner requestSigner, String token, String username, String gameKey, String password, String decision, String sinceTurnStateIndex) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom/turndecision", "token", token, "username", username, "key-game", gameKey, "password", password, "decision", decision, "since-turnstate-index", sinceTurnStateIndex);
    }

    /**
     * Every endpoint except fetchStartup is built on this base. The system property
     * "landrule.server" (e.g. "http://127.0.0.1:PORT") replaces the host of both.
     */
    public static final String getBaseUrl() {
        return System.getProperty("landrule.server", "https://game-api.example") + "/api/v1";
    }

    public static String joinGameroom(RequestSigner requestSigner, String token, String username, String gameKey, String password) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom/join", "token", token, "username", username, "key-game", gameKey, "password", password);
    }

    public static String leaveGameroom(RequestSigner requestSigner, String token, String username, String gameKey, String password) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom/leave", "token", token, "username", username, "key-game", gameKey, "password", password);
    }

    public static String login(RequestSigner requestSigner, String email, String password, String gcmToken) throws IOException {
        // Logs in by email rather than username. A null or empty gcmToken is simply left out of
        // the form.
        return requestSigner.post(getBaseUrl() + "/login", "email", email, "password", password, "token-gcm", gcmToken);
    }

    public static String loginWithFacebook(RequestSigner requestSigner, String facebookId, String gcmToken) throws IOException {
        return requestSigner.post(getBaseUrl() + "/login/facebook", "facebook-id", facebookId, "token-gcm", gcmToken);
    }

    public static String fetchLounge(RequestSigner requestSigner, String token, String username, long timestampSince) throws IOException {
        return requestSigner.post(getBaseUrl() + "/lounge/fetch", "token", token, "username", username, "timestampsince", String.valueOf(timestampSince));
    }

    public static String postToLounge(RequestSigner requestSigner, String token, String username, String message, long timestampSince) throws IOException {
        return requestSigner.post(getBaseUrl() + "/lounge/post", "token", token, "username", username, "message", message, "timestampsince", String.valueOf(timestampSince));
    }

    public static String getNumGamesParticipating(RequestSigner requestSigner, String username) throws IOException {
        return requestSigner.post(getBaseUrl() + "/numgamesparticipating", "username", username);
    }

    public static String placeholderRequest(RequestSigner requestSigner, String str, String str2, String str3, String... strArr) {
        return null;
    }

    public static String signup(RequestSigner requestSigner, String username, String password, String email, String country, String gcmToken) throws IOException {
        return requestSigner.post(getBaseUrl() + "/signup", "username", username, "password", password, "email", email, "country", country, "token-gcm", gcmToken);
    }

    public static String startGame(RequestSigner requestSigner, String token, String username, String gameKey, String password) throws IOException {
        return requestSigner.post(getBaseUrl() + "/gameroom/startgame", "token", token, "username", username, "key-game", gameKey, "password", password);
    }

    public static String testPushNotification(RequestSigner requestSigner, String token, String username) throws IOException {
        return requestSigner.post(getBaseUrl() + "/pushnotifications/test", "token", token, "username", username);
    }
}
