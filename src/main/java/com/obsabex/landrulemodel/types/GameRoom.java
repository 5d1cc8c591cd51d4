/*
 * Models one game room (its keys, names, player counts, host, password settings, start and end
 * values, shot clock values and the users in it) and converts it to and from a JSON object. The
 * no-argument constructor plus setters builds a room field by field, while the JSON constructor
 * rebuilds one from the same keys that toJson writes, so a room can go out and come back intact.
 * Per-player seat data lives in the nested UserGameRoomDetail, held in a map sorted by slot index,
 * and the username lookups walk that map in slot order.
 */
package com.obsabex.landrulemodel.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class GameRoom {

  /**
   * One player's seat in the room: the optional linked User, the username shown, color, team, AI
   * flag, slot index and alive flag. The slot index is fixed at construction (no setter) because
   * the room map is keyed by it, and changing it would leave the entry under the wrong key.
   */
  public static class UserGameRoomDetail {
    private User mUser;
    private String mUsername;
    private int mColor;
    private int mTeam;
    private boolean mIsAi;
    private int mSlotIndex;
    private boolean mIsAlive;

    public UserGameRoomDetail(User user, String username, int color, int team, boolean isAi, int slotIndex, boolean isAlive) {
      mUser = user;
      mUsername = username;
      mColor = color;
      mTeam = team;
      mIsAi = isAi;
      mSlotIndex = slotIndex;
      mIsAlive = isAlive;
    }

    /**
     * Every field except "user" is read with a required getter, so a missing key or a value of the
     * wrong type throws JsonException rather than leaving a default.
     */
    public UserGameRoomDetail(JsonObject json) throws JsonException {
      mUsername = json.getString("username");
      mColor = json.getInt("color");
      mTeam = json.getInt("team");
      mIsAi = json.getBoolean("is-ai");
      mSlotIndex = json.getInt("slot-index");
      mIsAlive = json.getBoolean("is-alive");

      // The nested user object is optional and mUser stays null when the key is absent, which
      // matches toJson leaving the key out for a null user.
      if (json.has("user")) {
        mUser = new User(json.getJsonObject("user"));
      }
    }

    /**
     * Writes the same keys the JSON constructor reads, so toJson output can be fed back into that
     * constructor.
     */
    public JsonObject toJson() throws JsonException {
      JsonObject json = new JsonObject();
      json.put("username", mUsername);
      json.put("color", mColor);
      json.put("team", mTeam);
      json.put("is-ai", mIsAi);
      json.put("slot-index", mSlotIndex);
      json.put("is-alive", mIsAlive);

      if (mUser != null) {
        json.put("user", mUser.toJson());
      }

      return json;
    }

    public int getColor() {
      return mColor;
    }

    public boolean getIsAi() {
      return mIsAi;
    }

    public boolean getIsAlive() {
      return mIsAlive;
    }

    public int getSlotIndex() {
      return mSlotIndex;
    }

    public int getTeam() {
      return mTeam;
    }

    public User getUser() {
      return mUser;
    }

    public String getUsername() {
      return mUsername;
    }

    public void setColor(int color) {
      mColor = color;
    }

    public void setIsAi(boolean isAi) {
      mIsAi = isAi;
    }

    public void setIsAlive(boolean isAlive) {
      mIsAlive = isAlive;
    }

    public void setTeam(int team) {
      mTeam = team;
    }

    public void setUser(User user) {
      mUser = user;
    }
  }

  private String mKey;
  private String mKeyPublic;
  private String mGameName;
  private String mMapName;
  private long mTimestamp;
  private int mNumPlayers;
  private int mNumRegistered;
  private boolean mAllowTeams;
  private String mHost;
  private String mDescription;
  /**
   * True when the room is password protected; the password text itself is kept separately in
   * mPasswordStr under the "pwd" key.
   */
  private boolean mPassword;
  private long mStarted;
  private long mEnded;
  private long mShotClockDuration;
  private long mShotClockStart;
  private long mShotClockEnd;
  private long mShotClockTurnStateIndexSet;
  private long mCurrentTurnStateIndex;
  private String mPasswordStr;    // pwd
  private boolean mIsPublic;

  /**
   * Both lists stay null after the no-argument constructor until a setter runs; the JSON
   * constructor always creates them, possibly empty.
   */
  private List<String> mShotClockUsernames;
  private List<String> mUsers;
  /**
   * Seats keyed by slot index; sorting keeps serialization and lookups in ascending slot order.
   */
  private SortedMap<Integer, UserGameRoomDetail> mUserDetails;

  private GameDetails mDetails;

  /**
   * Rooms default to public here, and the JSON constructor uses the same default when "is-public"
   * is missing.
   */
  public GameRoom() {
    mIsPublic = true;
  }

  /**
   * Builds a fresh list from a comma-separated string and drops empty pieces, so "a,,b," gives
   * ["a", "b"] and a null string gives an empty list rather than null.
   */
  public void setShotClockUsernames(String usernamesStr) {
    mShotClockUsernames = new ArrayList<>();
    if (usernamesStr != null) {
      String[] usernames = usernamesStr.split(",");
      for (int i = 0; i < usernames.length; i++) {
        // Skips the empty strings that split yields for a leading comma or for two commas in a
        // row.
        if (usernames[i].length() > 0) {
          mShotClockUsernames.add(usernames[i]);
        }
      }
    }
  }

  /**
   * Scalar fields are always written, even when null or zero, while the three collections are
   * written only when they are non-null.
   */
  public JsonObject toJson() throws JsonException {
    JsonObject json = new JsonObject();
    json.put("key", mKey);
    json.put("key-public", mKeyPublic);
    json.put("game-name", mGameName);
    json.put("map-name", mMapName);
    json.put("timestamp", mTimestamp);
    json.put("num-players", mNumPlayers);
    json.put("num-registered", mNumRegistered);
    json.put("allow-teams", mAllowTeams);
    json.put("host", mHost);
    json.put("description", mDescription);
    json.put("password", mPassword);
    json.put("started", mStarted);
    json.put("ended", mEnded);
    json.put("shotclock-duration", mShotClockDuration);
    json.put("shotclock-start", mShotClockStart);
    json.put("shotclock-end", mShotClockEnd);
    // The reader looks up this exact key, so both sides must be changed together or the value is
    // lost on a round trip.
    json.put("shotclick-turnstate-index-set", mShotClockTurnStateIndexSet);
    json.put("current-turnstate-index", mCurrentTurnStateIndex);
    json.put("pwd", mPasswordStr);
    json.put("is-public", mIsPublic);

    if (mShotClockUsernames != null) {
      JsonArray arrayJson = new JsonArray();
      for (String username : mShotClockUsernames) {
        arrayJson.put(username);
      }
      json.put("shotclock-usernames", arrayJson);
    }

    if (mUsers != null) {
      JsonArray arrayJson = new JsonArray();
      for (String username : mUsers) {
        arrayJson.put(username);
      }
      json.put("users", arrayJson);
    }

    // Details are written as an array in ascending slot order, not keyed by slot; the slot number
    // is carried inside each entry as "slot-index" so the reader can rebuild the map.
    if (mUserDetails != null) {
      JsonArray arrayJson = new JsonArray();
      for (Map.Entry<Integer, UserGameRoomDetail> entry : mUserDetails.entrySet()) {
        arrayJson.put(entry.getValue().toJson());
      }
      json.put("userdetails", arrayJson);
    }

    return json;
  }

  /**
   * Values read with get* are required and throw JsonException when missing, while values read
   * with opt* may be absent and fall back to the library's defaults.
   */
  public GameRoom(JsonObject json) throws JsonException {
    mKey = json.getString("key");
    // An explicit null default, so a missing public key leaves the field null rather than empty.
    mKeyPublic = json.optString("key-public", null);
    mGameName = json.getString("game-name");
    mMapName = json.getString("map-name");
    mTimestamp = json.getLong("timestamp");
    mNumPlayers = json.getInt("num-players");
    mNumRegistered = json.optInt("num-registered");
    mAllowTeams = json.optBoolean("allow-teams");
    mHost = json.getString("host");
    mDescription = json.optString("description");
    mPassword = json.optBoolean("password");
    mStarted = json.getLong("started");
    mEnded = json.getLong("ended");
    mShotClockDuration = json.getLong("shotclock-duration");
    mShotClockStart = json.optLong("shotclock-start");
    mShotClockEnd = json.optLong("shotclock-end");
    mShotClockTurnStateIndexSet = json.optLong("shotclick-turnstate-index-set");
    mCurrentTurnStateIndex = json.optLong("current-turnstate-index");
    mPasswordStr = json.optString("pwd");
    // Defaults to true when absent, matching the no-argument constructor.
    mIsPublic = json.optBoolean("is-public", true);

    // The lists are always created here, even when the keys are absent, so a parsed room never
    // holds null lists.
    mShotClockUsernames = new ArrayList<>();
    JsonArray arrayShotclockOwners = json.optJsonArray("shotclock-usernames");
    if (arrayShotclockOwners != null) {
      for (int i = 0; i < arrayShotclockOwners.length(); i++) {
        mShotClockUsernames.add(arrayShotclockOwners.getString(i));
      }
    }

    mUsers = new ArrayList<>();
    JsonArray arrayUsers = json.optJsonArray("users");
    if (arrayUsers != null) {
      for (int i = 0; i < arrayUsers.length(); i++) {
        mUsers.add(arrayUsers.getString(i));
      }
    }

    JsonArray arrayUserDetails = json.optJsonArray("userdetails");
    // Rebuilds the slot map from the array; input order does not matter because the TreeMap sorts
    // by slot, so entries with slots 2 then 0 come back out as 0 then 2.
    mUserDetails = new TreeMap<>();
    if (arrayUserDetails != null) {
      for (int i = 0; i < arrayUserDetails.length(); i++) {
        JsonObject userDetailsJson = arrayUserDetails.getJsonObject(i);
        UserGameRoomDetail userGameRoomDetail = new UserGameRoomDetail(userDetailsJson);
        // Two entries with the same slot index do not both survive: the later one replaces the
        // earlier.
        mUserDetails.put(userGameRoomDetail.getSlotIndex(), userGameRoomDetail);
      }
    }

    // The optional "details" object becomes the GameDetails; without the key, mDetails stays null.
    if (json.has("details")) {
      mDetails = new GameDetails(json.getJsonObject("details"));
    }
  }

  /**
   * Stores the given list itself, so later changes the caller makes to that list show up in this
   * room.
   */
  public void setShotClockUsernames(List<String> shotClockUsernames) {
    mShotClockUsernames = shotClockUsernames;
  }

  public boolean getAllowTeams() {
    return mAllowTeams;
  }

  public long getCurrentTurnStateIndex() {
    return mCurrentTurnStateIndex;
  }

  public String getDescription() {
    return mDescription;
  }

  public long getEnded() {
    return mEnded;
  }

  public GameDetails getGameDetails() {
    return mDetails;
  }

  public String getGameName() {
    return mGameName;
  }

  public String getHost() {
    return mHost;
  }

  public boolean getIsPublic() {
    return mIsPublic;
  }

  public String getKey() {
    return mKey;
  }

  public String getKeyPublic() {
    return mKeyPublic;
  }

  public String getMapName() {
    return mMapName;
  }

  /**
   * Counts seats whose AI flag is set by walking every slot entry; it returns 0 when there are no
   * details at all.
   */
  public int getNumAiPlayers() {
    int numAi = 0;
    if (mUserDetails != null) {
      for (Map.Entry<Integer, UserGameRoomDetail> entry : mUserDetails.entrySet()) {
        if (entry.getValue().getIsAi()) {
          numAi++;
        }
      }
    }
    return numAi;
  }

  public int getNumPlayers() {
    return mNumPlayers;
  }

  public int getNumRegistered() {
    return mNumRegistered;
  }

  public boolean getPassword() {
    return mPassword;
  }

  public String getPasswordStr() {
    return mPasswordStr;
  }

  public long getShotClockDuration() {
    return mShotClockDuration;
  }

  public long getShotClockEnd() {
    return mShotClockEnd;
  }

  public long getShotClockStart() {
    return mShotClockStart;
  }

  public long getShotClockTurnStateIndexSet() {
    return mShotClockTurnStateIndexSet;
  }

  public List<String> getShotClockUsernames() {
    return mShotClockUsernames;
  }

  /**
   * Linear scan in slot order that returns the first seat whose username matches, or -1 if none
   * does. The username must be non-null because equals is called on it.
   */
  public int getSlotIndexForUser(String username) {
    for (Map.Entry<Integer, UserGameRoomDetail> entry : mUserDetails.entrySet()) {
      if (username.equals(entry.getValue().getUsername())) {
        return entry.getValue().getSlotIndex();
      }
    }
    return -1;
  }

  public long getStarted() {
    return mStarted;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  /**
   * Returns the live map, so changes through it change this room directly.
   */
  public SortedMap<Integer, UserGameRoomDetail> getUserDetails() {
    return mUserDetails;
  }

  /**
   * Same scan as getSlotIndexForUser, but it returns the whole seat entry, or null when no seat
   * has that username.
   */
  public UserGameRoomDetail getUserGameRoomDetail(String username) {
    for (Map.Entry<Integer, UserGameRoomDetail> entry : mUserDetails.entrySet()) {
      if (username.equals(entry.getValue().getUsername())) {
        return entry.getValue();
      }
    }
    return null;
  }

  public List<String> getUsers() {
    return mUsers;
  }

  public void setAllowTeams(boolean allowTeams) {
    mAllowTeams = allowTeams;
  }

  public void setCurrentTurnStateIndex(long turnstateIndex) {
    mCurrentTurnStateIndex = turnstateIndex;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  public void setEnded(long ended) {
    mEnded = ended;
  }

  public void setGameDetails(GameDetails details) {
    mDetails = details;
  }

  public void setGameName(String gameName) {
    mGameName = gameName;
  }

  public void setHost(String host) {
    mHost = host;
  }

  public void setIsPublic(boolean v) {
    mIsPublic = v;
  }

  public void setKey(String key) {
    mKey = key;
  }

  public void setKeyPublic(String keyPublic) {
    mKeyPublic = keyPublic;
  }

  public void setMapName(String mapName) {
    mMapName = mapName;
  }

  public void setNumPlayers(int numPlayers) {
    mNumPlayers = numPlayers;
  }

  public void setNumRegistered(int numRegistered) {
    mNumRegistered = numRegistered;
  }

  public void setPassword(boolean hasPassword) {
    mPassword = hasPassword;
  }

  public void setPasswordStr(String password) {
    mPasswordStr = password;
  }

  public void setShotClockDuration(long shotClockDuration) {
    mShotClockDuration = shotClockDuration;
  }

  public void setShotClockEnd(long shotClockEnd) {
    mShotClockEnd = shotClockEnd;
  }

  public void setShotClockStart(long shotClockStart) {
    mShotClockStart = shotClockStart;
  }

  public void setShotClockTurnStateIndexSet(long shotClockTurnstateIndexSet) {
    mShotClockTurnStateIndexSet = shotClockTurnstateIndexSet;
  }

  public void setStarted(long started) {
    mStarted = started;
  }

  public void setTimestamp(long timestamp) {
    mTimestamp = timestamp;
  }

  public void setUserDetails(SortedMap<Integer, UserGameRoomDetail> userDetails) {
    mUserDetails = userDetails;
  }

  public void setUsers(List<String> users) {
    mUsers = users;
  }

  /**
   * Multi-line debug dump with fixed-width labels, followed by the user list and one line per
   * seat.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Game:");
    sb.append("\n");

    sb.append("  key:                      ");
    sb.append(mKey);
    sb.append("\n");
    sb.append("  key public:               ");
    sb.append(mKeyPublic);
    sb.append("\n");
    sb.append("  game name:                ");
    sb.append(mGameName);
    sb.append("\n");
    sb.append("  map name:                 ");
    sb.append(mMapName);
    sb.append("\n");
    sb.append("  timestamp:                ");
    sb.append(mTimestamp);
    sb.append("\n");
    sb.append("  num players:              ");
    sb.append(mNumPlayers);
    sb.append("\n");
    sb.append("  num registered:           ");
    sb.append(mNumRegistered);
    sb.append("\n");
    sb.append("  host:                     ");
    sb.append(mHost);
    sb.append("\n");
    sb.append("  allow teams:              ");
    sb.append(mAllowTeams);
    sb.append("\n");
    sb.append("  description:              ");
    sb.append(mDescription);
    sb.append("\n");
    sb.append("  password:                 ");
    sb.append(mPassword);
    sb.append("\n");
    sb.append("  password str:             ");
    sb.append(mPasswordStr);
    sb.append("\n");
    sb.append("  started:                  ");
    sb.append(mStarted);
    sb.append("\n");
    sb.append("  ended:                    ");
    sb.append(mEnded);
    sb.append("\n");
    sb.append("  shot clock duration:      ");
    sb.append(mShotClockDuration);
    sb.append("\n");
    sb.append("  cur turnstate index:      ");
    sb.append(mCurrentTurnStateIndex);
    sb.append("\n");
    sb.append("  shot clock usernames:     ");
    sb.append(toStringShotclockOwners());
    sb.append("\n");
    sb.append("  shot clock start:         ");
    sb.append(mShotClockStart);
    sb.append("\n");
    sb.append("  shot clock end:           ");
    sb.append(mShotClockEnd);
    sb.append("\n");
    sb.append("  shot clock turnstate set: ");
    sb.append(mShotClockTurnStateIndexSet);
    sb.append("\n");
    sb.append("  is public:                ");
    sb.append(mIsPublic);
    sb.append("\n");

    // The count comes first, and then the names go on the next line.
    sb.append("  users(");
    sb.append(mUsers.size());
    sb.append("):");
    sb.append("\n");

    // Wraps names in parentheses with ", " between them, so [a, b] prints "(a, b)"; an empty list
    // prints only the line break.
    for (int i = 0; i < mUsers.size(); i++) {
      if (i == 0) {
        sb.append("(");
      }
      sb.append(mUsers.get(i));
      sb.append((i < mUsers.size()-1) ? ", " : ")");
    }
    sb.append("\n");

    // Each line looks up the seat stored under key i, for i from 0 up to the number of seats minus
    // one, and prints its username, color and team.
    sb.append("  user details slots:");
    sb.append("\n");
    for (int i = 0; i < mUserDetails.size(); i++) {
      sb.append("    ");
      sb.append(i);
      sb.append(": ");
      sb.append(mUserDetails.get(i).getUsername());
      sb.append(", ");
      sb.append(mUserDetails.get(i).getColor());
      sb.append(", ");
      sb.append(mUserDetails.get(i).getTeam());
      sb.append("\n");
    }

    return sb.toString();
  }

  /**
   * Joins shot clock usernames with ", " and no trailing separator, so [a, b, c] gives "a, b, c"
   * and an empty list gives "".
   */
  public String toStringShotclockOwners() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mShotClockUsernames.size(); i++) {
      sb.append(mShotClockUsernames.get(i));
      if (i < mShotClockUsernames.size()-1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

}
