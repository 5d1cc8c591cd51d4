/*
 * Holds the move step of a turn: the player's move decision plus a Meta of in-memory working data,
 * made up of unit counts for the from and to territories and a TerritoryNeighborConnections built
 * on demand. Only the base fields, type and decision go into JSON; Meta is never written, and
 * every constructor starts a new, empty one. Callers build the connections with
 * Meta.generateTerritoryNeighborConnections before reading them, and reset() returns Meta to its
 * empty state. getDecisionMatches checks only the class of a player's decision.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.TerritoryStates;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;
import com.obsabex.landrulemodel.util.TerritoryNeighborConnections;

import json.JsonException;
import json.JsonObject;

public class TurnStateMove extends TurnState {

  // The player's move decision.
  private TurnStateMoveDecision mDecision;

  // This holds ephemeral data used only during the state. It is
  // not persisted anywhere
  private Meta mMeta;

  private static final String JSON_KEY_DECISION   = "decision";

  private static final String JSON_KEY_TYPE = "type";

  public TurnStateMove() {

    super();

    mMeta     = new Meta();
    mDecision = new TurnStateMoveDecision();
  }

  @Override
  public JsonObject toJson() throws JsonException {

    // Meta is left out, so counts and connections are lost on a save and reload.
    JsonObject json = super.toJson();
    json.put( JSON_KEY_TYPE, getType() );
    json.put( JSON_KEY_DECISION, mDecision.toJson() );

    return json;
  }

  // --------------------------------------------------
  // -------------------------- Constructors ----------
  // --------------------------------------------------

  public TurnStateMove( TurnStateMove starterState ) {

    super( starterState );

    // Meta is not carried over from starterState: the copy starts with zero counts and no
    // connections.
    mMeta     = new Meta();
    mDecision = new TurnStateMoveDecision( starterState.getDecision() );
  }

  public TurnStateMove( JsonObject json ) throws JsonException {

    super( json );

    mMeta     = new Meta();
    // The decision is read from the nested object that toJson writes under the decision key.
    mDecision = new TurnStateMoveDecision( json.getJsonObject( JSON_KEY_DECISION ));
  }

  @Override
  public String toString(String indent, boolean detailed) {

    // A null or empty indent becomes two spaces; unlike the attack state, the Meta is printed as
    // well.
    if( indent == null || indent.length() == 0 ) {

      indent = "  ";
    }

    StringBuilder strb = new StringBuilder( super.toString( indent, detailed ));

    strb.append( indent ).append( indent ).append( "Decision: " ).append( mDecision.toString() ).append( "\n" );
    strb.append( indent ).append( indent ).append( "Meta: "     ).append( mMeta.toString()     ).append( "\n" );

    return strb.toString();
  }

  @Override
  public String toString() {

    return toString( "", false );
  }

  // --------------------------------------------------
  // ------------------------- Accessors --------------
  // --------------------------------------------------

  public TurnStateMoveDecision getDecision() {

    return mDecision;
  }

  @Override
  public boolean getDecisionMatches(TurnStateDecision playerDecision) {

    // Only the class of the player's decision is compared: any non-null TurnStateMoveDecision
    // matches, while null or any other decision type does not.
    if( playerDecision == null ) {

      return false;
    } else if( playerDecision instanceof TurnStateMoveDecision == false ) {

      return false;
    }

    return true;
  }

  public Meta getMeta() {

    // Returns the live Meta, so counts and connections set on it belong to this state.
    return mMeta;
  }

  // --------------------------------------------------
  // --------------------------- Mutators -------------
  // --------------------------------------------------

  public void setDecision( TurnStateMoveDecision decision ) {

    // Keeps a new decision built from the argument rather than the argument itself.
    mDecision = new TurnStateMoveDecision( decision );
  }

  // --------------------------------------------------
  // --------------------------- Inner Classes --------
  // --------------------------------------------------

  // Ephemeral container of information used during the move
  // state. It is not persisted anywhere.
  public static class Meta {

    /**
     * Both counts stay 0 until set, and the connections stay null until
     * generateTerritoryNeighborConnections runs.
     */
    private int mNumUnitsTerritoryFrom;
    private int mNumUnitsTerritoryTo;
    private TerritoryNeighborConnections mTerritoryConnections;

    public Meta() {}

    public void generateTerritoryNeighborConnections( SellaVex map, TerritoryStates territories,
        String territoryFrom, String territoryTo) {

      // Each call replaces any earlier connections with a new object for the given from and to
      // territories, so it must be called again after those change.
      mTerritoryConnections = new TerritoryNeighborConnections( map, territories, territoryFrom, territoryTo );
    }

    public int getNumUnitsTerritoryFrom() {

      return mNumUnitsTerritoryFrom;
    }

    public int getNumUnitsTerritoryTo() {

      return mNumUnitsTerritoryTo;
    }

    public TerritoryNeighborConnections getTerritoryNeighborConnections() {

      // Returns null before generateTerritoryNeighborConnections has run and after reset(), so
      // callers must handle null.
      return mTerritoryConnections;
    }

    public void reset() {

      // Brings Meta back to the state of a new one: zero counts and no connections.
      mNumUnitsTerritoryFrom = 0;
      mNumUnitsTerritoryTo = 0;
      mTerritoryConnections = null;
    }

    public void setNumUnitsTerritoryFrom(int numUnitsTerritoryFrom) {

      mNumUnitsTerritoryFrom = numUnitsTerritoryFrom;
    }

    public void setNumUnitsTerritoryTo(int numUnitsTerritoryTo) {

      mNumUnitsTerritoryTo = numUnitsTerritoryTo;
    }

    @Override
    public String toString() {

      StringBuilder strb = new StringBuilder( "Num units territory-from[" ).append( mNumUnitsTerritoryFrom ).append( "]" );
      strb.append( " to[" ).append( mNumUnitsTerritoryTo ).append( "]" );
      // Appends the connections object's own string form, or null when none has been generated.
      strb.append( ", connections[" ).append( mTerritoryConnections ).append( "]." );

      return strb.toString();
    }
  }
}
