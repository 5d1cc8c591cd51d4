/*
 * Records a move of armies between a from territory and a to territory: both names, the minimum
 * and maximum number of armies that may move, the player's decision, and a Result holding each
 * territory's owner and unit count. toJson writes all of these on top of the base object. The JSON
 * constructor reads names and limits with the opt readers, and it reads the decision and the
 * result from nested objects. The copy constructor, setDecision and setResult build new decision
 * and result objects, while names and limits are plain values set through their setters.
 * getDecisionMatches checks only the decision's class.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackVictoryLeaveBehindDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import json.JsonException;
import json.JsonObject;

public class TurnStateAttackVictoryLeaveBehind extends TurnState {

  /**
   * toJson writes each of these keys and the JSON constructor reads each one back, except type,
   * which is only written.
   */
  private static final String JSON_KEY_DECISION              = "decision";
  private static final String JSON_KEY_RESULT                = "result";
  private static final String JSON_KEY_TERRITORY_FROM        = "territory-from";
  private static final String JSON_KEY_TERRITORY_TO          = "territory-to";
  private static final String JSON_KEY_TYPE                  = "type";


  /**
   * Both names are null after the default constructor until their setters run.
   */
  private String mTerritoryFrom;
  private String mTerritoryTo;
  /**
   * Both limits are 0 after the default constructor and are stored exactly as given; this class
   * does not compare them with each other or with the unit counts in Result.
   */
  private int mMinNumberOfArmiesToMove;
  private int mMaxNumberOfArmiesToMove;

  private TurnStateAttackVictoryLeaveBehindDecision mDecision;
  private Result mResult;
  private static final String JSON_KEY_MAX_NUM_ARMIES_TO_MOVE = "max-num-of-armies-to-move";

  private static final String JSON_KEY_MIN_NUM_ARMIES_TO_MOVE = "min-num-of-armies-to-move";

  /**
   * Only decision and result get objects here, so names stay null and both limits stay 0.
   */
  public TurnStateAttackVictoryLeaveBehind() {

    super();
    mDecision = new TurnStateAttackVictoryLeaveBehindDecision();
    mResult   = new Result();
  }

  @Override
  public JsonObject toJson() throws JsonException {

    // Base fields come first, then the move keys; a name that was never set is written as null.
    JsonObject json = super.toJson();

    json.put( JSON_KEY_TYPE                  ,    getType() );
    json.put( JSON_KEY_TERRITORY_FROM        ,    mTerritoryFrom );
    json.put( JSON_KEY_TERRITORY_TO          ,    mTerritoryTo );
    json.put( JSON_KEY_MIN_NUM_ARMIES_TO_MOVE ,      mMinNumberOfArmiesToMove );
    json.put( JSON_KEY_MAX_NUM_ARMIES_TO_MOVE ,      mMaxNumberOfArmiesToMove );

    json.put( JSON_KEY_DECISION              ,    mDecision.toJson() );
    json.put( JSON_KEY_RESULT                ,    mResult.toJson() );

    return json;
  }

  // ------------------------------------------------------
  // --------------------- Constructors -------------------
  // ------------------------------------------------------

  public TurnStateAttackVictoryLeaveBehind( TurnStateAttackVictoryLeaveBehind starterState ) {

    super( starterState );

    // Names and limits are copied as values, and decision and result are rebuilt as new objects so
    // the copy shares neither with starterState.
    mTerritoryFrom         = starterState.getTerritoryFrom();
    mTerritoryTo           = starterState.getTerritoryTo();
    mMinNumberOfArmiesToMove = starterState.getMinNumberOfArmiesToMove();
    mMaxNumberOfArmiesToMove = starterState.getMaxNumberOfArmiesToMove();
    mDecision              = new TurnStateAttackVictoryLeaveBehindDecision( starterState.getDecision() );
    mResult                = new Result( starterState.getResult() );
  }

  public TurnStateAttackVictoryLeaveBehind( JsonObject json ) throws JsonException {

    super( json );

    // Names and limits use the opt readers, while decision and result use getJsonObject under the
    // keys toJson writes them with.
    mTerritoryFrom         = json.optString( JSON_KEY_TERRITORY_FROM );
    mTerritoryTo           = json.optString( JSON_KEY_TERRITORY_TO );
    mMinNumberOfArmiesToMove = json.optInt( JSON_KEY_MIN_NUM_ARMIES_TO_MOVE );
    mMaxNumberOfArmiesToMove = json.optInt( JSON_KEY_MAX_NUM_ARMIES_TO_MOVE );
    mDecision              = new TurnStateAttackVictoryLeaveBehindDecision( json.getJsonObject( JSON_KEY_DECISION ));
    mResult                = new Result( json.getJsonObject( JSON_KEY_RESULT ));
  }

  // ------------------------------------------------------
  // ------------------------ Accessors -------------------
  // ------------------------------------------------------

  public TurnStateAttackVictoryLeaveBehindDecision getDecision() {

    // Returns the live decision, so changes made through it show up in this state and in toJson.
    return mDecision;
  }

  @Override
  public boolean getDecisionMatches( TurnStateDecision playerDecision) {

    // Only the class of the player's decision is compared: any non-null
    // TurnStateAttackVictoryLeaveBehindDecision matches, while null or any other decision type
    // does not.
    if( playerDecision == null ) {

      return false;
    } else if( playerDecision instanceof TurnStateAttackVictoryLeaveBehindDecision == false ) {

      return false;
    }

    return true;
  }


  public int getMaxNumberOfArmiesToMove() {

    return mMaxNumberOfArmiesToMove;
  }

  public int getMinNumberOfArmiesToMove() {

    return mMinNumberOfArmiesToMove;
  }

  public Result getResult() {

    // Returns the live Result, so its setters change this state's result directly.
    return mResult;
  }

  public String getTerritoryFrom() {

    return mTerritoryFrom;
  }

  public String getTerritoryTo() {

    return mTerritoryTo;
  }

  // ------------------------------------------------------
  // -------------------------- Mutators ------------------
  // ------------------------------------------------------

  public void setDecision( TurnStateAttackVictoryLeaveBehindDecision decision ) {

    // Keeps a new decision built from the argument rather than the argument itself.
    mDecision = new TurnStateAttackVictoryLeaveBehindDecision( decision );
  }


  public void setMaxNumberOfArmiesToMove(int maxNumberOfArmiesToMove) {

    mMaxNumberOfArmiesToMove = maxNumberOfArmiesToMove;
  }

  public void setMinNumberOfArmiesToMove(int minNumberOfArmiesToMove) {

    mMinNumberOfArmiesToMove = minNumberOfArmiesToMove;
  }

  public void setResult( Result result ) {

    // Copies the four Result fields into a new object, so later changes to the caller's Result do
    // not reach this state.
    mResult = new Result( result );
  }

  public void setTerritoryFrom(String territoryFrom) {

    mTerritoryFrom = territoryFrom;
  }

  public void setTerritoryTo(String territoryTo) {

    mTerritoryTo = territoryTo;
  }

  // ------------------------------------------------------------
  // ---------------------- Inner Classes -----------------------
  // ------------------------------------------------------------

  public static class Result {

    /**
     * toJson and the JSON constructor use the same four keys, so the two must stay in step.
     */
    private static final String JSON_KEY_OWNER_TERRITORY_FROM = "owner-territory-from";
    private static final String JSON_KEY_OWNER_TERRITORY_TO   = "owner-territory-to";
    private static final String JSON_KEY_NUM_UNITS_TERRITORY_FROM = "num-units-territory-from";
    private static final String JSON_KEY_NUM_UNITS_TERRITORY_TO   = "num-units-territory-to";

    /**
     * The no-argument constructor leaves both owners null and both counts 0.
     */
    private String mOwnerTerritoryFrom;
    private String mOwnerTerritoryTo;
    private int mNumUnitsTerritoryFrom;
    private int mNumUnitsTerritoryTo;

    public Result() {}

    public JsonObject toJson() throws JsonException {

      JsonObject json = new JsonObject();
      json.put( JSON_KEY_OWNER_TERRITORY_FROM, mOwnerTerritoryFrom );
      json.put( JSON_KEY_OWNER_TERRITORY_TO, mOwnerTerritoryTo );
      json.put( JSON_KEY_NUM_UNITS_TERRITORY_FROM, mNumUnitsTerritoryFrom );
      json.put( JSON_KEY_NUM_UNITS_TERRITORY_TO, mNumUnitsTerritoryTo );

      return json;
    }

    // ------------------------------------------------
    // ------------------ Constructors ----------------
    // ------------------------------------------------

    public Result( Result starterResult ) {

      // All four fields are strings or ints, so this copy shares no changeable state with
      // starterResult.
      mOwnerTerritoryFrom   = starterResult.getOwnerTerritoryFrom();
      mOwnerTerritoryTo     = starterResult.getOwnerTerritoryTo();
      mNumUnitsTerritoryFrom  = starterResult.getNumUnitsTerritoryFrom();
      mNumUnitsTerritoryTo    = starterResult.getNumUnitsTerritoryTo();
    }

    public Result( JsonObject json ) {

      // Every field uses an opt reader, and unlike the outer JSON constructor this one declares no
      // JsonException.
      mOwnerTerritoryFrom = json.optString( JSON_KEY_OWNER_TERRITORY_FROM );
      mOwnerTerritoryTo = json.optString( JSON_KEY_OWNER_TERRITORY_TO );
      mNumUnitsTerritoryFrom = json.optInt( JSON_KEY_NUM_UNITS_TERRITORY_FROM );
      mNumUnitsTerritoryTo = json.optInt( JSON_KEY_NUM_UNITS_TERRITORY_TO );
    }

    // ------------------------------------------------
    // ---------------------- Accessors ---------------
    // ------------------------------------------------

    public int getNumUnitsTerritoryFrom() {

      return mNumUnitsTerritoryFrom;
    }

    public int getNumUnitsTerritoryTo() {

      return mNumUnitsTerritoryTo;
    }

    public String getOwnerTerritoryFrom() {

      return mOwnerTerritoryFrom;
    }

    public String getOwnerTerritoryTo() {

      return mOwnerTerritoryTo;
    }

    // ------------------------------------------------
    // ----------------------- Mutators --------------
    // ------------------------------------------------

    public void setNumUnitsTerritoryFrom(int numUnitsTerritoryFrom) {

      mNumUnitsTerritoryFrom = numUnitsTerritoryFrom;
    }

    public void setNumUnitsTerritoryTo(int numUnitsTerritoryTo) {

      mNumUnitsTerritoryTo = numUnitsTerritoryTo;
    }

    public void setOwnerTerritoryFrom(String ownerTerritoryFrom) {

      mOwnerTerritoryFrom = ownerTerritoryFrom;
    }

    public void setOwnerTerritoryTo(String ownerTerritoryTo) {

      mOwnerTerritoryTo = ownerTerritoryTo;
    }
  }
}
