/*
 * Records one user's start-of-game unit placements as a map from territory name to unit count,
 * plus a running total, and converts them to and from JSON. placeUnit adds to both the map entry
 * and the total, and reset clears both. The JSON and copy constructors take the total directly
 * from their source and do not sum the map, so the two agree only if the source kept them in step.
 * toJson writes the type, username, total and a "placements" array of name/count objects, which
 * the JSON constructor reads back.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import java.util.HashMap;
import java.util.Map;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class TurnStatePlaceUnitsGameStartDecision extends TurnStateDecision {

   private String mUsername;
   private int mNumUnitsPlaced;
   /**
    * getPlacements returns this same map object, so a caller's changes to it alter this decision's
    * placements without touching mNumUnitsPlaced.
    */
   private Map<String, Integer> mPlacements;


   /**
    * mUsername stays null until setUsername is called.
    */
   public TurnStatePlaceUnitsGameStartDecision() {

      mNumUnitsPlaced = 0;

      mPlacements = new HashMap<>();

   }


   /**
    * Creates a decision from its JSON form.
    */

   public TurnStatePlaceUnitsGameStartDecision(JsonObject json) throws JsonException {

      mUsername = json.getString("username");
      mNumUnitsPlaced = json.getInt("num-units-placed");

      mPlacements = new HashMap<>();

      JsonArray placements = json.getJsonArray("placements");

      for (int i = 0; i < placements.length(); ++i) {

         JsonObject placement = placements.getJsonObject(i);

         String territoryName = placement.getString("name");
         int territoryNumArmies = placement.getInt("count");

         // If a name is listed twice, only its last count is kept, while num-units-placed is taken
         // as stored, so the total can exceed the sum of the map.
         mPlacements.put(territoryName, territoryNumArmies);

      }

   }


   /**
    * Copies the given decision.
    */

   public TurnStatePlaceUnitsGameStartDecision(TurnStatePlaceUnitsGameStartDecision decision) {

      mUsername = decision.getUsername();
      mNumUnitsPlaced = decision.getNumUnitsPlaced();

      // A fresh map means later placeUnit or reset calls on either decision leave the other one
      // unchanged.
      mPlacements = new HashMap<>();

      for (Map.Entry<String, Integer> pair : decision.getPlacements().entrySet()) {

         mPlacements.put(pair.getKey(), pair.getValue().intValue());

      }

   }


   public TurnStatePlaceUnitsGameStartDecision(String username) {

      mUsername = username;

      mNumUnitsPlaced = 0;

      mPlacements = new HashMap<>();

   }


   public int getNumUnitsPlaced() {

      return mNumUnitsPlaced;

   }


   public Map<String, Integer> getPlacements() {

      return mPlacements;

   }


   public String getUsername() {

      return mUsername;

   }


   public void placeUnit(String territoryName, int count) {

      // The count is not checked, so a negative count lowers both the entry and the total.
      int newValue = count;

      // For a territory already in the map, count is added to its stored value; placing 2 and then
      // 3 on the same name leaves 5 there and raises the total by 5.
      if (mPlacements.containsKey(territoryName)) {

         newValue = mPlacements.get(territoryName) + count;

      }

      mPlacements.put(territoryName, newValue);
      mNumUnitsPlaced += count;

   }


   public void reset() {

      // The username is kept; only the placements and their total are cleared.
      mNumUnitsPlaced = 0;
      mPlacements.clear();

   }


   public void setUsername(String username) {

      mUsername = username;

   }


   @Override
   public JsonObject toJson() throws JsonException {

      // The base class's JSON is the starting object, and this class's keys are added to it.
      JsonObject result = super.toJson();

      result.put("type", getType());

      JsonArray placements = new JsonArray();

      // The entries come out in HashMap iteration order, so the array order is not the order in
      // which units were placed.
      for (Map.Entry<String, Integer> pair : mPlacements.entrySet()) {

         JsonObject placement = new JsonObject();

         placement.put("name", pair.getKey());
         placement.put("count", pair.getValue());

         placements.put(placement);

      }

      result.put("username", mUsername);
      result.put("num-units-placed", mNumUnitsPlaced);
      result.put("placements", placements);

      return result;

   }


   @Override
   public String toString() {

      StringBuilder stringBuilder = new StringBuilder();

      stringBuilder.append("Decision: ");
      stringBuilder.append(mUsername);
      stringBuilder.append(", Num Units Placed: ");
      stringBuilder.append(mNumUnitsPlaced);
      stringBuilder.append(", Placed At: [");

      // With an empty map the text reads "Decision: u1, Num Units Placed: 0, Placed At: [no units
      // placed yet]".
      if (mPlacements.size() < 1) {

         stringBuilder.append("no units placed yet]");

      } else {

         int remaining = mPlacements.size();

         for (Map.Entry<String, Integer> pair : mPlacements.entrySet()) {

            stringBuilder.append(pair.getKey());
            stringBuilder.append(": ");
            stringBuilder.append(pair.getValue());
            // The pre-decrement counts the entries still to come, so only the last entry is
            // followed by "]"; with two entries, remaining goes 2 to 1 (", ") and then 1 to 0
            // ("]").
            stringBuilder.append(--remaining > 0 ? ", " : "]");

         }

      }

      return stringBuilder.toString();

   }

}
