/*
 * Fetches a leaderboard for a map, player count and time period, always asking for the previous
 * period as well. It returns a LeaderboardResult holding the current board and, when the server
 * sends one, the previous board.
 */
package app.api;

import json.JsonException;
import json.JsonObject;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.types.Leaderboard;

public class LeaderboardRequest extends ApiRequest {


    public LeaderboardRequest(String mapName, String numPlayers, String timePeriod) {
        putField("mapName", mapName);
        // The player count is passed through as text unchanged, so the caller decides its format.
        putField("numPlayers", numPlayers);
        putField("timePeriod", timePeriod);
        putField("wantPreviousTimePeriodLeaderboardToo", "true");
    }

    @Override
    protected String getPath() {
        return getBaseUrl() + "/leaderboard";
    }

    @Override
    protected void parseResponse(String response) throws LandruleException, JsonException {
        JsonObject jsonObj = new JsonObject(response);

        if (!isSuccess(jsonObj))
            throw new LandruleException(jsonObj.getString("message"));

        // The outer class sets the fields directly, since it can reach the nested class's private
        // fields.
        final LeaderboardResult result = new LeaderboardResult();

        result.current = new Leaderboard(jsonObj.getJsonObject("leaderboard"));

        // "leaderboardPreviousTimePeriod" may be missing, in which case there is no previous leaderboard.
        JsonObject leaderboardPreviousTimePeriodJson = jsonObj.optJsonObject("leaderboardPreviousTimePeriod");
        if (leaderboardPreviousTimePeriodJson != null)
            result.previous = new Leaderboard(leaderboardPreviousTimePeriodJson);

        setResult(result);
    }

    /**
     * getPrevious returns null when the response had no previous-period object; getCurrent is set
     * on every successful parse.
     */
    public static class LeaderboardResult {
        private Leaderboard current;
        private Leaderboard previous;

        public Leaderboard getCurrent() {
            return current;
        }

        public Leaderboard getPrevious() {
            return previous;
        }
    }
}
