/*
 * Drives whole turns through MasterCore with the Games helpers and checks each rule the engine
 * enforces: the deal, game-start placement, reinforcement counts, dice losses, capture and card
 * draw, moves, card sets, elimination, save and restore, AI play, and a player leaving. Most tests
 * start from annAndBob's fixed two-player board and overwrite territories with set just before the
 * decision whose result they check. Because deals and dice are random, tests either repeat over
 * many games or assert on totals and outcomes that hold for any roll.
 */
package com.obsabex.landrulemodel;

import static com.obsabex.landrulemodel.Games.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackVictoryLeaveBehindDecision;

import java.util.Arrays;
import java.util.Collections;

import json.JsonObject;

import org.junit.Test;

/** One test per job of the rules engine, driven through MasterCore as SinglePlayerServer drives it. */
public class MasterCoreJobsTest {

    @Test
    public void hostingDealsEveryTerritoryAndTenUnitsEach() throws Exception {
        // Deals are random, so twenty hosted games check the rules over many different deals.
        for (int game = 0; game < 20; game++) {
            MasterCore g = host(1, "ann", "bob", "AI-1");
            TurnStatePlaceUnitsGameStart start = (TurnStatePlaceUnitsGameStart) now(g);
            // Fifteen territories among three players give 5 each with one unit on each, and every
            // player still has 10 to place.
            assertEquals(10, start.getNumUnitsToPlace());
            assertEquals(Arrays.asList("ann", "bob", "AI-1"), start.getUsernames());
            for (String user : start.getUsernames()) {
                assertEquals(5, start.getNumTerritoriesForPlayer(user));
                assertEquals(5, start.getNumUnitsForPlayer(user));
                // A deal that hands someone a whole continent is redone.
                assertTrue(start.getContinentsOwnedBy(BOARD, user).isEmpty());
            }
            JsonObject saved = g.toJson();
            assertEquals(15, saved.getJsonArray("cards-battle").length());
            // With difficulty 1, the first AI entry in the save is of type AiNaiveCluster.
            assertEquals("AiNaiveCluster", saved.getJsonArray("ai").getJsonObject(0).getString("type"));
        }
    }

    @Test
    public void gameStartPlacementWaitsForEveryoneAndHidesOthersPlacements() throws Exception {
        MasterCore g = host(0, "ann", "bob");
        String annsFirst = null;
        for (String t : BOARD.getTerritoriesAlpha()) if (annsFirst == null && owner(g, t).equals("ann")) annsFirst = t;

        // Two entries for the same territory add up: 1 + 4 + 6 = 11.
        send(g, "ann", startPlacement(annsFirst, 4, annsFirst, 6));
        assertTrue(now(g) instanceof TurnStatePlaceUnitsGameStart);
        // Only players who still have to place are listed, so ann drops out once she has sent.
        assertEquals(Collections.singletonList("bob"), now(g).getUsernames());
        assertEquals(11, units(g, annsFirst));
        // bob's view shows ann's territory with one unit and none of her placements; the game keeps them.
        TurnStatePlaceUnitsGameStart bobsView = (TurnStatePlaceUnitsGameStart) g.receiveRequestGetGameState("bob", 0).getMostRecentTurnState();
        assertEquals(1, bobsView.getNumUnitsAtTerritory(BOARD, annsFirst));
        assertTrue(bobsView.getDecisions().get("ann").getPlacements().isEmpty());
        assertEquals(11, units(g, annsFirst));

        String bobsFirst = null;
        for (String t : BOARD.getTerritoriesAlpha()) if (bobsFirst == null && owner(g, t).equals("bob")) bobsFirst = t;
        send(g, "bob", startPlacement(bobsFirst, 10));
        assertTrue(now(g) instanceof TurnStatePlaceUnits);
        assertEquals(Collections.singletonList("ann"), now(g).getUsernames());
        // Once both have placed, round 1 begins with ann's reinforcement.
        assertEquals(1L, now(g).getRoundCounter());
        assertEquals(reinforcements(g, "ann"), ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        for (String user : Arrays.asList("ann", "bob")) {
            // Each player started with one unit per territory and added exactly 10.
            assertEquals(now(g).getNumTerritoriesForPlayer(user) + 10, now(g).getNumUnitsForPlayer(user));
        }
    }

    @Test
    public void reinforcementsAreTerritoriesByThreeAtLeastThreePlusContinentBonuses() throws Exception {
        MasterCore g = annAndBob();
        // 13 territories / 3 = 4, + North 2 + East 3.
        assertEquals(9, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        send(g, "ann", placement("n1", 9));
        // n1 held 1 unit, so 1 + 9 = 10, and the placement leads straight into the attack phase.
        assertEquals(10, units(g, "n1"));
        assertTrue(now(g) instanceof TurnStateAttack);
        endTurn(g, "ann");
        // 2 territories: the minimum of 3.
        assertEquals(Collections.singletonList("bob"), now(g).getUsernames());
        assertEquals(3, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        // A whole South adds its 5 to bob's minimum.
        send(g, "bob", placement("s5", 3));
        set(g, "s1", "bob", 1);
        set(g, "s2", "bob", 1);
        set(g, "s3", "bob", 1);
        // The board is changed after bob's placement, so the South bonus shows only at his next
        // reinforcement, after ann's turn in between.
        endTurn(g, "bob");
        reinforce(g, "ann", "n1");
        endTurn(g, "ann");
        // bob now owns s1-s5: 5 / 3 = 1, lifted to 3, plus South's 5 makes 8.
        assertEquals(8, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
    }

    @Test
    public void attackRollsUpToThreeDiceAgainstTwoOrAttacksAll() throws Exception {
        MasterCore g = annAndBob();
        // s3 goes from 11 to 20, so it can keep attacking with three dice.
        send(g, "ann", placement("s3", 9));
        // The defender on 6 units rolls two dice, so each roll costs min(dice, 2) units in total:
        // 3 dice lose 2, 2 dice lose 2, 1 die loses 1.
        int[] dice = {3, 2, 1};
        int[] lost = {2, 2, 1};
        for (int i = 0; i < 3; i++) {
            set(g, "s4", "bob", 6);
            // The losses are checked as a sum because which side loses them depends on the dice.
            int before = units(g, "s3") + units(g, "s4");
            send(g, "ann", attack("s3", "s4", dice[i]));
            TurnStateAttack next = (TurnStateAttack) now(g);
            assertEquals(before - lost[i], units(g, "s3") + units(g, "s4"));
            // The next attack state keeps the last from and to territories.
            assertEquals("s3", next.getDecision().getTerritoryFrom());
            assertEquals("s4", next.getDecision().getTerritoryTo());
        }
        // Attack all: rolls until the attacker is down to one unit or the territory falls.
        set(g, "s3", "ann", 6);
        set(g, "s4", "bob", 6);
        // -1 means attack all; both outcomes are accepted, since the dice decide which one
        // happens.
        send(g, "ann", attack("s3", "s4", -1));
        if (now(g) instanceof TurnStateAttack) {
            assertEquals(1, units(g, "s3"));
            assertEquals("bob", owner(g, "s4"));
        } else {
            assertTrue(now(g) instanceof TurnStateAttackVictoryLeaveBehind);
            assertEquals("ann", owner(g, "s4"));
            assertEquals(0, units(g, "s4"));
        }
    }

    @Test
    public void afterACaptureTheChosenUnitsMoveInAndACardIsDrawnAtTurnEnd() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        // 20 against 6 with "attack all" always wins (a heavy majority is caught even after bad dice).
        send(g, "ann", attack("s3", "s4", -1));
        TurnStateAttackVictoryLeaveBehind leave = (TurnStateAttackVictoryLeaveBehind) now(g);
        int left = units(g, "s3");
        // The maximum is everything except the one unit that must stay behind; the minimum is 3,
        // or fewer when fewer can move.
        assertEquals(left - 1, leave.getMaxNumberOfArmiesToMove());
        assertEquals(Math.min(left - 1, 3), leave.getMinNumberOfArmiesToMove());
        TurnStateAttackVictoryLeaveBehindDecision d = new TurnStateAttackVictoryLeaveBehindDecision();
        d.setNumUnitsToMove(left - 1);
        send(g, "ann", d);
        assertTrue(now(g) instanceof TurnStateAttack);
        assertEquals(1, units(g, "s3"));
        assertEquals(left - 1, units(g, "s4"));
        assertEquals("ann", owner(g, "s4"));

        // The card comes at turn end, not at the capture, and the captured-this-round flag is
        // cleared once the turn passes.
        assertTrue(now(g).getUserStates().get("ann").getCards().isEmpty());
        endTurn(g, "ann");
        assertEquals(1, now(g).getUserStates().get("ann").getCards().size());
        assertFalse(now(g).getUserStates().get("ann").getTerritoryCapturedThisRound());
        assertEquals(9, g.toJson().getJsonArray("cards-battle").length());
    }

    @Test
    public void oneMovePerTurnThenTheNextPlayersTurn() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        send(g, "ann", endAttacks());
        assertTrue(now(g) instanceof TurnStateMove);
        // Moving 15 of s3's 20 leaves 5 and raises n1 from 1 to 16, and the move ends ann's turn.
        send(g, "ann", move("s3", "n1", 15));
        assertEquals(5, units(g, "s3"));
        assertEquals(16, units(g, "n1"));
        assertTrue(now(g) instanceof TurnStatePlaceUnits);
        assertEquals(Collections.singletonList("bob"), now(g).getUsernames());
        // ann's second move fails because the turn has already passed to bob.
        assertThrows(LandruleException.class, () -> send(g, "ann", move("n1", "s3", 1)));
    }

    @Test
    public void cardSetsAreTurnedInForUnitsAndMustBeAtFiveCards() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        send(g, "ann", endAttacks());
        // The cards are of types 0, 1, 0, 2, 0; bob's hand is set during ann's turn, so the card
        // option appears as soon as she ends it.
        setCards(g, "bob", 0, 1, 0, 2, 0);
        send(g, "ann", noMove());
        TurnStateTurnInCardsOption option = (TurnStateTurnInCardsOption) now(g);
        assertEquals(Collections.singletonList("bob"), option.getUsernames());
        // Holding five cards, bob cannot pass.
        assertFalse(option.getHasOptionToPass());
        send(g, "bob", cards(true));
        // One of each kind is worth 10, on top of bob's 3; the two circles left make no set.
        assertEquals(13, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        assertEquals(2, now(g).getUserStates().get("bob").getCards().size());
        assertEquals(13, g.toJson().getJsonArray("cards-battle").length());
        // Other players see bob's cards face down.
        for (CardBattle card : g.receiveRequestGetGameState("ann", 0).getMostRecentTurnState().getUserStates().get("bob").getCards()) {
            assertEquals(CardBattle.CARD_HIDDEN, card.getType());
        }
        // Also when ann is up to date and gets only the latest state.
        for (CardBattle card : g.receiveRequestGetGameState("ann", now(g).getTurnStateIndex() + 1).getMostRecentTurnState().getUserStates().get("bob").getCards()) {
            assertEquals(CardBattle.CARD_HIDDEN, card.getType());
        }
        // The game's own state keeps the real type 0, so only the views sent to other players are
        // masked.
        assertEquals(0, now(g).getUserStates().get("bob").getCards().get(0).getType());
    }

    @Test
    public void aPlayerWithoutTerritoriesIsOutAndTheLastOneStandingWins() throws Exception {
        MasterCore g = host(0, "ann", "bob", "cat");
        // bob gets only s4 and cat only s5; every other territory is ann's.
        for (String t : BOARD.getTerritoriesAlpha()) set(g, t, t.equals("s4") ? "bob" : t.equals("s5") ? "cat" : "ann", 1);
        send(g, "ann", startPlacement("s3", 10));
        send(g, "bob", startPlacement("s4", 10));
        send(g, "cat", startPlacement("s5", 10));
        reinforce(g, "ann", "n1");
        set(g, "n1", "ann", 30);
        // ann's one card plus the two she takes from cat when cat is wiped out give the 3 checked
        // below.
        setCards(g, "cat", 1, 2);
        setCards(g, "ann", 1);
        send(g, "ann", attack("n1", "s5", -1));
        java.util.List<TurnState> seen = g.receiveRequestGetGameState("ann", 0).getTurnStates();
        // The wipe-out is recorded on the attack state before the latest one, because the latest
        // is the move-in state cast below.
        TurnStateAttack attack = (TurnStateAttack) seen.get(seen.size() - 2);
        assertTrue(attack.getResult().getWipedOutPlayer());
        assertEquals("cat", attack.getResult().getWipedOutPlayerName());
        assertFalse(now(g).getUserStates().get("cat").getAlive());
        assertTrue(now(g).getUserStates().get("cat").getCards().isEmpty());
        assertEquals(3, now(g).getUserStates().get("ann").getCards().size());

        TurnStateAttackVictoryLeaveBehindDecision d = new TurnStateAttackVictoryLeaveBehindDecision();
        // Moving only the minimum keeps most units at n1.
        d.setNumUnitsToMove(((TurnStateAttackVictoryLeaveBehind) now(g)).getMinNumberOfArmiesToMove());
        send(g, "ann", d);
        endTurn(g, "ann");
        assertEquals(Collections.singletonList("bob"), now(g).getUsernames());
        reinforce(g, "bob", "s4");
        endTurn(g, "bob");
        // cat is skipped from now on.
        assertEquals(Collections.singletonList("ann"), now(g).getUsernames());
        reinforce(g, "ann", "s3");
        set(g, "s3", "ann", 40);
        // Taking bob's last territory leaves ann alone, so the game ends at once with no move-in
        // state.
        send(g, "ann", attack("s3", "s4", -1));
        TurnStateGameOver over = (TurnStateGameOver) now(g);
        assertEquals(Collections.singletonList("ann"), over.getVictors());
        assertEquals(0, over.getVictorsTeam());
        // The winner holds all 15 territories.
        assertEquals(15, over.getNumTerritoriesForPlayer("ann"));
        assertFalse(over.getUserStates().get("bob").getAlive());
        // Decisions sent after game over are rejected.
        assertThrows(LandruleException.class, () -> send(g, "ann", endAttacks()));
    }

    @Test
    public void aSavedGameRestoresMidTurnWithCardsAndPlaysOn() throws Exception {
        MasterCore g = annAndBob();
        // bob's hand is set before ann's turn; ann also earns one card from her capture.
        setCards(g, "bob", 2, 2);
        send(g, "ann", placement("s3", 9));
        send(g, "ann", attack("s3", "s4", -1));
        TurnStateAttackVictoryLeaveBehindDecision d = new TurnStateAttackVictoryLeaveBehindDecision();
        d.setNumUnitsToMove(((TurnStateAttackVictoryLeaveBehind) now(g)).getMinNumberOfArmiesToMove());
        send(g, "ann", d);
        send(g, "ann", endAttacks());
        send(g, "ann", noMove());
        // bob has placed and is in his attack phase, so the save below happens mid-turn.
        send(g, "bob", placement("s5", 3));

        MasterCore restored = roundTrip(g);
        TurnState state = now(restored);
        assertTrue(state instanceof TurnStateAttack);
        assertEquals(Collections.singletonList("bob"), state.getUsernames());
        // bob's cards keep their types through the save and are not masked in the game's own
        // state.
        assertEquals(Arrays.asList(2, 2), types(state.getUserStates().get("bob").getCards()));
        assertEquals(1, state.getUserStates().get("ann").getCards().size());
        for (String t : BOARD.getTerritoriesAlpha()) {
            assertEquals(owner(g, t), state.getOwner(BOARD, t));
            assertEquals(units(g, t), state.getNumUnitsAtTerritory(BOARD, t));
        }
        // The restored game keeps the same game id.
        assertEquals(g.getGameId(), restored.getGameId());
        // The restored game keeps running: bob's turn ends and passes to ann.
        endTurn(restored, "bob");
        assertEquals(Collections.singletonList("ann"), now(restored).getUsernames());
    }

    @Test
    public void aiPlayersOfEachDifficultyPlayToGameOver() throws Exception {
        for (int game = 0; game < 30; game++) {
            // game % 3 cycles difficulty through 0, 1 and 2, ten games each.
            int difficulty = game % 3;
            MasterCore g = host(difficulty, "AI-1", "AI-2", "AI-3");
            // This IdleOnDeath lets the AIs make their game-start placements before the board is
            // overwritten.
            send(g, "AI-1", new TurnState.IdleOnDeath());
            // After the AIs' game-start placement AI-3 holds all but s3 and e3, 20 units each, so no standoff
            // can form: AI-1 and AI-2 reinforce their one territory to 4 units, and 20 against 4 is a catch.
            for (String t : BOARD.getTerritoriesAlpha()) set(g, t, "AI-3", 20);
            set(g, "s3", "AI-1", 1);
            set(g, "e3", "AI-2", 1);
            TurnStateGameOver over = playOut(g, "AI-1");
            // AI-3 wins every game, so AI play reaches a game over at every difficulty.
            assertEquals(Collections.singletonList("AI-3"), over.getVictors());
            assertEquals(15, over.getNumTerritoriesForPlayer("AI-3"));
            assertEquals(1, over.getNumLivePlayers());
        }
    }

    @Test
    public void aNeutralAiTakesOverFromAPlayerWhoLeaves() throws Exception {
        MasterCore g = host(2, "ann", "AI-1");
        String annsFirst = null;
        for (String t : BOARD.getTerritoriesAlpha()) if (annsFirst == null && owner(g, t).equals("ann")) annsFirst = t;
        send(g, "ann", startPlacement(annsFirst, 10));
        assertEquals(Collections.singletonList("ann"), now(g).getUsernames());

        // ann leaves and is replaced by a neutral player named Neutral-1.
        g.userLeave(Collections.singletonList("ann"), Collections.singletonList("Neutral-1"), null, null);
        assertFalse(now(g).getUserStates().containsKey("ann"));
        assertEquals("ann", now(g).getUserStates().get("Neutral-1").getUsernameHumanIfBorged());
        // The replacement is saved as the second AI entry, after AI-1.
        assertEquals("AiSimpleNeutral", g.toJson().getJsonArray("ai").getJsonObject(1).getString("type"));
        // ann, who has left, is still the viewer whose IdleOnDeath lets the AIs play on.
        TurnStateGameOver over = playOut(g, "ann");
        assertEquals(Collections.singletonList("AI-1"), over.getVictors());
    }

    /**
     * Turns a hand into its list of type numbers so hands can be compared with Arrays.asList.
     */
    private static java.util.List<Integer> types(java.util.List<CardBattle> cards) {
        java.util.List<Integer> types = new java.util.ArrayList<>();
        for (CardBattle c : cards) types.add(c.getType());
        return types;
    }
}
