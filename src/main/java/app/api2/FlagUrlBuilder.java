package app.api2;

import android.text.TextUtils;

import java.io.IOException;

import app.map.AppUtils;

/**
 * Each method passes its endpoint URL and alternating name/value strings to RequestSigner.get.
 * That method omits any pair whose name or value is null or empty, so optional arguments can be
 * passed as null.
 */
public abstract class FlagUrlBuilder {

    public static String fetchConversation(RequestSigner requestSigner, String str, String str2, String str3, long j) throws IOException {
        // String.valueOf never yields an empty string, so the timestamp is always sent. For
        // example, 0 becomes "0".
        return requestSigner.get(getBaseUrl() + "/gameroom/conversation", "token", str, "username", str2, "key-game", str3, "timestamp-since", String.valueOf(j));
    }

    public static String postConversation(RequestSigner requestSigner, String str, String str2, String str3, String str4, long j) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom/conversation/post", "token", str, "username", str2, "key-game", str3, "message", str4, "timestamp-since", String.valueOf(j));
    }

    public static String fetchStartup(RequestSigner requestSigner, String str, boolean z) throws IOException {
        // This endpoint uses its own absolute URL, not getBaseUrl, so changing the base URL leaves
        // it unchanged.
        return requestSigner.get(System.getProperty("landrule.server", "https://www.boardgame-site.example") + "/api/v1/client/startup", "marketplace", str, "is-using-goog-apis", String.valueOf(z));
    }

    public static String deleteAccount(RequestSigner requestSigner, String str, String str2) throws IOException {
        return requestSigner.get(getBaseUrl() + "/deleteaccount", "token", str, "username", str2);
    }

    /**
     * An empty name, "-" or "---" returns null before the size is checked. Otherwise only size 48
     * is accepted, and any other size throws.
     */
    public static String getFlagImageUrl(String str, int i) {
        if (!TextUtils.isEmpty(str) && !"-".equals(str) && !"---".equals(str)) {
            if (i == 48) {
                // Spaces become underscores and apostrophes become hyphens before URL encoding.
                // For example, "New Zealand" becomes "New_Zealand.png".
                return "http://www.boardgame-site.example/res/flags/" + i + "/" + AppUtils.urlEncode(str.replace(" ", "_").replace("'", "-")) + ".png";
            }
            throw new IllegalArgumentException("Invalid image size [" + i + "] specified.");
        }
        return null;
    }

    public static String flagUser(RequestSigner requestSigner, String str, String str2, String str3, String str4) throws IOException {
        return requestSigner.get(getBaseUrl() + "/user/flag", "token", str, "username", str2, "usernameFoul", str3, "reason", str4);
    }

    public static String fetchGameroom(RequestSigner requestSigner, String str, String str2, String str3, String str4, String str5, String str6, String str7) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom", "token", str, "username", str2, "key-game", str3, "key-game-public", str4, "password", str5, "since-turnstate-index", str6, "has-gamestate", str7);
    }

    public static String submitTurnDecision(RequestSigner requestSigner, String str, String str2, String str3, String str4, String str5, String str6) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom/turndecision", "token", str, "username", str2, "key-game", str3, "password", str4, "decision", str5, "since-turnstate-index", str6);
    }

    /**
     * Every endpoint except fetchStartup is built on this base. The system property
     * "landrule.server" (e.g. "http://127.0.0.1:PORT") replaces the host of both.
     */
    public static final String getBaseUrl() {
        return System.getProperty("landrule.server", "https://game-api.example") + "/api/v1";
    }

    public static String joinGameroom(RequestSigner requestSigner, String str, String str2, String str3, String str4) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom/join", "token", str, "username", str2, "key-game", str3, "password", str4);
    }

    public static String leaveGameroom(RequestSigner requestSigner, String str, String str2, String str3, String str4) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom/leave", "token", str, "username", str2, "key-game", str3, "password", str4);
    }

    public static String login(RequestSigner requestSigner, String str, String str2, String str3) throws IOException {
        return requestSigner.get(getBaseUrl() + "/login", "email", str, "password", str2, "token-gcm", str3);
    }

    public static String loginWithFacebook(RequestSigner requestSigner, String str, String str2) throws IOException {
        return requestSigner.get(getBaseUrl() + "/login/facebook", "facebook-id", str, "token-gcm", str2);
    }

    public static String fetchLounge(RequestSigner requestSigner, String str, String str2, long j) throws IOException {
        // The lounge endpoints name the field "timestampsince", while the conversation endpoints
        // use "timestamp-since". Each name must stay as written.
        return requestSigner.get(getBaseUrl() + "/lounge/fetch", "token", str, "username", str2, "timestampsince", String.valueOf(j));
    }

    public static String postToLounge(RequestSigner requestSigner, String str, String str2, String str3, long j) throws IOException {
        return requestSigner.get(getBaseUrl() + "/lounge/post", "token", str, "username", str2, "message", str3, "timestampsince", String.valueOf(j));
    }

    public static String getNumGamesParticipating(RequestSigner requestSigner, String str) throws IOException {
        // Only the username is sent here, with no token.
        return requestSigner.get(getBaseUrl() + "/numgamesparticipating", "username", str);
    }

    public static String placeholderRequest(RequestSigner requestSigner, String str, String str2, String str3, String... strArr) {
        return null;
    }

    public static String signup(RequestSigner requestSigner, String str, String str2, String str3, String str4, String str5) throws IOException {
        return requestSigner.get(getBaseUrl() + "/signup", "username", str, "password", str2, "email", str3, "country", str4, "token-gcm", str5);
    }

    public static String startGame(RequestSigner requestSigner, String str, String str2, String str3, String str4) throws IOException {
        return requestSigner.get(getBaseUrl() + "/gameroom/startgame", "token", str, "username", str2, "key-game", str3, "password", str4);
    }

    public static String testPushNotification(RequestSigner requestSigner, String str, String str2) throws IOException {
        return requestSigner.get(getBaseUrl() + "/pushnotifications/test", "token", str, "username", str2);
    }
}
