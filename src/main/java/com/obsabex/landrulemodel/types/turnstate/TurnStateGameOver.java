/*
 * Final turn state that records the winners: a list of victor names and a team number. toJson adds
 * type, the names as a JSON array and the team on top of the base object, and the JSON constructor
 * reads the names and team back in the same order. getDecisionMatches always returns false, so no
 * player decision matches this state.
 */
package com.obsabex.landrulemodel.types.turnstate;

import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.ArrayList;
import java.util.List;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class TurnStateGameOver extends TurnState {

  private static final String JSON_KEY_TYPE = "type";
  private static final String JSON_KEY_VICTORS = "victors";
  private static final String JSON_KEY_VICTORS_TEAM = "victors-team";

  // Names of the winning players.
  private java.util.List<String> mVictors;

  // The winning team.
  private int mVictorsTeam;


  // ------------------------------------------------------
  // ------------------------- Constructors ---------------
  // ------------------------------------------------------

  public TurnStateGameOver() {

    super();

    // The team stays 0 until setVictorsTeam, a copy or a JSON load sets it.
    mVictors = new ArrayList<>();
  }

  @Override
  public JsonObject toJson() throws JsonException {

    // Names are written in list order, and the JSON constructor appends them back in that same
    // order.
    JsonArray jsonVictors = new JsonArray();

    for( String player : mVictors ) {

      jsonVictors.put( player );
    }

    JsonObject json = super.toJson();
    json.put( JSON_KEY_TYPE, getType() );
    json.put( JSON_KEY_VICTORS, jsonVictors );
    json.put( JSON_KEY_VICTORS_TEAM, mVictorsTeam );

    return json;
  }

  public TurnStateGameOver( TurnStateGameOver starterState ) {

    super( starterState );

    // Make a new copy of the list
    mVictors = new ArrayList<>();

    for( String player : starterState.getVictors() ) {

      mVictors.add( player );
    }

    // The names were copied into a new list above, so later edits to either state's list do not
    // affect the other.
    mVictorsTeam = starterState.getVictorsTeam();
  }

  public TurnStateGameOver( JsonObject json ) throws JsonException {

    super( json );

    mVictors = new ArrayList<>();
    JsonArray jsonPlayers = json.getJsonArray( JSON_KEY_VICTORS );

    for( int i = 0; i < jsonPlayers.length(); i++ ) {

      mVictors.add( jsonPlayers.getString( i ));
    }

    mVictorsTeam = json.getInt( JSON_KEY_VICTORS_TEAM );
  }

  // ------------------------------------------------------
  // -------------------------- Accessors -----------------
  // ------------------------------------------------------

  @Override
  public boolean getDecisionMatches(TurnStateDecision playerDecision) {

    // No decision is accepted in this state, null included.
    return false;
  }

  public List<String> getVictors() {

    // Returns the live list, so edits to it change what toJson writes.
    return mVictors;
  }

  public int getVictorsTeam() {

    return mVictorsTeam;
  }

  // ------------------------------------------------------
  // ------------------------- Mutators -------------------
  // ------------------------------------------------------

  // This method clears the existing list and
  // replaces it with the passed in list as a
  // copied list. This method is roughly equivalent
  // to an assignment operator.
  public void setVictors( List<String> playerNames ) {

    // playerNames must not be the list returned by getVictors(), since clearing first would leave
    // nothing to copy.
    mVictors.clear();

    for( String name : playerNames ) {

      mVictors.add( name );
    }
  }

  public void setVictorsTeam(int victorsTeam) {

    mVictorsTeam = victorsTeam;
  }
}
