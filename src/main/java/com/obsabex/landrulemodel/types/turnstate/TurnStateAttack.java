/*
 * Holds the attack step of a turn: the player's attack decision, a Result describing the outcome,
 * and a Meta of in-memory flags. toJson writes the inherited state plus type, decision and result,
 * and the JSON constructor reads the decision and result back from the same keys. Meta is never
 * written, and every constructor starts a new one. The copy constructor and both setters build new
 * decision and result objects from their inputs, so this state does not hold on to the caller's
 * instances. getDecisionMatches checks only the class of a player's decision.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class TurnStateAttack extends TurnState {

  // The player's attack decision.
  private TurnStateAttackDecision mDecision;

  // This class holds temporary information used during the state.
  // It is probably best to think of this as being some sort of
  // temporary or non-persisted variables for this state
  private Meta mMeta;

  // This field contains information about the result of
  // an attack decision. Things like if the attack is complete,
  // if they captured territory, etc.
  private Result mResult;

  /**
   * The JSON constructor looks decision and result up under the same keys toJson writes them with,
   * so renaming a key on one side breaks reading saved states back.
   */
  private static final String JSON_KEY_DECISION = "decision";
  private static final String JSON_KEY_RESULT   = "result";
  /**
   * type is written by toJson from getType() but is never read back by this class.
   */
  private static final String JSON_KEY_TYPE   = "type";

  /**
   * Starts with an empty decision, a Result that is not complete with nothing captured and no
   * cards, and a Meta whose draw flag is false.
   */
  public TurnStateAttack() {

    super();

    mDecision = new TurnStateAttackDecision();
    mMeta     = new Meta();
    mResult   = new Result();
  }

  @Override
  public JsonObject toJson() throws JsonException {

    // Extends the base object so the inherited fields sit alongside the attack keys; Meta is not
    // added, so okToDrawResult does not survive a save and reload.
    JsonObject json = super.toJson();
    json.put( JSON_KEY_TYPE,   getType()              );
    json.put( JSON_KEY_DECISION, mDecision.toJson() );
    json.put( JSON_KEY_RESULT,   mResult.toJson()   );

    return json;
  }

  // --------------------------------------------------
  // ------------------- Constructors -----------------
  // --------------------------------------------------

  public TurnStateAttack( TurnStateAttack starterState ) {

    super( starterState );

    // Meta is not taken from starterState: the copy starts with a fresh Meta and a false draw flag
    // even if the starter's flag was set.
    mMeta     = new Meta();
    // New decision and result objects are built from the starter's, so replacing either one on
    // this copy leaves the starter's objects alone.
    mDecision = new TurnStateAttackDecision( starterState.getDecision() );
    mResult   = new Result( starterState.getResult()                    );
  }

  public TurnStateAttack( JsonObject json ) throws JsonException {

    super( json );

    // As with the copy constructor, Meta starts fresh because it is never part of the JSON.
    mMeta     = new Meta();
    mDecision = new TurnStateAttackDecision( json.getJsonObject( JSON_KEY_DECISION ));
    mResult   = new Result( json.getJsonObject( JSON_KEY_RESULT ));
  }

  @Override
  public String toString(String indent, boolean detailed) {

    // A null or empty indent falls back to two spaces, so toString() with "" prefixes the decision
    // and result lines with four spaces.
    if( indent == null || indent.length() == 0 ) {

      indent = "  ";
    }

    // The base text comes first, followed by one line each for decision and result; Meta is not
    // printed, and detailed is only passed on to the base.
    StringBuilder strb = new StringBuilder( super.toString( indent, detailed ));

    strb.append( indent ).append( indent ).append( "Decision: " ).append( mDecision.toString() ).append( "\n" );
    strb.append( indent ).append( indent ).append( "Result: "   ).append( mResult.toString()   ).append( "\n" );

    return strb.toString();
  }

  @Override
  public String toString() {

    return toString( "", false );
  }

  // --------------------------------------------------
  // --------------------- Accessors ------------------
  // --------------------------------------------------

  public TurnStateAttackDecision getDecision() {

    // Returns the live decision, so changes made through it show up in this state and in toJson.
    return mDecision;
  }

  @Override
  public boolean getDecisionMatches(TurnStateDecision playerDecision) {

    // Only the class of the player's decision is compared, not its contents: any non-null
    // TurnStateAttackDecision matches, while null or any other decision type does not.
    if( playerDecision == null ) {

      return false;
    } else if( playerDecision instanceof TurnStateAttackDecision == false ) {

      return false;
    }

    return true;
  }

  public Meta getMeta() {

    // Returns the shared Meta, so callers set or reset the draw flag directly on this state's
    // object.
    return mMeta;
  }

  public Result getResult() {

    return mResult;
  }

  // --------------------------------------------------
  // --------------------- Mutators -------------------
  // --------------------------------------------------

  public void setDecision( TurnStateAttackDecision decision ) {

    // Keeps a new decision built from the argument rather than the argument itself.
    mDecision = new TurnStateAttackDecision( decision );
  }

  public void setResult( Result result ) {

    // Goes through the Result copy constructor, so the card list is rebuilt card by card and the
    // caller's Result and its list stay separate from this state's.
    mResult = new Result( result );
  }

  // --------------------------------------------------
  // --------------------- Inner Classes --------------
  // --------------------------------------------------

  public static class Meta {

    /**
     * False after construction and after reset(); because it is never serialized, it only has
     * meaning while this state is in memory.
     */
    private boolean mOkToDrawResult;

    public Meta() {

      mOkToDrawResult = false;
    }

    public boolean getOkToDrawResult() {

      return mOkToDrawResult;
    }

    public void reset() {

      mOkToDrawResult = false;
    }

    public void setOkToDrawResult(boolean okToDrawResult) {

      mOkToDrawResult = okToDrawResult;
    }
  }

  /**
   * Contains information about the result of the attack.
   */
  public static class Result {

    private static final String JSON_KEY_COMPLETE            = "complete";
    private static final String JSON_KEY_CAPTURED_TERRITORY  = "captured-territory";
    private static final String JSON_KEY_WIPED_OUT_PLAYER    = "wiped-out-player";
    private static final String JSON_KEY_WIPED_OUT_PLAYERNAME= "wiped-out-player-name";
    private static final String JSON_KEY_AWARDED_CARDS       = "awarded-cards";
    private static final String JSON_KEY_CAPTURED_CONTINENT  = "captured-continent";

    private boolean mComplete;

    private boolean mCapturedTerritory;
    private boolean mWipedOutPlayer;
    private String mWipedOutPlayerName;
    /**
     * Never null: every constructor creates it, and setAwardedCards refills it in place instead of
     * replacing it.
     */
    private java.util.List<CardBattle> mAwardedCards;
    private String mCapturedContinent;

    public Result() {

      mComplete             = false;
      mCapturedTerritory    = false;
      mWipedOutPlayer       = false;
      mWipedOutPlayerName   = null;
      mAwardedCards         = new ArrayList<>();
      mCapturedContinent    = null;
    }

    public JsonObject toJson() throws JsonException {

      JsonObject json = new JsonObject();
      json.put( JSON_KEY_COMPLETE,    mComplete    );
      json.put( JSON_KEY_CAPTURED_TERRITORY, mCapturedTerritory    );
      json.put( JSON_KEY_WIPED_OUT_PLAYER, mWipedOutPlayer    );
      json.put( JSON_KEY_WIPED_OUT_PLAYERNAME, mWipedOutPlayerName );
      json.put( JSON_KEY_CAPTURED_CONTINENT, mCapturedContinent    );

      // Each card is stored only as its getType() value, and the JSON constructor rebuilds it from
      // that value with new CardBattle(int).
      JsonArray jsonCards = new JsonArray();

      for( CardBattle card : mAwardedCards ) {

        jsonCards.put( card.getType() );
      }

      json.put( JSON_KEY_AWARDED_CARDS,         jsonCards      );

      return json;
    }

    // --------------------------------------------------
    // ------------------- Constructors -----------------
    // --------------------------------------------------

    public Result( Result starterResult ) {

      // Flags and strings are taken over as they are, while cards go into a new list one at a time
      // through the CardBattle copy constructor.
      mComplete             = starterResult.getComplete();
      mCapturedTerritory    = starterResult.getCapturedTerritory();
      mWipedOutPlayer       = starterResult.getWipedOutPlayer();
      mWipedOutPlayerName   = starterResult.getWipedOutPlayerName();
      mCapturedContinent    = starterResult.getCapturedContinent();
      mAwardedCards         = new ArrayList<>();

      for( CardBattle card : starterResult.getAwardedCards() ) {

        mAwardedCards.add( new CardBattle( card ));
      }
    }

    public Result( JsonObject json ) throws JsonException {

      // The three flags and the card array use the get readers, while the two names, which toJson
      // may write as null, use optString.
      mComplete             = json.getBoolean( JSON_KEY_COMPLETE );
      mCapturedTerritory    = json.getBoolean( JSON_KEY_CAPTURED_TERRITORY );
      mWipedOutPlayer       = json.getBoolean( JSON_KEY_WIPED_OUT_PLAYER );
      mWipedOutPlayerName   = json.optString( JSON_KEY_WIPED_OUT_PLAYERNAME );
      mAwardedCards         = new ArrayList<>();
      mCapturedContinent    = json.optString( JSON_KEY_CAPTURED_CONTINENT );

      JsonArray jsonCards = json.getJsonArray( JSON_KEY_AWARDED_CARDS );

      // Each entry is read as an int and turned back into a CardBattle, which reverses the
      // getType() loop in toJson.
      for( int i = 0; i < jsonCards.length(); i++ ) {

        mAwardedCards.add( new CardBattle( jsonCards.getInt( i )));
      }
    }

    // --------------------------------------------------
    // --------------------- Accessors ------------------
    // --------------------------------------------------

    public List<CardBattle> getAwardedCards() {

      // Returns the live list, so adding to it or removing from it changes this Result directly.
      return mAwardedCards;
    }

    public String getCapturedContinent() {

      return mCapturedContinent;
    }

    public boolean getCapturedTerritory() {

      return mCapturedTerritory;
    }

    public boolean getComplete() {

      return mComplete;
    }

    public boolean getWipedOutPlayer() {

      return mWipedOutPlayer;
    }

    public String getWipedOutPlayerName() {

      return mWipedOutPlayerName;
    }

    // --------------------------------------------------
    // ------------------- Mutators ---------------------
    // --------------------------------------------------

    // Set the Awarded Cards as a deep copy of the
    // incoming list object.
    public void setAwardedCards(List<CardBattle> awardedCards) {

      // Because the list is cleared first, awardedCards must not be the list returned by this
      // Result's getAwardedCards(), or the result ends up empty.
      mAwardedCards.clear();

      for( CardBattle card : awardedCards ) {

        mAwardedCards.add( new CardBattle( card ));
      }
    }

    public void setCapturedContinent(String capturedContinent) {

      mCapturedContinent = capturedContinent;
    }

    public void setCapturedTerritory(boolean capturedTerritory) {

      mCapturedTerritory = capturedTerritory;
    }

    public void setComplete(boolean complete) {

      mComplete = complete;
    }

    public void setWipedOutPlayer(boolean wipedOutPlayer) {

      mWipedOutPlayer = wipedOutPlayer;
    }

    public void setWipedOutPlayerName(String wipedOutPlayerName) {

      mWipedOutPlayerName = wipedOutPlayerName;
    }

    @Override
    public String toString() {

      // Awarded cards are not part of this text; only the flags and the two names appear.
      StringBuilder strb = new StringBuilder( "Complete[" ).append( mComplete ).append( "]" );
      strb.append( " Captured[" ).append( mCapturedTerritory ).append( "]" );
      strb.append( ", Completely Wiped Out Opponent[" ).append( mWipedOutPlayer ).append( "]" );
      strb.append( ", Wiped Out Opponent Name[" ).append( mWipedOutPlayerName ).append( "]" );
      strb.append( ", Captured Continent[" ).append( mCapturedContinent ).append( "]" );
      strb.append( "." );

      return strb.toString();
    }
  }
}
