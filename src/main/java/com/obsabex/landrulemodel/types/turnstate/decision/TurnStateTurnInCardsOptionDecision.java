/*
 * Holds one yes/no choice, whether the player agreed, and carries it to and from JSON under the
 * key "agreed", together with the type and the base class's fields.
 */
package com.obsabex.landrulemodel.types.turnstate.decision;

import json.JsonException;
import json.JsonObject;

public class TurnStateTurnInCardsOptionDecision extends TurnStateDecision {

   private boolean mAgreed;


   public TurnStateTurnInCardsOptionDecision() {

      mAgreed = false;

   }


   /**
    * Creates a decision from its JSON form.
    */

   public TurnStateTurnInCardsOptionDecision(JsonObject json) {

      // Only "agreed" is read; the type and any base-class fields in the JSON are not restored by
      // this constructor.
      mAgreed = json.optBoolean("agreed");

   }


   /**
    * Copies the given decision.
    */

   public TurnStateTurnInCardsOptionDecision(TurnStateTurnInCardsOptionDecision decision) {

      mAgreed = decision.getAgreed();

   }


   public boolean getAgreed() {

      return mAgreed;

   }


   public void setAgreed(boolean agree) {

      mAgreed = agree;

   }


   @Override
   public JsonObject toJson() throws JsonException {

      JsonObject result = super.toJson();
      result.put("type", getType());
      result.put("agreed", mAgreed);
      return result;

   }


   @Override
   public String toString() {

      return "Decision:  Agreed: " + mAgreed;

   }

}
