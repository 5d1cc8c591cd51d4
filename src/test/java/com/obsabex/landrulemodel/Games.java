/*
 * Builds one fixed fifteen-territory board shared by every test, and offers short-hand for hosting
 * games, arranging and reading the board, and sending human decisions. Every arranging and reading
 * helper works on MasterCore's most recent turn state, so set and setCards change only the state
 * the next decision starts from. The composite helpers annAndBob, reinforce and endTurn send
 * decisions in the order the turn phases require: cards, placement, attacks, then move. roundTrip
 * and playOut test persistence and whole games by saving, restoring and comparing the JSON text.
 */
package com.obsabex.landrulemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateTurnInCardsOptionDecision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import json.JsonArray;
import json.JsonObject;

/**
 * Test helper: a small map built from JSON as SellaVex(JsonObject) reads it, games hosted through
 * MasterCore as app.db.chat.SinglePlayerServer hosts them, and short-hand decisions.
 * Map: three continents of five territories in a ring each (North n1-n5 bonus 2, East e1-e5 bonus
 * 3, South s1-s5 bonus 5), joined by n5-e1, e5-s1 and s5-n1.
 */
public final class Games {
    /**
     * Built once when the class loads; any failure while building surfaces as a RuntimeException
     * during class initialization.
     */
    public static final SellaVex BOARD = board();

    private Games() {}

    private static SellaVex board() {
        try {
            // Each row is the continent name, its bonus as text, and the prefix of its territory
            // names.
            String[][] continents = {{"North", "2", "n"}, {"East", "3", "e"}, {"South", "5", "s"}};
            String[] links = {"n5-e1", "e5-s1", "s5-n1"};
            JsonArray jsonContinents = new JsonArray();
            for (String[] c : continents) {
                JsonArray territories = new JsonArray();
                for (int i = 1; i <= 5; i++) {
                    // Ring neighbours: for i from 1 to 5, i % 5 + 1 is the next and (i + 3) % 5 +
                    // 1 the previous, so n1 gets n2 and n5, and n5 gets n1 and n4.
                    List<String> neighbors = new ArrayList<>(Arrays.asList(c[2] + (i % 5 + 1), c[2] + ((i + 3) % 5 + 1)));
                    // Each link is added at both ends, so n5 also gets e1 and e1 gets n5; a
                    // territory named in no link keeps only its two ring neighbours.
                    for (String link : links) {
                        String[] ends = link.split("-");
                        if (ends[0].equals(c[2] + i)) neighbors.add(ends[1]);
                        if (ends[1].equals(c[2] + i)) neighbors.add(ends[0]);
                    }
                    JsonObject t = new JsonObject();
                    t.put("name", c[2] + i);
                    t.put("neighbors", neighbors);
                    territories.put(t);
                }
                JsonObject continent = new JsonObject();
                continent.put("name", c[0]);
                continent.put("bonus-value", Integer.parseInt(c[1]));
                continent.put("territories", territories);
                jsonContinents.put(continent);
            }
            JsonObject map = new JsonObject();
            map.put("name", "test-map");
            map.put("author-name", "tests");
            map.put("continents", jsonContinents);
            map.put("chokepoints", new JsonArray());
            // Chokepoint values as the SVG loader computes them, stored with the map.
            JsonArray chokepoints = new JsonArray();
            // The first SellaVex is built with an empty chokepoint list; the chokepoints it
            // computes then replace that list in the map.
            for (Map.Entry<String, Integer> e : new SellaVex(map).getChokePointTerritoriesBetweenContinents().entrySet()) {
                JsonObject cp = new JsonObject();
                cp.put("name", e.getKey());
                cp.put("value", e.getValue());
                chokepoints.put(cp);
            }
            map.put("chokepoints", chokepoints);
            // Serializing and parsing again builds the board from plain JSON text, the same path a
            // stored map takes.
            return new SellaVex(new JsonObject(map.toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Hosts a game: names starting with "AI-" are AI players of the given difficulty; seats in the given order. */
    public static MasterCore host(int difficulty, String... players) {
        // The same index list is passed for both seat arguments, so each player's seat is its
        // position in players.
        List<Integer> seats = new ArrayList<>();
        List<String> ais = new ArrayList<>();
        for (int i = 0; i < players.length; i++) {
            seats.add(i);
            // Only names with the "AI-" prefix are collected; with none, the AI list is empty and
            // every player is human.
            if (players[i].startsWith("AI-")) ais.add(players[i]);
        }
        MasterCore g = new MasterCore();
        g.hostGame("game-1", "Local game", null, Arrays.asList(players), seats, seats, ais, difficulty, BOARD, false);
        return g;
    }

    /** Two humans; ann owns North, East, s1-s3 (13 territories), bob s4 and s5; both have placed: s3=11, s4=6, s5=6. Now ann's reinforcement. */
    public static MasterCore annAndBob() throws Exception {
        MasterCore g = host(0, "ann", "bob");
        // Overwriting the random deal makes the board the same on every run; each placement below
        // is on a territory its sender owns after this loop.
        for (String t : BOARD.getTerritoriesAlpha()) set(g, t, t.equals("s4") || t.equals("s5") ? "bob" : "ann", 1);
        // Both players must place their 10 before the game leaves game-start placement, so bob's
        // decision is what starts ann's first reinforcement.
        send(g, "ann", startPlacement("s3", 10));
        send(g, "bob", startPlacement("s4", 5, "s5", 5));
        return g;
    }

    /** Arranges the board of the current turn state. */
    public static void set(MasterCore g, String territory, String owner, int units) {
        // Because this edits the current state, it must be called before the decision whose
        // outcome it is meant to change.
        now(g).setTerritoryOwnerAndUnitCount(BOARD, territory, owner, units);
    }

    public static void setCards(MasterCore g, String user, int... types) {
        List<CardBattle> cards = new ArrayList<>();
        for (int type : types) cards.add(new CardBattle(type));
        // Replaces the hand in the current state only, whatever the user held before.
        now(g).getUserStates().get(user).setCards(cards);
    }

    public static TurnState now(MasterCore g) {
        return g.getMostRecentTurnState();
    }

    public static int units(MasterCore g, String territory) {
        return now(g).getNumUnitsAtTerritory(BOARD, territory);
    }

    public static String owner(MasterCore g, String territory) {
        return now(g).getOwner(BOARD, territory);
    }

    public static GameState send(MasterCore g, String user, TurnStateDecision d) throws Exception {
        // Returns MasterCore's resulting GameState; a rejected decision throws from here, which
        // tests catch with assertThrows.
        return g.receiveTurnStateDecisionHuman(user, d, 0, null);
    }

    public static TurnStatePlaceUnitsGameStartDecision startPlacement(Object... territoryAndUnits) {
        TurnStatePlaceUnitsGameStartDecision d = new TurnStatePlaceUnitsGameStartDecision();
        // Arguments come in pairs of territory name and Integer count; an odd count throws
        // ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and a territory
        // listed twice is placed twice.
        for (int i = 0; i < territoryAndUnits.length; i += 2) d.placeUnit((String) territoryAndUnits[i], (Integer) territoryAndUnits[i + 1]);
        return d;
    }

    public static TurnStatePlaceUnitsDecision placement(String territory, int units) {
        TurnStatePlaceUnitsDecision d = new TurnStatePlaceUnitsDecision();
        d.placeUnit(territory, units);
        return d;
    }

    public static TurnStateAttackDecision attack(String from, String to, int dice) {
        TurnStateAttackDecision d = new TurnStateAttackDecision();
        d.setTerritoryFrom(from);
        d.setTerritoryTo(to);
        // The tests pass 1 to 3 here for a single roll and -1 for attack all.
        d.setNumUnitsToAttackWith(dice);
        return d;
    }

    public static TurnStateAttackDecision endAttacks() {
        TurnStateAttackDecision d = new TurnStateAttackDecision();
        d.setSkip(true);
        return d;
    }

    public static TurnStateMoveDecision move(String from, String to, int units) {
        TurnStateMoveDecision d = new TurnStateMoveDecision();
        d.setTerritoryFrom(from);
        d.setTerritoryTo(to);
        d.setNumUnitsToMove(units);
        return d;
    }

    public static TurnStateMoveDecision noMove() {
        TurnStateMoveDecision d = new TurnStateMoveDecision();
        d.setSkip(true);
        return d;
    }

    public static TurnStateTurnInCardsOptionDecision cards(boolean agree) {
        TurnStateTurnInCardsOptionDecision d = new TurnStateTurnInCardsOptionDecision();
        d.setAgreed(agree);
        return d;
    }

    /** Plays the user's turn up to the attack: turns in cards while asked, places all units on the given territory. */
    public static void reinforce(MasterCore g, String user, String territory) throws Exception {
        while (now(g) instanceof TurnStateTurnInCardsOption) send(g, user, cards(true));
        // The loop above agrees to every card option offered; the cast then expects a placement
        // state, and the whole allowance goes onto one territory in a single decision.
        send(g, user, placement(territory, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace()));
    }

    /** Ends the user's turn from the attack phase without a move. */
    public static void endTurn(MasterCore g, String user) throws Exception {
        // Attacks must be ended before the move decision is accepted, so the two sends keep this
        // order.
        send(g, user, endAttacks());
        send(g, user, noMove());
    }

    /** max(3, owned / 3) + bonus of each continent the user owns whole, worked out from the board. */
    public static int reinforcements(MasterCore g, String user) {
        // Integer division: 13 territories give 4, while 2 give 0, which the minimum lifts to 3;
        // ann holding North and East whole then gets 4 + 2 + 3 = 9.
        int n = Math.max(3, now(g).getNumTerritoriesForPlayer(user) / 3);
        for (Continent c : BOARD.getContinents().values()) {
            boolean whole = true;
            // A continent counts only if every territory in it has this user as owner; calling
            // equals on user keeps a null owner from throwing.
            for (String t : c.getTerritories().keySet()) whole &= user.equals(owner(g, t));
            if (whole) n += c.getBonusValue();
        }
        return n;
    }

    /**
     * Save and restore, as SinglePlayerServer does on resume; the restored game saves to the same text
     * (an unset text field is read back as "", which every reader takes as unset).
     */
    public static MasterCore roundTrip(MasterCore g) throws Exception {
        String saved = g.toJson().toString();
        MasterCore restored = new MasterCore();
        restored.restore(saved, BOARD);
        // Matches a comma followed by a key of word characters or dashes whose value is an empty
        // string, so fields one side writes empty and the other leaves out are ignored in the
        // comparison.
        String unset = ",\"[\\w-]+\":\"\"";
        // Any other difference between the saved and re-saved text fails here, so a field that
        // restore drops is caught.
        assertEquals(saved.replaceAll(unset, ""), restored.toJson().toString().replaceAll(unset, ""));
        return restored;
    }

    /** Lets the AIs play (a save and restore every round) until the game is over; returns the last state. */
    public static TurnStateGameOver playOut(MasterCore g, String viewer) throws Exception {
        // Each round saves and restores first, then the viewer's IdleOnDeath lets the AIs move;
        // the restored game replaces g, so play continues on it.
        for (int round = 0; round < 300; round++) {
            if (now(g) instanceof TurnStateGameOver) return (TurnStateGameOver) now(g);
            checkBoard(g);
            g = roundTrip(g);
            send(g, viewer, new TurnState.IdleOnDeath());
        }
        // fail throws, so the null return is never reached and only satisfies the compiler.
        fail("no game over after 300 rounds");
        return null;
    }

    /** Every territory is owned by a live player and holds at least one unit (none during game start placement). */
    public static void checkBoard(MasterCore g) {
        if (now(g) instanceof TurnStatePlaceUnitsGameStart) return;
        for (String t : BOARD.getTerritoriesAlpha()) {
            // The failure message names the territory, its owner and its unit count.
            if (units(g, t) < 1 || !now(g).getUserStates().get(owner(g, t)).getAlive()) fail(t + " " + owner(g, t) + " " + units(g, t));
        }
    }
}
