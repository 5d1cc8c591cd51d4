/*
 * Holds the reinforcement step of a turn: how many units the player must place and a decision
 * recording where they were placed. placeUnit updates both the decision and the inherited
 * territory states. The remaining count and the done check are both worked out from the decision's
 * placed total against the target. Type, target and decision go into JSON on top of the base
 * object.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;

import json.JsonException;
import json.JsonObject;

public class TurnStatePlaceUnits extends TurnState {

  // How many units the player is to place this turn
  private int mNumUnitsToPlace;

  // The player's reinforcement territory placement
  // decisions
  private TurnStatePlaceUnitsDecision mDecision;

  private static final String JSON_KEY_NUM_UNITS_TO_PLACE = "num-units-to-place";
  private static final String JSON_KEY_DECISION         = "decision";

  private static final String JSON_KEY_TYPE = "type";

  public TurnStatePlaceUnits() {

    super();

    // The target starts at 0, so with an empty decision isPlayerDonePlacingUnits reports true
    // until a target is set.
    mNumUnitsToPlace  = 0;
    mDecision         = new TurnStatePlaceUnitsDecision();
  }

  @Override
  public JsonObject toJson() throws JsonException {

    JsonObject json = super.toJson();
    json.put( JSON_KEY_TYPE, getType() );
    json.put( JSON_KEY_NUM_UNITS_TO_PLACE, mNumUnitsToPlace );
    json.put( JSON_KEY_DECISION, mDecision.toJson() );
    return json;
  }

  @Override
  public String toString() {

    // Passes an empty prefix, which toString(String) replaces with two spaces.
    return toString("");
  }

  //-----------------------------------------------------------------------------------------------
  // Constructors
  //-----------------------------------------------------------------------------------------------

  public TurnStatePlaceUnits( TurnStatePlaceUnits starterState ) {

    super( starterState );

    // The target is copied as a value and the decision is rebuilt as a new object from the
    // starter's.
    mNumUnitsToPlace = starterState.getNumUnitsToPlace();
    mDecision        = new TurnStatePlaceUnitsDecision( starterState.getDecision());
  }

  public TurnStatePlaceUnits( JsonObject json ) throws JsonException {

    super( json );

    // The target uses optInt, while the decision is read from the nested object under the decision
    // key.
    mNumUnitsToPlace = json.optInt( JSON_KEY_NUM_UNITS_TO_PLACE );
    mDecision        = new TurnStatePlaceUnitsDecision( json.getJsonObject( JSON_KEY_DECISION ));
  }

  // -----------------------------------------------------------------------------------------------
  // Accessors
  // -----------------------------------------------------------------------------------------------

  public TurnStatePlaceUnitsDecision getDecision() {

    return mDecision;
  }

  @Override
  public boolean getDecisionMatches( TurnStateDecision playerDecision) {

    // Only the class of the player's decision is compared: any non-null
    // TurnStatePlaceUnitsDecision matches, while null or any other decision type does not.
    if( playerDecision == null ) {

      return false;
    } else if( playerDecision instanceof TurnStatePlaceUnitsDecision == false ) {

      return false;
    }

    return true;
  }

  public int getNumUnitsToPlace() {

    return mNumUnitsToPlace;
  }


  // -----------------------------------------------------------------------------------------------
  // Public API
  // -----------------------------------------------------------------------------------------------

  public int getNumUnitsLeftToPlace() {

    // Target minus the total the decision reports as placed; for example, 7 to place with 4 placed
    // leaves 3.
    return mNumUnitsToPlace - mDecision.getNumUnitsPlaced();
  }

  public boolean isPlayerDonePlacingUnits() {

    // True only when the placed total equals the target exactly, as with 7 and 7; with 7 to place
    // and 4 placed it is false.
    return mDecision.getNumUnitsPlaced() == mNumUnitsToPlace;
  }

  /**
   * Both steps use the same territory and count, which keeps the decision's total in step with the
   * units on the territory states; skipping either step would make the remaining count disagree
   * with the board.
   */
  public void placeUnit( SellaVex map, String territoryName, int numUnits ) {

    // Record the placement in the decision
    mDecision.placeUnit( territoryName, numUnits );

    // Now actually place the units into this state's
    // territory states
    this.getTerritoryStates().placeUnit( map, territoryName, numUnits );
  }

  // -----------------------------------------------------------------------------------------------
  // Mutators
  // -----------------------------------------------------------------------------------------------

  public void setDecision(TurnStatePlaceUnitsDecision decision) {

    // Keeps the caller's object itself, so later placeUnit calls also change the decision the
    // caller holds.
    mDecision = decision;
  }

  public void setNumUnitsToPlace(int numUnitsToPlace) {

    mNumUnitsToPlace = numUnitsToPlace;
  }

  // -----------------------------------------------------------------------------------------------
  // Accessor-ish Functions
  // -----------------------------------------------------------------------------------------------

  public String toString( String startStr ) {

    // A null or empty prefix falls back to two spaces, and the base text is always built with
    // detailed false.
    if( startStr == null || startStr.length() == 0 ) {

      startStr = "  ";
    }

    StringBuilder strb = new StringBuilder( super.toString( startStr, false ));

    strb.append( startStr ).append( startStr ).append( "Num Units To Place: " ).append( mNumUnitsToPlace ).append( "\n" );
    // The decision line gets a third level of indent, which is six spaces with the default prefix.
    strb.append( startStr ).append( startStr ).append( startStr ).append( mDecision.toString() ).append( "\n" );

    return strb.toString();
  }
}
