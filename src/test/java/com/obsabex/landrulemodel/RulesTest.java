/*
 * Tests the engine's rules through MasterCore and Rules: games are built with the Games helpers,
 * decisions are sent to them, and the tests check which decisions are accepted, which turn state
 * follows and what the unit counts become. The rejected helper pairs a thrown LandruleException
 * with the game still holding the very same newest turn-state object. Other tests call
 * Rules.attack and the card methods directly on TerritoryState values and card lists. One test
 * swaps Rules' static random source for one whose every roll is 0, and puts the original back in a
 * finally block.
 */
package com.obsabex.landrulemodel;

import static com.obsabex.landrulemodel.Games.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obsabex.landrulemodel.game.MasterCore;
import com.obsabex.landrulemodel.game.Rules;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.TerritoryState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import json.JsonArray;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules' branches and the decisions the engine turns down. */
public class RulesTest {

    /** The decision is turned down and the game stays where it was. */
    private static void rejected(MasterCore g, String user, TurnStateDecision d) {
        TurnState before = now(g);
        assertThrows(LandruleException.class, () -> send(g, user, d));
        // assertSame checks identity, so even an equal state built anew would fail: no new turn
        // state may be added.
        assertSame(before, now(g));
    }

    @Test
    public void decisionsOfTheWrongTypeOrFromAPlayerNotOnTurnAreRejected() throws Exception {
        MasterCore g = host(0, "ann", "bob");
        // A plain placement is refused while the game expects the opening placement.
        rejected(g, "ann", placement("n1", 10));
        g = annAndBob();
        // Attacking before the reinforcement is placed is refused, and so is a placement from the
        // player not on turn.
        rejected(g, "ann", attack("s3", "s4", 3));
        rejected(g, "bob", placement("s4", 9));
        // An idle decision changes nothing.
        TurnState before = now(g);
        // An idle decision from the player not on turn is accepted without throwing and adds no
        // state.
        send(g, "bob", new TurnState.IdleOnDeath());
        assertSame(before, now(g));
        send(g, "ann", placement("s3", 9));
        rejected(g, "bob", attack("s4", "s3", 3));
        // A move is refused during the attack phase, and once the attacks have ended, a second end
        // of attacks is refused too.
        rejected(g, "ann", noMove());
        send(g, "ann", endAttacks());
        rejected(g, "bob", noMove());
        rejected(g, "ann", endAttacks());
    }

    @Test
    public void placementsMustBeTheUnitsGivenOnTerritoriesOwned() throws Exception {
        MasterCore g = host(0, "ann", "bob");
        // Territories starting with "n" go to the second player and the rest to the first, one
        // unit each.
        for (String t : BOARD.getTerritoriesAlpha()) set(g, t, t.startsWith("n") ? "bob" : "ann", 1);
        // The opening placement must use exactly 10 units: 11, 9, and a 5 + 5 split that puts half
        // on the other player's n1 are all refused.
        rejected(g, "ann", startPlacement("s1", 11));
        rejected(g, "ann", startPlacement("s1", 9));
        rejected(g, "ann", startPlacement("s1", 5, "n1", 5));
        send(g, "ann", startPlacement("s1", 10));
        // A second opening placement by the same player is refused.
        rejected(g, "ann", startPlacement("s1", 10));
        send(g, "bob", startPlacement("n1", 10));
        int units = ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace();
        // One unit too many, or placing on the other player's territory, is refused.
        rejected(g, "ann", placement("s1", units + 1));
        rejected(g, "ann", placement("n2", units));
    }

    @Test
    public void attacksMustBeFromAnOwnedTerritoryWithTwoUnitsOnAnEnemy() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        rejected(g, "ann", attack("n1", "s5", 3));
        // s4 belongs to the second player (who attacks from it above), so the first player may not
        // attack from it; s2 is the first player's own, so it can't be attacked.
        rejected(g, "ann", attack("s4", "s3", 3));
        rejected(g, "ann", attack("s3", "s2", 3));
    }

    @Test
    public void movesMustBeBetweenOwnedTerritoriesAndLeaveAUnitBehind() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        send(g, "ann", endAttacks());
        rejected(g, "ann", move("s3", "s4", 5));
        rejected(g, "ann", move("s5", "s1", 5));
        // After placing 9, s3 holds 20 units: moving 20 would leave none, and 0 moves nothing,
        // while 19 is the most allowed and takes s2 from 1 to 20.
        rejected(g, "ann", move("s3", "s2", 20));
        rejected(g, "ann", move("s3", "s2", 0));
        send(g, "ann", move("s3", "s2", 19));
        assertEquals(20, units(g, "s2"));
    }

    @Test
    public void leaveBehindMinimumFollowsTheDiceUsed() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        // Both territories are reset before every try, since a lost roll changes the counts; the
        // loop ends once a capture moves the game out of the attack state.
        for (int tries = 0; now(g) instanceof TurnStateAttack; tries++) {
            if (tries == 100) fail("no capture in 100 attacks");
            set(g, "s3", "ann", 20);
            set(g, "s4", "bob", 1);
            send(g, "ann", attack("s3", "s4", 2));
        }
        TurnStateAttackVictoryLeaveBehind leave = (TurnStateAttackVictoryLeaveBehind) now(g);
        // Two dice were used, so at least 2 units must move in; at most 19, because one of the 20
        // must stay behind (against one defender, a capture costs the attacker nothing).
        assertEquals(2, leave.getMinNumberOfArmiesToMove());
        assertEquals(19, leave.getMaxNumberOfArmiesToMove());
    }

    @Test
    public void aRoundEndsAfterTheLastSeatAndOlderRoundsAreDropped() throws Exception {
        MasterCore g = annAndBob();
        for (int round = 1; round <= 3; round++) {
            assertEquals(round, now(g).getRoundCounter());
            reinforce(g, "ann", "s3");
            endTurn(g, "ann");
            reinforce(g, "bob", "s4");
            endTurn(g, "bob");
        }
        JsonArray saved = g.toJson().getJsonArray("turn-states");
        // After three full rounds the counter reads 4, and the saved history starts at round 3, so
        // only the previous and current rounds are kept.
        assertEquals(3, saved.getJsonObject(0).getLong("round-counter"));
        assertEquals(4, saved.getJsonObject(saved.length() - 1).getLong("round-counter"));
    }

    @Test
    public void cardSetsAreTradedWhileASetRemainsAndMayBeKeptUnderFive() throws Exception {
        MasterCore g = annAndBob();
        send(g, "ann", placement("s3", 9));
        send(g, "ann", endAttacks());
        // Card kinds 0 and 1 are worth 3 and 5 a set, as the value test below shows; this hand
        // holds two sets of three.
        setCards(g, "bob", 0, 0, 0, 1, 1, 1);
        send(g, "ann", noMove());
        send(g, "bob", cards(true));
        // Three diamonds (5) traded; three circles left make another set, and may now be kept.
        TurnStateTurnInCardsOption again = (TurnStateTurnInCardsOption) now(g);
        assertEquals(5, again.getCarryOverBonus());
        assertTrue(again.getHasOptionToPass());
        send(g, "bob", cards(true));
        // 5 carried over from the diamond set, 3 for the circle set, and the same 3 units the turn
        // below gets when it keeps its cards.
        assertEquals(5 + 3 + 3, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        assertTrue(now(g).getUserStates().get("bob").getCards().isEmpty());

        reinforce(g, "bob", "s4");
        endTurn(g, "bob");
        reinforce(g, "ann", "s3");
        send(g, "ann", endAttacks());
        // One card of each kind is a set worth 10, but with only three cards in hand it may still
        // be kept.
        setCards(g, "bob", 2, 1, 0);
        send(g, "ann", noMove());
        assertTrue(((TurnStateTurnInCardsOption) now(g)).getHasOptionToPass());
        // Declining keeps all three cards and leaves only the 3 units.
        send(g, "bob", cards(false));
        assertEquals(3, ((TurnStatePlaceUnits) now(g)).getNumUnitsToPlace());
        assertEquals(3, now(g).getUserStates().get("bob").getCards().size());
    }

    @Test
    public void cardSetValuesPreferAMixThenStarsDiamondsCircles() {
        // The first hand mixes all three kinds (10); the next three hold three stars, three
        // diamonds or three circles; the last holds no set.
        int[][] hands = {{0, 1, 2, 2, 2}, {2, 2, 0, 2}, {1, 1, 1, 0}, {0, 0, 0, 1}, {0, 0, 1, 1}};
        int[] values = {10, 7, 5, 3, 0};
        for (int i = 0; i < hands.length; i++) {
            List<CardBattle> hand = new ArrayList<>();
            for (int type : hands[i]) hand.add(new CardBattle(type));
            assertEquals(values[i] > 0, Rules.getCanTradeInAnySetsOfCards(hand));
            List<CardBattle> set = Rules.getBestCardsForTurnIn(hand);
            if (values[i] == 0) {
                assertNull(set);
            } else {
                assertEquals(values[i], Rules.getBonusForCardSet(set));
                // The chosen set is taken out of the hand, so the hand shrinks by 3.
                assertEquals(hands[i].length - 3, hand.size());
            }
        }
    }

    @Test
    public void eachRollCostsAsManyUnitsAsTheFewerDiceAndDefendersRollAtMostTwo() {
        for (int dice = 1; dice <= 3; dice++) {
            for (int defenders = 1; defenders <= 3; defenders++) {
                for (int i = 0; i < 30; i++) {
                    TerritoryState from = new TerritoryState("s3", "ann", 10);
                    TerritoryState to = new TerritoryState("s4", "bob", defenders);
                    // A fixed dice count rolls exactly once, so the call returns 1.
                    assertEquals(1, Rules.attack(BOARD.getTerritory("s3"), BOARD.getTerritory("s4"), from, to, attack("s3", "s4", dice)));
                    // Units lost by both sides together equal the fewer dice: with 3 attacking
                    // dice against 3 defenders, the defender rolls 2, so 2 units are lost in all.
                    assertEquals(Math.min(dice, Math.min(2, defenders)), 10 - from.getUnitCount() + defenders - to.getUnitCount());
                }
            }
        }
    }

    @Test
    public void attackAllRollsUntilOneSideIsSpentUnlessAHeavyMajorityIsCaught() {
        // {attackers, defenders, caught}: 5 against 1 and 23 against 12 always win; 4 against 1 can fail.
        int[][] cases = {{5, 1, 1}, {23, 12, 1}, {4, 1, 0}};
        for (int[] c : cases) {
            boolean failed = false;
            // A case that is expected to fail stops as soon as it has failed once; cases that are
            // always caught run all 2000 tries.
            for (int i = 0; i < 2000 && !(failed && c[2] == 0); i++) {
                TerritoryState from = new TerritoryState("s3", "ann", c[0]);
                TerritoryState to = new TerritoryState("s4", "bob", c[1]);
                // Dice count -1 is "all": it keeps rolling, and the checks below require that it
                // stops only when the attacker is down to 1 or the defender is gone.
                int rolls = Rules.attack(BOARD.getTerritory("s3"), BOARD.getTerritory("s4"), from, to, attack("s3", "s4", -1));
                assertTrue(rolls >= 1);
                assertTrue(from.getUnitCount() == 1 || to.getUnitCount() == 0);
                if (to.getUnitCount() == 0) {
                    // A capture leaves the attacker between 2 units and what it started with.
                    assertTrue(from.getUnitCount() >= 2 && from.getUnitCount() <= c[0]);
                } else {
                    failed = true;
                }
            }
            // Caught cases never fail, and the 4 against 1 case failed at least once.
            assertEquals(c[2] == 0, failed);
        }
    }

    @Test
    public void theCatchNeedsSeventeenTenthsOfTwentyToTwentyNineDefendersAndSixteenTenthsOfThirtyToThirtyNine() {
        // Every die shows 1, so the defender wins each roll and only the catch rule takes the territory.
        Random dice = ReflectionHelpers.getStaticField(Rules.class, "mRandom");
        ReflectionHelpers.setStaticField(Rules.class, "mRandom", new Random() {
            @Override public int nextInt(int bound) { return 0; }
        });
        try {
            // {attackers, defenders, caught}: 33 is not above 20 * 1.7, 50 is above 30 * 1.6.
            int[][] cases = {{33, 20, 0}, {50, 30, 1}};
            for (int[] c : cases) {
                TerritoryState from = new TerritoryState("s3", "ann", c[0]);
                TerritoryState to = new TerritoryState("s4", "bob", c[1]);
                Rules.attack(BOARD.getTerritory("s3"), BOARD.getTerritory("s4"), from, to, attack("s3", "s4", -1));
                // A caught attack empties the defender; otherwise the defender keeps every unit.
                assertEquals(c[2] == 1 ? 0 : c[1], to.getUnitCount());
            }
        } finally {
            ReflectionHelpers.setStaticField(Rules.class, "mRandom", dice);
        }
    }

    @Test
    public void hostingAndLeavingRejectBadArguments() throws Exception {
        assertThrows(IllegalStateException.class, () -> host(3, "ann", "AI-1"));
        MasterCore g = host(0, "ann", "bob", "AI-1");
        assertThrows(LandruleException.class, () -> g.userLeave(Collections.singletonList("ann"), Collections.<String>emptyList(), null, null));
        assertThrows(LandruleException.class, () -> g.userLeave(Collections.singletonList("ann"), Collections.singletonList("AI-1"), null, null));
        assertThrows(LandruleException.class, () -> g.userLeave(Collections.singletonList("zed"), Collections.singletonList("Neutral-1"), null, null));
        // The refused leaves left the first player in the game and still human.
        assertTrue(now(g).getUserStates().containsKey("ann"));
        assertFalse(now(g).getUserStates().get("ann").getAi());
    }
}
