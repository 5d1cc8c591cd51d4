// Stand-in for the game's HTTP server, its game rooms: seats, password, in-room chat, invites;
// a started room's game is run by the model's MasterCore the way app.db.chat.SinglePlayerServer
// runs a local game, and each user is answered with their own view of the GameState.
package gameserver;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.game.GameStateMaster;
import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.ChatMessage;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.NotificationSystem;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import json.JsonObject;

import static gameserver.GameServer.obj;

/**
 * The rooms of a GameServer. Answers carry "gameroom" (GameRoom JSON) and, once started,
 * "gamestate" (GameState JSON as the asking user sees it).
 */
class GameRoomHost {
    /** Seat colours handed out in order: the first colours of app.map.ColorPalette. */
    private static final int[] COLORS = {0xFFEB4C6F, 0xFFFF7538, 0xFF6699CC, 0xFF71BC78, 0xFFFFF44F, 0xFFAE7DB9, 0xFFDEAA88, 0xFFFFFFFF};

    static class Room {
        final GameRoom room = new GameRoom();
        String password;
        MasterCore game;
        List<String> announced = new ArrayList<>();
        final List<ChatMessage> conversation = new ArrayList<>();
    }

    private final GameServer server;
    private final Function<String, SellaVex> mapLoader;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    GameRoomHost(GameServer server, Function<String, SellaVex> mapLoader) {
        this.server = server;
        this.mapLoader = mapLoader;
    }

    /** filter-startstate: "waiting-open" (not started, a seat free), "started-not-ended"; private rooms only for their players. */
    JsonObject list(GameServer.Account me, Map<String, String> q, List<NotificationSystem> notices) throws Exception {
        String state = q.get("filter-startstate");
        String gameName = GameServer.lower(q.get("filter-gamename"));
        List<JsonObject> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            GameRoom g = r.room;
            boolean open = g.getStarted() == 0 && g.getNumRegistered() < g.getNumPlayers();
            boolean running = g.getStarted() > 0 && g.getEnded() == 0;
            if ((q.get("filter-username") == null || g.getUsers().contains(q.get("filter-username")))
                    && (gameName == null || g.getGameName().toLowerCase().contains(gameName))
                    && (q.get("filter-mapname") == null || g.getMapName().equalsIgnoreCase(q.get("filter-mapname")))
                    && (state == null || ("waiting-open".equals(state) && open) || ("started-not-ended".equals(state) && running))
                    && (g.getIsPublic() || (me != null && g.getUsers().contains(me.user.getUsername())))) {
                list.add(g.toJson());
            }
        }
        Collections.reverse(list);
        List<JsonObject> noticesJson = new ArrayList<>();
        for (NotificationSystem n : notices) {
            noticesJson.add(n.toJson());
        }
        return obj("notifications", noticesJson, "gamerooms", list);
    }

    /**
     * What the pull service asks for: "waiting-turn" (key, mapname, prompt) = started rooms where
     * the user is to move, "waiting-host" (key, prompt) = the user's own full rooms not yet started.
     */
    JsonObject waitingOn(GameServer.Account me) throws Exception {
        String name = me.user.getUsername();
        List<JsonObject> turn = new ArrayList<>();
        List<JsonObject> host = new ArrayList<>();
        for (Room r : rooms.values()) {
            GameRoom g = r.room;
            if (g.getStarted() > 0 && g.getEnded() == 0 && r.game.getMostRecentTurnState().getUsernames().contains(name)) {
                turn.add(obj("key", g.getKey(), "mapname", g.getMapName(), "prompt", "Your turn in " + g.getGameName() + "."));
            } else if (g.getStarted() == 0 && name.equals(g.getHost()) && g.getNumRegistered() == g.getNumPlayers()) {
                host.add(obj("key", g.getKey(), "prompt", g.getGameName() + " is full and ready to start."));
            }
        }
        return obj("waiting-turn", turn, "waiting-host", host);
    }

    JsonObject host(GameServer.Account me, Map<String, String> q) throws Exception {
        int numPlayers = parseInt(q.get("num-players"));
        if (q.get("game-name") == null || q.get("map-name") == null) {
            throw new GameServer.Fail(1, "Please enter a game name and pick a map.");
        }
        if (numPlayers < 2 || numPlayers > 8) {
            throw new GameServer.Fail(1, "A game has 2 to 8 players.");
        }
        Room r = new Room();
        GameRoom g = r.room;
        g.setKey(server.newKey("g"));
        g.setKeyPublic(server.newKey("p"));
        g.setGameName(q.get("game-name"));
        g.setMapName(q.get("map-name"));
        g.setNumPlayers(numPlayers);
        g.setAllowTeams("1".equals(q.get("allow-teams")));
        g.setDescription(q.get("description"));
        r.password = q.get("password");
        g.setPassword(r.password != null);
        g.setIsPublic(!"false".equals(q.get("is-public")));
        // turn-time-limit is in minutes.
        g.setShotClockDuration(parseInt(q.get("turn-time-limit")) * 60000L);
        g.setTimestamp(System.currentTimeMillis());
        g.setHost(me.user.getUsername());
        g.setUserDetails(new TreeMap<Integer, GameRoom.UserGameRoomDetail>());
        seat(r, 0, me.user.getUsername(), me);
        me.user.setNumGamesHosted(me.user.getNumGamesHosted() + 1);
        rooms.put(g.getKey(), r);
        return obj("gameroom", g.toJson());
    }

    /** Answers the room by key-game or key-game-public, with the asker's view of a started game from since-turnstate-index (default 0). */
    JsonObject fetch(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = rooms.get(q.get("key-game"));
        for (Room other : rooms.values()) {
            if (r == null && other.room.getKeyPublic().equals(q.get("key-game-public"))) {
                r = other;
            }
        }
        if (r == null) {
            throw new GameServer.Fail(3, "This game no longer exists.");
        }
        return answer(r, me, q);
    }

    JsonObject join(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        GameRoom g = r.room;
        String name = me.user.getUsername();
        if (!g.getUsers().contains(name)) {
            if (g.getStarted() > 0) {
                throw new GameServer.Fail(4, "This game has already started.");
            }
            if (r.password != null && !r.password.equals(q.get("password"))) {
                throw new GameServer.Fail(2, "Wrong password for this game.");
            }
            int slot = 0;
            while (g.getUserDetails().containsKey(slot)) {
                slot++;
            }
            if (slot >= g.getNumPlayers()) {
                throw new GameServer.Fail(4, "This game is full.");
            }
            seat(r, slot, name, me);
            if (g.getNumRegistered() == g.getNumPlayers()) {
                server.push(server.account(g.getHost()), "type", "hgrf", "m", g.getGameName() + " is full and ready to start.", "gk", g.getKey(), "un", g.getHost(), "gn", g.getGameName());
            }
        }
        return answer(r, me, q);
    }

    /**
     * Before the start a player's seat is freed; the host leaving closes the room (answer without
     * "gameroom"). After the start the player's seat goes to an AI and counts as a dropped game
     * (lost, on the leaderboards).
     */
    JsonObject leave(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        GameRoom g = r.room;
        String name = me.user.getUsername();
        int slot = slotOf(r, name);
        if (g.getStarted() == 0) {
            if (name.equals(g.getHost())) {
                rooms.remove(g.getKey());
                return new JsonObject();
            }
            unseat(r, slot);
        } else if (g.getEnded() == 0) {
            String ai = GameStateMaster.makeAiName(slot);
            r.game.userLeave(Collections.singletonList(name), Collections.singletonList(ai), new ArrayList<String>(), null);
            GameRoom.UserGameRoomDetail d = g.getUserDetails().get(slot);
            g.getUserDetails().put(slot, new GameRoom.UserGameRoomDetail(null, ai, d.getColor(), d.getTeam(), true, slot, d.getIsAlive()));
            g.getUsers().remove(name);
            me.user.setNumGamesPlayed(me.user.getNumGamesPlayed() + 1);
            me.user.setNumGamesDropped(me.user.getNumGamesDropped() + 1);
            // A dropped game counts on the leaderboards as a game lost.
            record(g, name, false, System.currentTimeMillis());
            if (r.game.getIsOnlyPublicAiLeft()) {
                r.game.forceGameOverOnOnlyPublicAisLeft();
            }
            update(r);
        }
        return obj("gameroom", g.toJson());
    }

    /** The host starts a full room: seats in slot order, AI seats as the game's AIs. */
    JsonObject start(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        GameRoom g = r.room;
        hostOnly(r, me);
        if (g.getNumRegistered() < g.getNumPlayers()) {
            throw new GameServer.Fail(4, "Every seat must be taken (by a player or an AI) before the game starts.");
        }
        SellaVex board;
        try {
            board = mapLoader.apply(g.getMapName());
        } catch (RuntimeException e) {
            board = null;
        }
        if (board == null) {
            throw new GameServer.Fail(3, "The map " + g.getMapName() + " is not available.");
        }
        List<String> usernames = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<Integer> teams = new ArrayList<>();
        List<String> ais = new ArrayList<>();
        for (GameRoom.UserGameRoomDetail d : g.getUserDetails().values()) {
            usernames.add(d.getUsername());
            colors.add(d.getColor());
            teams.add(d.getTeam());
            if (d.getIsAi()) {
                ais.add(d.getUsername());
            }
        }
        r.game = new MasterCore();
        r.game.hostGame(g.getKey(), g.getGameName(), g.getMapName(), usernames, colors, teams, ais, 0, board, false);
        g.setStarted(System.currentTimeMillis());
        update(r);
        return answer(r, me, q);
    }

    /** decision = TurnStateDecision JSON; a decision out of turn is refused with the engine's message. */
    JsonObject decide(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        GameRoom g = r.room;
        slotOf(r, me.user.getUsername());
        if (r.game == null || g.getEnded() > 0) {
            throw new GameServer.Fail(4, g.getEnded() > 0 ? "This game is over." : "This game has not started yet.");
        }
        TurnStateDecision decision;
        try {
            decision = TurnStateDecision.factory(new JsonObject(q.get("decision")));
        } catch (Exception e) {
            decision = null;
        }
        if (decision == null) {
            throw new GameServer.Fail(1, "The move could not be read.");
        }
        try {
            r.game.receiveTurnStateDecisionHuman(me.user.getUsername(), decision, since(q), null);
        } catch (LandruleException e) {
            throw new GameServer.Fail(4, e.getMessage());
        }
        update(r);
        return answer(r, me, q);
    }

    /** action "kick" (username-target), "make-ai" (slot-index): host only; "user-attrs" (username-target, color-value): the host or that player. */
    JsonObject action(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        GameRoom g = r.room;
        if (g.getStarted() > 0) {
            throw new GameServer.Fail(4, "This game has already started.");
        }
        String action = String.valueOf(q.get("action"));
        if (action.equals("kick")) {
            hostOnly(r, me);
            int slot = slotOf(r, q.get("username-target"));
            if (g.getHost().equals(q.get("username-target"))) {
                throw new GameServer.Fail(4, "The host keeps their seat.");
            }
            unseat(r, slot);
        } else if (action.equals("make-ai")) {
            hostOnly(r, me);
            int slot = parseInt(q.get("slot-index"));
            if (slot < 0 || slot >= g.getNumPlayers() || slot == slotOf(r, g.getHost())) {
                throw new GameServer.Fail(4, "That seat can't be given to an AI.");
            }
            unseat(r, slot);
            seat(r, slot, GameStateMaster.makeAiName(slot), null);
        } else if (action.equals("user-attrs")) {
            GameRoom.UserGameRoomDetail d = g.getUserDetails().get(slotOf(r, q.get("username-target")));
            if (!me.user.getUsername().equals(g.getHost()) && !me.user.getUsername().equals(d.getUsername())) {
                throw new GameServer.Fail(4, "Only the host or that player can change this seat.");
            }
            int color = parseInt(q.get("color-value"));
            for (GameRoom.UserGameRoomDetail other : g.getUserDetails().values()) {
                if (other != d && other.getColor() == color) {
                    throw new GameServer.Fail(4, "That colour is taken.");
                }
            }
            d.setColor(color);
        } else {
            throw new GameServer.Fail(1, "Unknown action " + action + ".");
        }
        return obj("gameroom", g.toJson());
    }

    /** usernames: comma-separated; each gets an "invitation" push. */
    JsonObject invite(GameServer.Account me, Map<String, String> q) throws Exception {
        Room r = room(q);
        List<GameServer.Account> invited = new ArrayList<>();
        for (String name : String.valueOf(q.get("usernames")).split(",")) {
            if (!name.trim().isEmpty()) {
                invited.add(server.account(name.trim()));
            }
        }
        if (invited.isEmpty()) {
            throw new GameServer.Fail(1, "Please pick someone to invite.");
        }
        List<String> names = new ArrayList<>();
        for (GameServer.Account a : invited) {
            server.push(a, "type", "invitation", "m", me.user.getUsername() + " invites you to " + r.room.getGameName() + ".", "gk", r.room.getKey(), "un", me.user.getUsername());
            names.add(a.user.getUsername());
        }
        return obj("message", "Invitation sent to " + String.join(", ", names) + ".", "usernames", names);
    }

    /** The room's chat messages newer than timestamp-since, after posting "message" when post. */
    JsonObject conversation(GameServer.Account me, Map<String, String> q, boolean post) throws Exception {
        Room r = room(q);
        if (post) {
            if (q.get("message") == null) {
                throw new GameServer.Fail(1, "Please enter a message.");
            }
            r.conversation.add(server.chatMessage(me.user.getUsername(), q.get("message")));
        }
        long since = q.get("timestamp-since") == null ? 0 : Long.parseLong(q.get("timestamp-since"));
        List<JsonObject> messages = new ArrayList<>();
        for (ChatMessage m : r.conversation) {
            if (m.getTimestamp() > since) {
                messages.add(m.toJson());
            }
        }
        return obj("messages", messages);
    }

    int numGamesParticipating(String username) {
        int n = 0;
        for (Room r : rooms.values()) {
            if (r.room.getEnded() == 0 && r.room.getUsers().contains(username)) {
                n++;
            }
        }
        return n;
    }

    private JsonObject answer(Room r, GameServer.Account me, Map<String, String> q) throws Exception {
        JsonObject answer = obj("gameroom", r.room.toJson());
        if (r.game != null) {
            answer.put("gamestate", r.game.receiveRequestGetGameState(me == null ? "" : me.user.getUsername(), since(q)).toJson());
        }
        return answer;
    }

    /** After each change of the game: the turn's players, shot clock and seats; at game over the stats. */
    private void update(Room r) throws Exception {
        GameRoom g = r.room;
        TurnState turn = r.game.getMostRecentTurnState();
        g.setCurrentTurnStateIndex(turn.getTurnStateIndex());
        for (GameRoom.UserGameRoomDetail d : g.getUserDetails().values()) {
            UserState state = turn.getUserStates().get(d.getUsername());
            if (state != null) {
                d.setIsAlive(state.getAlive());
            }
        }
        long now = System.currentTimeMillis();
        if (turn instanceof TurnStateGameOver) {
            g.setEnded(now);
            g.setShotClockUsernames(new ArrayList<String>());
            for (String name : g.getUsers()) {
                GameServer.Account a = server.account(name);
                boolean won = ((TurnStateGameOver) turn).getVictors().contains(name);
                record(g, name, won, now);
                a.user.setNumGamesPlayed(a.user.getNumGamesPlayed() + 1);
                a.user.setNumGamesWon(a.user.getNumGamesWon() + (won ? 1 : 0));
            }
            return;
        }
        g.setShotClockUsernames(new ArrayList<>(turn.getUsernames()));
        // The clock restarts and the turn is announced when new players are to move.
        if (!r.announced.containsAll(turn.getUsernames())) {
            g.setShotClockTurnStateIndexSet(turn.getTurnStateIndex());
            g.setShotClockStart(now);
            g.setShotClockEnd(g.getShotClockDuration() > 0 ? now + g.getShotClockDuration() : 0);
            for (String name : turn.getUsernames()) {
                if (g.getUsers().contains(name) && !r.announced.contains(name)) {
                    server.push(server.account(name), "type", "t", "m", "Your turn in " + g.getGameName() + ".", "gk", g.getKey(), "un", name, "mn", g.getMapName());
                }
            }
        }
        r.announced = new ArrayList<>(turn.getUsernames());
    }

    /** One human's outcome of the room's game, for the leaderboards. */
    private void record(GameRoom g, String username, boolean won, long time) {
        GameServer.Result result = new GameServer.Result();
        result.username = username;
        result.mapName = g.getMapName();
        result.numPlayers = g.getNumPlayers();
        result.time = time;
        result.won = won;
        server.results.add(result);
    }

    private void seat(Room r, int slot, String username, GameServer.Account human) {
        GameRoom g = r.room;
        int color = COLORS[0];
        for (int c : COLORS) {
            boolean used = false;
            for (GameRoom.UserGameRoomDetail d : g.getUserDetails().values()) {
                used |= d.getColor() == c;
            }
            if (!used) {
                color = c;
                break;
            }
        }
        g.getUserDetails().put(slot, new GameRoom.UserGameRoomDetail(human == null ? null : human.user, username, color, slot, human == null, slot, true));
        seated(g);
    }

    private void unseat(Room r, int slot) {
        r.room.getUserDetails().remove(slot);
        seated(r.room);
    }

    /** users = the seated humans; num-registered = every taken seat. */
    private static void seated(GameRoom g) {
        List<String> users = new ArrayList<>();
        for (GameRoom.UserGameRoomDetail d : g.getUserDetails().values()) {
            if (!d.getIsAi()) {
                users.add(d.getUsername());
            }
        }
        g.setUsers(users);
        g.setNumRegistered(g.getUserDetails().size());
    }

    private Room room(Map<String, String> q) throws GameServer.Fail {
        Room r = rooms.get(q.get("key-game"));
        if (r == null) {
            throw new GameServer.Fail(3, "This game no longer exists.");
        }
        return r;
    }

    private static int slotOf(Room r, String username) throws GameServer.Fail {
        int slot = username == null ? -1 : r.room.getSlotIndexForUser(username);
        if (slot < 0) {
            throw new GameServer.Fail(4, (username == null ? "That player" : username) + " is not in this game.");
        }
        return slot;
    }

    private static void hostOnly(Room r, GameServer.Account me) throws GameServer.Fail {
        if (!r.room.getHost().equals(me.user.getUsername())) {
            throw new GameServer.Fail(4, "Only the host can do that.");
        }
    }

    private static long since(Map<String, String> q) {
        return q.get("since-turnstate-index") == null ? 0 : Long.parseLong(q.get("since-turnstate-index"));
    }

    private static int parseInt(String s) throws GameServer.Fail {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new GameServer.Fail(1, "Not a number: " + s);
        }
    }
}
