/*
 * Holds one player's state in a game: name, the name of the human the seat was taken from, color,
 * team, alive and AI flags, a per-round capture flag, and a list of battle cards. A state is built
 * empty, copied from another state, or read from a JSON object, and toJson writes the same keys
 * back. Cards live as CardBattle objects in memory but travel as integer types in JSON, so reading
 * and writing must agree on that mapping.
 */
package com.obsabex.landrulemodel.types;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class UserState {
  private String  mUsername;
  private String  mUsernameHumanIfBorged;
  private int     mColor;
  private List<CardBattle> mCards;
  private boolean mAlive = true;
  private boolean mAi = false;
  private int     mTeam;
  private boolean mTerritoryCapturedThisRound = false;
  
  public UserState() {
    mCards = new ArrayList<CardBattle>();
  }
  
  // deep copy constructor
  public UserState(UserState u) {
    mUsername = u.getUsername();
    mUsernameHumanIfBorged = u.getUsernameHumanIfBorged();
    mColor = u.getColor();
    mAlive = u.getAlive();
    mAi = u.getAi();
    mTeam = u.getTeam();
    mTerritoryCapturedThisRound = u.getTerritoryCapturedThisRound();
    mCards = new ArrayList<CardBattle>();
    // A new list and a new CardBattle per card mean adding or removing cards on the copy leaves
    // the source's list untouched.
    for (CardBattle c : u.getCards()) {
      mCards.add(new CardBattle(c));
    }
  }
  
  // deserializer
  public UserState(JsonObject data) throws JsonException {
    mUsername = data.getString("username");
    // Unlike the other fields, this key and the capture flag may be absent; every other getter
    // throws JsonException when its key is missing.
    mUsernameHumanIfBorged = data.optString("username-human-dropped");
    mColor = data.getInt("color");
    mAlive = data.getBoolean("alive");
    mAi = data.getBoolean("ai");
    mTeam = data.getInt("team");
    mTerritoryCapturedThisRound = data.optBoolean("territory-captured-this-round", false);
    
    mCards = new ArrayList<CardBattle>();
    // Each element is an integer card type rebuilt with CardBattle(int); toJson writes getType(),
    // so a round trip keeps the cards in order.
    JsonArray cards = data.getJsonArray("cards-battle");
    CardBattle type;
    for (int i = 0; i < cards.length(); i++) {
      type = new CardBattle(cards.getInt(i));
      mCards.add(type);
    }
  }
  
  @Override
  public String toString() {
    return this.toString("");
  }
  
  /**
   * The prefix p indents every line; the first line gets p plus two spaces and the rest p plus
   * four, so p of "  " puts the username at column 4 and the fields at column 6.
   */
  public String toString(String p) {
    String s = p;
    s += "  username: " + mUsername + "\n";
    s += p + "    color:    " + mColor + "\n";
    s += p + "    cards:    " + mCards.size() + "\n";
    s += p + "    alive:    " + mAlive + "\n";
    s += p + "    ai:       " + mAi + "\n";
    s += p + "    team:     " + mTeam + "\n";
    s += p + "    ter cap:  " + mTerritoryCapturedThisRound + "\n";
    return s;
  }
  
  /**
   * Emits one dt and several dd elements, to be placed inside a definition list.
   */
  public String toStringHtml() {
    String s;
    s = "<dt>username: " + mUsername + "</dt>";
    s += "<dd>color: " + mColor + "</dd>";
    s += "<dd>cards: " + mCards.size() + "</dd>";
    s += "<dd>alive: " + mAlive + "</dd>";
    s += "<dd>ai: " + mAi + "</dd>";
    s += "<dd>team: " + mTeam + "</dd>";
    s += "<dd>ter cap: " + mTerritoryCapturedThisRound + "</dd>";
    return s;
  }
  
  /**
   * Appends without checking for duplicates.
   */
  public void addCard(CardBattle ca) {
    mCards.add(ca);
  }
  
  public JsonObject toJson() throws JsonException {
    JsonArray ca = new JsonArray();
    
    for (CardBattle c : mCards) {
      ca.put(c.getType());
    }
    
    JsonObject data = new JsonObject();
    data.put("username", mUsername);
    data.put("username-human-dropped", mUsernameHumanIfBorged);
    data.put("color", mColor);
    data.put("alive", mAlive);
    data.put("ai", mAi);
    data.put("team", mTeam);
    data.put("cards-battle", ca);
    data.put("territory-captured-this-round", mTerritoryCapturedThisRound);
    
    return data;
  }
  
  // GETTERS
  public boolean getAi() {
    return mAi;
  }
  
  public boolean getAlive() {
    return mAlive;
  }
  
  /**
   * Returns the stored list itself, so callers that change it change this state.
   */
  public List<CardBattle> getCards() {
    return mCards;
  }
  
  public int getColor() {
    return mColor;
  }
  
  public int getTeam() {
    return mTeam;
  }
  
  public boolean getTerritoryCapturedThisRound() {
    return mTerritoryCapturedThisRound;
  }
  
  public String getUsername() {
    return mUsername;
  }
  
  public String getUsernameHumanIfBorged() {
    return mUsernameHumanIfBorged;
  }
  
  // SETTERS
  public void setAi(boolean ai) {
    mAi = ai;
  }
  
  public void setAlive(boolean alive) {
    mAlive = alive;
  }
  
  /**
   * Keeps the caller's list rather than a copy, so later changes to it show here.
   */
  public void setCards(List<CardBattle> cards) {
    mCards = cards;
  }
  
  public void setColor(int color) {
    mColor = color;
  }
  
  public void setTeam(int team) {
    mTeam = team;
  }
  
  public void setTerritoryCapturedThisRound(boolean captured) {
    mTerritoryCapturedThisRound = captured;
  }
  
  public void setUsername(String username) {
    mUsername = username;
  }
  
  public void setUsernameHumanIfBorged(String username) {
    mUsernameHumanIfBorged = username;
  }
}
