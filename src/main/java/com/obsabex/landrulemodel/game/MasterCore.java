/*
 * Runs the rules engine for a turn-based territory game on one host. It keeps a GameStateMaster,
 * which holds the ordered list of turn states, the round and turn counters, the card deck, the AI
 * players and the statistics, together with the board. A human or AI decision enters through
 * processTurnState, which checks that it fits the most recent turn state and sends it to the
 * handler for that phase. Each handler validates the decision, applies it, and builds the next
 * turn state, which the caller appends to the list. The phases run in this order: game-start
 * placement, then per turn an optional card turn-in, unit placement, repeated attacks with a
 * leave-behind step after each capture, and a final move that hands the turn to the next player.
 * After every human decision the AI players are run until a human must act. hostGame or restore
 * must run before any other public method.
 */
package com.obsabex.landrulemodel.game;

import com.obsabex.landrulemodel.LandruleException;
import com.obsabex.landrulemodel.ai.Ai;
import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.GameStats;
import com.obsabex.landrulemodel.types.SellaVex;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.TerritoryState;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttack;
import com.obsabex.landrulemodel.types.turnstate.TurnStateAttackVictoryLeaveBehind;
import com.obsabex.landrulemodel.types.turnstate.TurnStateGameOver;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnits;
import com.obsabex.landrulemodel.types.turnstate.TurnStatePlaceUnitsGameStart;
import com.obsabex.landrulemodel.types.turnstate.TurnStateTurnInCardsOption;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackVictoryLeaveBehindDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateMoveDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStatePlaceUnitsGameStartDecision;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateTurnInCardsOptionDecision;
import com.obsabex.landrulemodel.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.JsonException;
import json.JsonObject;

/**
 * Both fields stay null until hostGame or restore runs, and become null again after disconnect;
 * every other public method dereferences mGameStateMaster and will throw a NullPointerException if
 * it is null.
 */
public class MasterCore {
    /**
     * Used only as the header line in toString.
     */
    private static final String TAG = "MasterCore";

    /**
     * Holds the whole mutable game: every handler reads the most recent turn state from it, draws
     * new turn-state indices from it, and updates its round counters and card deck.
     */
    private GameStateMaster mGameStateMaster;
    /**
     * The board layout that turns territory names into Territory objects and territory states;
     * every handler passes it into the turn-state helpers.
     */
    private SellaVex mBoard;

    public MasterCore() {}

    /**
     * Serializes only the game state and not the board, which is why restore takes the board back
     * as a separate argument.
     */
    public JsonObject toJson() throws JsonException {
        return mGameStateMaster.toJson();
    }

    private void printLabeled(String label, String value) {
        System.out.println(label + ": " + value);
    }

    /**
     * Has three outcomes. A skip ends the attack phase and returns a TurnStateMove. A capture
     * returns a TurnStateAttackVictoryLeaveBehind, or a TurnStateGameOver when the winner now
     * holds every territory. A battle without a capture returns a fresh TurnStateAttack so the
     * same player can attack again. The incoming state is also changed: it receives the decision
     * and its result flags.
     */
    private TurnState handleTurnStateAttack(String username, TurnStateAttack turnStateAttack, TurnStateAttackDecision decision, MasterCoreCycleStats cycleStats, GameStats gameStats) throws LandruleException, JsonException {
        // The check accepts any listed user, but the message names only the first one, since
        // attack states carry a single player.
        if (!turnStateAttack.getUsernames().contains(username)) {
            throw new LandruleException("Turnstate is for[" + turnStateAttack.getUsernames().get(0) + "] but received decision from[" + username + "].");
        }

        if (!decision.getSkip()) {
            // Get the two territories involved.
            TerritoryState territoryFrom = turnStateAttack.getTerritoryStates().createTerritoryState(mBoard, decision.getTerritoryFrom());
            TerritoryState territoryTo = turnStateAttack.getTerritoryStates().createTerritoryState(mBoard, decision.getTerritoryTo());

            // The from territory must belong to the attacking player.
            if (!territoryFrom.getUsername().equals(username)) {
                throw new LandruleException("User [" + username + "] does not own territory [" + territoryFrom.getTerritoryName() + "].\n" + turnStateAttack.toJson().toString() + "\n\n\n" + decision.toJson().toString() + "\n\n\n" + username);
            }

            // The to territory can't belong to the attacking player.
            if (territoryTo.getUsername().equals(username)) {
                throw new LandruleException("User [" + username + "] is trying to attack their own territory [" + territoryTo.getTerritoryName() + "].");
            }

            // An attack needs at least two units because one must stay at home; a territory
            // holding exactly 1 unit is rejected here.
            if (territoryFrom.getUnitCount() <= 1) {
                throw new LandruleException("Territory [" + territoryFrom.getTerritoryName() + "] only has 1 unit, user[" + turnStateAttack.getUsernames().get(0) + "] cannot attack from here.");
            }

            // Do the attack.
            Territory tFrom = mBoard.getTerritory(decision.getTerritoryFrom());
            Territory tTo = mBoard.getTerritory(decision.getTerritoryTo());
            // The counts are saved before Rules.attack changes them, so losses can be computed as
            // before minus after; e.g. 10 vs 4 that ends at 8 vs 0 gives 2 units lost by the
            // attacker and 4 by the defender.
            int unitsLeftFrom = territoryFrom.getUnitCount();
            int unitsLeftTo = territoryTo.getUnitCount();
            // The return value is used only for the attack count statistic.
            int numAttacks = Rules.attack(tFrom, tTo, territoryFrom, territoryTo, decision);
            // Stores the decision on the state being consumed, so that state records what was
            // done.
            turnStateAttack.setDecision(decision);
            int unitsLostFrom = unitsLeftFrom - territoryFrom.getUnitCount();
            int unitsLostTo = unitsLeftTo - territoryTo.getUnitCount();

            // Update stats.
            gameStats.getPerUserStat(username).incrementNumAttackActions(1);
            gameStats.getPerUserStat(username).incrementNumAttacks(numAttacks);
            gameStats.getPerUserStat(username).incrementTotalUnitsKilled(unitsLostTo);
            gameStats.getPerUserStat(username).incrementTotalUnitsKilledWhileAttacking(unitsLostTo);
            gameStats.getPerUserStat(username).incrementTotalUnitsLost(unitsLostFrom);
            gameStats.getPerUserStat(territoryTo.getUsername()).incrementTotalUnitsKilled(unitsLostFrom);
            gameStats.getPerUserStat(territoryTo.getUsername()).incrementTotalUnitsLost(unitsLostTo);
            gameStats.getPerUserStat(territoryTo.getUsername()).incrementTotalUnitsLostWhileDefending(unitsLostTo);

            // Check if player captured a territory this round.
            if (territoryTo.getUnitCount() == 0) {
                // The defender's name is saved here because setUsername below overwrites it, and
                // the wipe-out check and card transfer still need it.
                String lostTerritoryUser = territoryTo.getUsername();

                // Update stats.
                gameStats.getPerUserStat(username).incrementNumTerritoriesCaptured(1);
                // Counted only when the decision's attack-unit value is -1 and the attacker began
                // with fewer units than the defender, e.g. 3 attackers taking a territory held by
                // 5.
                if (decision.getNumUnitsToAttackWith() == -1 && unitsLeftFrom < unitsLeftTo) {
                    gameStats.getPerUserStat(username).incrementNumWinsWithFewerDefenders(1);
                }

                // Defender's territory becomes attacking player's.
                territoryTo.setUsername(territoryFrom.getUsername());

                // Advance turn flow.
                turnStateAttack.getResult().setComplete(true);
                turnStateAttack.getResult().setCapturedTerritory(true);
                // The same player stays in control and must next choose how many units to move
                // into the captured territory.
                TurnStateAttackVictoryLeaveBehind turnStateAttackVictoryLeaveBehind = new TurnStateAttackVictoryLeaveBehind();
                turnStateAttackVictoryLeaveBehind.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
                turnStateAttackVictoryLeaveBehind.setRoundCounter(mGameStateMaster.getRoundCounter());
                turnStateAttackVictoryLeaveBehind.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
                turnStateAttackVictoryLeaveBehind.setUsernames(turnStateAttack.getUsernames().get(0));
                turnStateAttackVictoryLeaveBehind.setUserStates(turnStateAttack.getUserStates());

                // A territory changed hands. Copy the updated pertinent TerritoryStates to the new TurnState.
                turnStateAttackVictoryLeaveBehind.setTerritoryStates(turnStateAttack.getTerritoryStates());
                turnStateAttackVictoryLeaveBehind.setTerritoryOwnerAndUnitCount(mBoard, territoryFrom.getTerritoryName(), territoryFrom.getUsername(), territoryFrom.getUnitCount());
                turnStateAttackVictoryLeaveBehind.setTerritoryOwnerAndUnitCount(mBoard, territoryTo.getTerritoryName(), territoryTo.getUsername(), territoryTo.getUnitCount());

                turnStateAttackVictoryLeaveBehind.setTerritoryFrom(territoryFrom.getTerritoryName());
                turnStateAttackVictoryLeaveBehind.setTerritoryTo(territoryTo.getTerritoryName());
                // The bounds come from the attacker's post-battle count and the decision's
                // attack-unit value; handleTurnStateAttackVictoryLeaveBehind enforces them later.
                turnStateAttackVictoryLeaveBehind.setMinNumberOfArmiesToMove(Rules.getMinNumberOfUnitsForMoveAfterAttackVictory(territoryFrom.getUnitCount(), decision.getNumUnitsToAttackWith()));
                turnStateAttackVictoryLeaveBehind.setMaxNumberOfArmiesToMove(Rules.getMaxNumberOfUnitsForMoveAfterAttackVictory(territoryFrom.getUnitCount()));

                // Mark player captured a territory this round.
                turnStateAttackVictoryLeaveBehind.getUserStates().get(username).setTerritoryCapturedThisRound(true);

                // Determine if a player is wiped out by checking if the defending user still has territories left to defend with.
                if (turnStateAttackVictoryLeaveBehind.getNumTerritoriesForPlayer(lostTerritoryUser) == 0) {
                    // The defending player is wiped out.
                    if (cycleStats != null) {
                        // cycleStats is optional, and when it is null no kill or winner is
                        // recorded.
                        cycleStats.addKilledUser(lostTerritoryUser, territoryFrom.getUsername(), 0L);
                    }
                    turnStateAttack.getResult().setWipedOutPlayer(true);
                    turnStateAttack.getResult().setWipedOutPlayerName(lostTerritoryUser);

                    turnStateAttackVictoryLeaveBehind.getUserStates().get(lostTerritoryUser).setAlive(false);

                    // Get the cards.
                    for (CardBattle card : turnStateAttack.getUserStates().get(lostTerritoryUser).getCards()) {
                        turnStateAttackVictoryLeaveBehind.getUserStates().get(username).addCard(new CardBattle(card));
                    }
                    turnStateAttackVictoryLeaveBehind.getUserStates().get(lostTerritoryUser).getCards().clear();

                    // If the victorious player now occupies every territory, the game is over.
                    if (turnStateAttackVictoryLeaveBehind.getNumTerritoriesForPlayer(username) == mBoard.getTerritoryCount()) {
                        if (cycleStats != null) {
                            cycleStats.addWinner(username);
                        }
                        // All members of the winner's team are listed as victors, not only the
                        // player who made the last capture.
                        int teamVictorious = turnStateAttackVictoryLeaveBehind.getUserStates().get(username).getTeam();
                        TurnStateGameOver turnStateGameOver = new TurnStateGameOver();

                        // The game-over state reuses the index already drawn for the leave-behind
                        // state, which is discarded and takes its slot instead.
                        turnStateGameOver.setTurnStateIndex(turnStateAttackVictoryLeaveBehind.getTurnStateIndex());
                        turnStateGameOver.setRoundCounter(mGameStateMaster.getRoundCounter());
                        turnStateGameOver.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
                        turnStateGameOver.setUsernames(turnStateAttackVictoryLeaveBehind.getUsernames().get(0));
                        turnStateGameOver.setUserStates(turnStateAttackVictoryLeaveBehind.getUserStates());
                        turnStateGameOver.setTerritoryStates(turnStateAttackVictoryLeaveBehind.getTerritoryStates());

                        turnStateGameOver.setVictors(turnStateAttackVictoryLeaveBehind.getUsersOnTeam(teamVictorious));
                        turnStateGameOver.setVictorsTeam(teamVictorious);

                        return turnStateGameOver;
                    }
                }

                return turnStateAttackVictoryLeaveBehind;
            }

            // Advance turn flow for user to continue making attacks.
            turnStateAttack.getResult().setComplete(true);
            turnStateAttack.getResult().setCapturedTerritory(false);
            TurnStateAttack turnStateAttackNew = new TurnStateAttack();
            turnStateAttackNew.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStateAttackNew.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStateAttackNew.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            turnStateAttackNew.setUsernames(turnStateAttack.getUsernames().get(0));
            turnStateAttackNew.setUserStates(turnStateAttack.getUserStates());
            turnStateAttackNew.setTerritoryStates(turnStateAttack.getTerritoryStates());

            // Repopulate the new TurnStateAttack's territory states.
            turnStateAttackNew.setTerritoryOwnerAndUnitCount(mBoard, territoryFrom.getTerritoryName(), territoryFrom.getUsername(), territoryFrom.getUnitCount());
            turnStateAttackNew.setTerritoryOwnerAndUnitCount(mBoard, territoryTo.getTerritoryName(), territoryTo.getUsername(), territoryTo.getUnitCount());

            // Very specific remembrance of what the previous decision was: territory (from and to) names are remembered ONLY if the user can attack another time.
            if (territoryFrom.getUnitCount() > 1) {
                turnStateAttackNew.getDecision().setTerritoryFrom(territoryFrom.getTerritoryName());
                turnStateAttackNew.getDecision().setTerritoryTo(territoryTo.getTerritoryName());
            }

            // A failed attack with more units, e.g. 6 against 2 with the defender holding on. The
            // defender is credited with the opposite record, and both best/worst entries receive
            // the before and after counts of both territories.
            if (decision.getNumUnitsToAttackWith() == -1 && unitsLeftFrom > unitsLeftTo) {
                // Lost an attack with more attackers.
                gameStats.getPerUserStat(username).incrementNumFailsWithMoreAttackers(1);
                gameStats.getPerUserStat(territoryTo.getUsername()).incrementNumWinsWithFewerDefenders(1);
                gameStats.getPerUserStat(username).getWorstLossWithMoreAttackers().updateIfWorstAttack(unitsLeftFrom, unitsLeftTo, territoryFrom.getUnitCount(), territoryTo.getUnitCount());
                gameStats.getPerUserStat(territoryTo.getUsername()).getBestWinWithFewerDefenders().updateIfWorstAttack(unitsLeftFrom, unitsLeftTo, territoryFrom.getUnitCount(), territoryTo.getUnitCount());
            }

            return turnStateAttackNew;
        }

        // A skip leaves territories untouched and moves the same player on to the move phase.
        turnStateAttack.setDecision(decision);
        TurnStateMove turnStateMove = new TurnStateMove();
        turnStateMove.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
        turnStateMove.setRoundCounter(mGameStateMaster.getRoundCounter());
        turnStateMove.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
        turnStateMove.setUsernames(turnStateAttack.getUsernames().get(0));
        turnStateMove.setUserStates(turnStateAttack.getUserStates());
        turnStateMove.setTerritoryStates(turnStateAttack.getTerritoryStates());

        return turnStateMove;
    }

    /**
     * Applies the player's choice of how many units follow a capture into the conquered territory,
     * then returns the player to the attack phase.
     */
    private TurnState handleTurnStateAttackVictoryLeaveBehind(String username, TurnStateAttackVictoryLeaveBehind turnStateAttackVictoryLeaveBehind, TurnStateAttackVictoryLeaveBehindDecision decision, MasterCoreCycleStats cycleStats) throws LandruleException {
        // Make sure same user is making decision.
        if (!turnStateAttackVictoryLeaveBehind.getUsernames().contains(username)) {
            throw new LandruleException("Turnstate is for[" + turnStateAttackVictoryLeaveBehind.getUsernames().get(0) + "] but received decision from[" + username + "].");
        }

        // Both bounds are inclusive: with a minimum of 3 and a maximum of 7, any value from 3 to 7
        // passes, while 2 or 8 throws.
        if (decision.getNumUnitsToMove() < turnStateAttackVictoryLeaveBehind.getMinNumberOfArmiesToMove() || decision.getNumUnitsToMove() > turnStateAttackVictoryLeaveBehind.getMaxNumberOfArmiesToMove()) {
            throw new LandruleException("User[" + username + "] tried to move[" + decision.getNumUnitsToMove() + "] units after attack victory, which is not a valid number of units.");
        }

        // Leaving units behind.
        turnStateAttackVictoryLeaveBehind.setDecision(decision);
        TurnStateAttack turnStateAttack = new TurnStateAttack();
        turnStateAttack.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
        turnStateAttack.setRoundCounter(mGameStateMaster.getRoundCounter());
        turnStateAttack.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
        turnStateAttack.setUsernames(turnStateAttackVictoryLeaveBehind.getUsernames().get(0));
        turnStateAttack.setUserStates(turnStateAttackVictoryLeaveBehind.getUserStates());
        turnStateAttack.setTerritoryStates(turnStateAttackVictoryLeaveBehind.getTerritoryStates());

        // The move is applied to the new attack state, not to the leave-behind state, so the
        // result fields below are read from the new state.
        turnStateAttack.moveUnits(mBoard, turnStateAttackVictoryLeaveBehind.getTerritoryFrom(), turnStateAttackVictoryLeaveBehind.getTerritoryTo(), decision.getNumUnitsToMove());

        // Remember numbers of units at territories for the client to know result of attack move.
        turnStateAttackVictoryLeaveBehind.getResult().setNumUnitsTerritoryFrom(turnStateAttack.getNumUnitsAtTerritory(mBoard, turnStateAttackVictoryLeaveBehind.getTerritoryFrom()));
        turnStateAttackVictoryLeaveBehind.getResult().setNumUnitsTerritoryTo(turnStateAttack.getNumUnitsAtTerritory(mBoard, turnStateAttackVictoryLeaveBehind.getTerritoryTo()));
        turnStateAttackVictoryLeaveBehind.getResult().setOwnerTerritoryFrom(turnStateAttack.getOwner(mBoard, turnStateAttackVictoryLeaveBehind.getTerritoryFrom()));
        turnStateAttackVictoryLeaveBehind.getResult().setOwnerTerritoryTo(turnStateAttack.getOwner(mBoard, turnStateAttackVictoryLeaveBehind.getTerritoryTo()));
        return turnStateAttack;
    }

    /**
     * Ends a player's turn. It applies the optional move, draws a card if the player captured
     * something, advances the round and turn counters, prunes old turn states, and returns the
     * next live player's first state: a card turn-in option or a unit placement.
     */
    private TurnState handleTurnStateMove(String username, TurnStateMove turnStateMove, TurnStateMoveDecision decision, MasterCoreCycleStats cycleStats, GameStats gameStats) throws LandruleException {
        // Validate identity of user performing this action.
        if (!turnStateMove.getUsernames().contains(username)) {
            throw new LandruleException("Turnstate is for[" + turnStateMove.getUsernames().get(0) + "] but received decision from[" + username + "].");
        }

        // A skip bypasses validation, but the decision is still recorded, the card draw still
        // happens and the turn still passes.
        if (!decision.getSkip()) {
            // Validate that the user owns both territories involved in the move.
            String ownerTerritoryFrom = turnStateMove.getOwner(mBoard, decision.getTerritoryFrom());
            String ownerTerritoryTo = turnStateMove.getOwner(mBoard, decision.getTerritoryTo());
            if (!username.equals(ownerTerritoryFrom) || !username.equals(ownerTerritoryTo)) {
                throw new LandruleException("User[" + username + "] tried to move units from[" + decision.getTerritoryFrom() + "] to[" + decision.getTerritoryTo() + "] but does not own both territories.");
            }

            // Validate that the number of units moved is positive and leaves at least one unit behind.
            if (decision.getNumUnitsToMove() < 1 || decision.getNumUnitsToMove() >= turnStateMove.getNumUnitsAtTerritory(mBoard, decision.getTerritoryFrom())) {
                throw new LandruleException("User[" + username + "] tried to move[" + decision.getNumUnitsToMove() + "] units from[" + decision.getTerritoryFrom() + "], which is not a valid number of units.");
            }
        }
        turnStateMove.setDecision(decision);

        // Takes the card at the front of the deck and clears the flag, so the next turn draws only
        // after a new capture.
        if (turnStateMove.getUserStates().get(username).getTerritoryCapturedThisRound()) {
            // User captured a territory this round thus gets a card draw.
            CardBattle battleCard = mGameStateMaster.getBattleCardsDeck().remove(0);
            turnStateMove.getUserStates().get(username).addCard(battleCard);
            turnStateMove.getUserStates().get(username).setTerritoryCapturedThisRound(false);
        }

        // A round ends when the player finishing this turn is the last one in the round.
        if (turnStateMove.getIsEndPlayerInRound(turnStateMove.getUsernames().get(0))) {
            // A round is going to end.
            mGameStateMaster.setRoundCounter(mGameStateMaster.getRoundCounter() + 1L);

            // Remove all TurnStates for older rounds as they are now obsolete.
            for (int i = mGameStateMaster.getTurnStates().size() - 1; i > -1; i--) {
                if (mGameStateMaster.getTurnStates().get(i).getRoundCounter() < mGameStateMaster.getRoundCounter() - 1) {
                    mGameStateMaster.getTurnStates().remove(i);
                }
            }
        }
        // Next player's turn.
        mGameStateMaster.setRoundCounterUser(mGameStateMaster.getRoundCounterUser() + 1L);

        // The next player is found among live players, starting after the one whose turn just
        // ended.
        String userNextRound = turnStateMove.getLivePlayerAfter(turnStateMove.getUsernames().get(0));
        TurnState turnStateNextRound;
        // The turn-in option is offered only when the next player holds a tradable set. Passing is
        // allowed only below 5 cards, so a player with 5 cards must trade.
        if (Rules.getCanTradeInAnySetsOfCards(turnStateMove.getUserStates().get(userNextRound).getCards())) {
            turnStateNextRound = new TurnStateTurnInCardsOption();
            turnStateNextRound.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStateNextRound.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStateNextRound.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            turnStateNextRound.setUsernames(userNextRound);
            turnStateNextRound.setUserStates(turnStateMove.getUserStates());
            turnStateNextRound.setTerritoryStates(turnStateMove.getTerritoryStates());
            ((TurnStateTurnInCardsOption)turnStateNextRound).setHasOptionToPass(turnStateMove.getUserStates().get(userNextRound).getCards().size() < 5);
        } else {
            // With no tradable set, the next player goes straight to placement, and the
            // reinforcements come from their territory count and the continents they own.
            turnStateNextRound = new TurnStatePlaceUnits();
            turnStateNextRound.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStateNextRound.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStateNextRound.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            turnStateNextRound.setUsernames(userNextRound);
            turnStateNextRound.setUserStates(turnStateMove.getUserStates());
            turnStateNextRound.setTerritoryStates(turnStateMove.getTerritoryStates());
            ((TurnStatePlaceUnits) turnStateNextRound).setNumUnitsToPlace(Rules.getNumReinforcementsForTurnStart(turnStateNextRound.getUsernames().get(0), turnStateNextRound.getNumTerritoriesForPlayer(turnStateNextRound.getUsernames().get(0)), turnStateNextRound.getContinentsOwnedBy(mBoard, turnStateNextRound.getUsernames().get(0))));
        }

        // The move goes onto the new state, after the reinforcements were computed. A move between
        // two of the player's own territories changes no owner, so that count is unaffected.
        if (!decision.getSkip()) {
            turnStateNextRound.moveUnits(mBoard, decision.getTerritoryFrom(), decision.getTerritoryTo(), decision.getNumUnitsToMove());
            gameStats.getPerUserStat(username).incrementNumUnitMoveActions(1);
        }

        return turnStateNextRound;
    }

    /**
     * Applies the per-turn reinforcement placement. All checks run before anything is placed, so a
     * rejected decision leaves every territory unchanged.
     */
    private TurnState handleTurnStatePlaceUnits(String username, TurnStatePlaceUnits turnStatePlaceUnits, TurnStatePlaceUnitsDecision decision, MasterCoreCycleStats cycleStats, GameStats gameStats) throws LandruleException {
        // Validate identity of user performing this action.
        if (!turnStatePlaceUnits.getUsernames().contains(username)) {
            throw new LandruleException("Turnstate is for[" + turnStatePlaceUnits.getUsernames().get(0) + "] but received decision from[" + username + "].");
        }

        // Validate that the number of units placed matches what the game expects.
        if (turnStatePlaceUnits.getNumUnitsToPlace() != decision.getNumUnitsPlaced()) {
            throw new LandruleException("Turnstate is for placing[" + turnStatePlaceUnits.getNumUnitsToPlace() + "] units, while user[" + turnStatePlaceUnits.getUsernames().get(0) + "] is trying to place[" + decision.getNumUnitsPlaced() + "] units.");
        }

        // Validate that the sum of placed units in data structure matches the expected number.
        int numUnitsPlacedTotal = 0;
        for (Map.Entry<String, Integer> dataEntry : decision.getPlacements().entrySet()) {
            if (dataEntry.getValue() < 0) {
                throw new LandruleException("User[" + username + "] tried to place[" + dataEntry.getValue() + "] units at[" + dataEntry.getKey() + "].");
            }
            numUnitsPlacedTotal += dataEntry.getValue();
        }
        if (turnStatePlaceUnits.getNumUnitsToPlace() != numUnitsPlacedTotal) {
            throw new LandruleException("This turnstate is for placing[" + turnStatePlaceUnits.getNumUnitsToPlace() + "] units, while user[" + turnStatePlaceUnits.getUsernames().get(0) + "] is trying to place[" + numUnitsPlacedTotal + "] units.");
        }

        // Validate that the user isn't placing units at a territory they don't own.
        for (Map.Entry<String, Integer> decisionEntry : decision.getPlacements().entrySet()) {
            String ownerTerritory = turnStatePlaceUnits.getOwner(mBoard, decisionEntry.getKey());
            if (!ownerTerritory.equals(username)) {
                throw new LandruleException("User[" + username + "] tried to place unit at[" + decisionEntry.getKey() + "], but user[" + ownerTerritory + "] owns it.");
            }
        }

        for (Map.Entry<String, Integer> decisionEntry : decision.getPlacements().entrySet()) {
            turnStatePlaceUnits.placeUnit(mBoard, decisionEntry.getKey(), decisionEntry.getValue());
            // The largest-army statistic sees each territory's count right after its own
            // placement.
            gameStats.getPerUserStat(username).setLargestArmyIfBigger(turnStatePlaceUnits.getNumUnitsAtTerritory(mBoard, decisionEntry.getKey()));
        }
        gameStats.getPerUserStat(username).incrementTotalUnitsCollected(turnStatePlaceUnits.getNumUnitsToPlace());

        ///////////////////
        // Advance turns //
        ///////////////////

        // After placing units, user goes into attack mode.
        TurnState turnStateAttack = new TurnStateAttack();
        turnStateAttack.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
        turnStateAttack.setRoundCounter(mGameStateMaster.getRoundCounter());
        turnStateAttack.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
        turnStateAttack.setUsernames(turnStatePlaceUnits.getUsernames().get(0));
        turnStateAttack.setUserStates(turnStatePlaceUnits.getUserStates());
        turnStateAttack.setTerritoryStates(turnStatePlaceUnits.getTerritoryStates());

        return turnStateAttack;
    }

    /**
     * Game-start placement lets every listed player place in the same turn state. It changes that
     * state in place and returns null, and returns a new state only once the last player has
     * finished.
     */
    private TurnState handleTurnStatePlaceUnitsGameStart(String username, TurnStatePlaceUnitsGameStart turnStatePlaceUnitsGameStart, TurnStatePlaceUnitsGameStartDecision decision, MasterCoreCycleStats cycleStats, GameStats gameStats) throws LandruleException {
        // Validate identity of user performing this action.
        if (!turnStatePlaceUnitsGameStart.getUsernames().contains(username)) {
            throw new LandruleException("Supplied turnstate decision username[" + username + "] does not appear to be part of this game: [" + turnStatePlaceUnitsGameStart.toStringUsernames() + "].");
        }

        // Validate that the number of units placed matches what the game expects.
        if (decision.getNumUnitsPlaced() != turnStatePlaceUnitsGameStart.getNumUnitsToPlace()) {
            // The same two total checks and the same negative-entry check as in
            // handleTurnStatePlaceUnits apply here.
            throw new LandruleException("Turnstate is for placing[" + turnStatePlaceUnitsGameStart.getNumUnitsToPlace() + "] units, while user[" + username + "] is trying to place[" + decision.getNumUnitsPlaced() + "] units.");
        }

        // Validate that the sum of placed units in data structure matches the expected number.
        int numUnitsPlacedTotal = 0;
        for (Map.Entry<String, Integer> dataEntry : decision.getPlacements().entrySet()) {
            if (dataEntry.getValue() < 0) {
                throw new LandruleException("User[" + username + "] tried to place[" + dataEntry.getValue() + "] units at[" + dataEntry.getKey() + "].");
            }
            numUnitsPlacedTotal += dataEntry.getValue();
        }
        if (turnStatePlaceUnitsGameStart.getNumUnitsToPlace() != numUnitsPlacedTotal) {
            throw new LandruleException("This turnstate is for placing[" + turnStatePlaceUnitsGameStart.getNumUnitsToPlace() + "] units, while user[" + turnStatePlaceUnitsGameStart.getUsernames().get(0) + "] is trying to place[" + numUnitsPlacedTotal + "] units.");
        }

        // Validate that the user isn't placing units at a territory they don't own.
        for (Map.Entry<String, Integer> decisionEntry : decision.getPlacements().entrySet()) {
            String ownerTerritory = turnStatePlaceUnitsGameStart.getOwner(mBoard, decisionEntry.getKey());
            if (!ownerTerritory.equals(username)) {
                throw new LandruleException("User[" + username + "] tried to place unit at[" + decisionEntry.getKey() + "], but user[" + ownerTerritory + "] owns it.");
            }
        }

        for (Map.Entry<String, Integer> decisionEntry : decision.getPlacements().entrySet()) {
            // This placeUnit also takes the username, unlike the per-turn version.
            turnStatePlaceUnitsGameStart.placeUnit(mBoard, username, decisionEntry.getKey(), decisionEntry.getValue());
            gameStats.getPerUserStat(username).setLargestArmyIfBigger(turnStatePlaceUnitsGameStart.getNumUnitsAtTerritory(mBoard, decisionEntry.getKey()));
        }
        gameStats.getPerUserStat(username).incrementTotalUnitsCollected(turnStatePlaceUnitsGameStart.getNumUnitsToPlace());

        ///////////////////
        // Advance turns //
        ///////////////////

        if (turnStatePlaceUnitsGameStart.getAreAllPlayersDonePlacingUnits()) {
            // Game start placement is over.
            // Mark the first round of the game.
            mGameStateMaster.setRoundCounter(mGameStateMaster.getRoundCounter() + 1L);

            TurnStatePlaceUnits turnStatePlaceUnits = new TurnStatePlaceUnits();
            turnStatePlaceUnits.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStatePlaceUnits.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStatePlaceUnits.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            // The first entry in the user-state list takes the first turn.
            turnStatePlaceUnits.setUsernames(turnStatePlaceUnitsGameStart.getUserStatesAsList().get(0).getUsername()); // First user gets the first turn.
            turnStatePlaceUnits.setUserStates(turnStatePlaceUnitsGameStart.getUserStates());
            turnStatePlaceUnits.setTerritoryStates(turnStatePlaceUnitsGameStart.getTerritoryStates());
            turnStatePlaceUnits.setNumUnitsToPlace(Rules.getNumReinforcementsForTurnStart(turnStatePlaceUnits.getUsernames().get(0), turnStatePlaceUnits.getNumTerritoriesForPlayer(turnStatePlaceUnits.getUsernames().get(0)), turnStatePlaceUnits.getContinentsOwnedBy(mBoard, turnStatePlaceUnits.getUsernames().get(0))));
            return turnStatePlaceUnits;
        } else {
            // Still in placing units phase.
            // Mark users with unit placements left to do.
            List<String> usernames = new ArrayList<>();
            // The users still listed are those whose stored game-start decision shows 0 units
            // placed; they are the only ones who may submit next.
            for (Map.Entry<String, TurnStatePlaceUnitsGameStartDecision> decisionEntry : turnStatePlaceUnitsGameStart.getDecisions().entrySet()) {
                if (decisionEntry.getValue().getNumUnitsPlaced() == 0) {
                    usernames.add(decisionEntry.getKey());
                }
            }
            turnStatePlaceUnitsGameStart.setUsernames(usernames);
        }

        // Null tells callers that the current state was updated in place; both callers append only
        // non-null states.
        return null;
    }

    /**
     * Handles a card turn-in. Each accepted set either loops back to another turn-in offer, with
     * the bonus carried over, or ends in a placement state that adds all the bonuses to the normal
     * reinforcements.
     */
    private TurnState handleTurnStateTurnInCardsOption(String username, TurnStateTurnInCardsOption option, TurnStateTurnInCardsOptionDecision decision, MasterCoreCycleStats cycleStats, GameStats gameStats) throws LandruleException {
        // Validate identity of user performing this action.
        if (!option.getUsernames().contains(username)) {
            throw new LandruleException("Turnstate decision is for [" + option.getUsernames().get(0) + "] while received decision is from [" + username + "].");
        }

        if (decision.getAgreed()) {
            // Copy the player's cards.
            List<CardBattle> initialCards = new ArrayList<>();
            for (CardBattle card : option.getUserStates().get(username).getCards()) {
                initialCards.add(card);
            }

            // Get best set of cards player can turn in.
            List<CardBattle> turnInCards = Rules.getBestCardsForTurnIn(initialCards);
            // Null means no valid set was found, even though this state was created because a
            // tradable set existed.
            if (turnInCards == null) {
                throw new LandruleException("Turnstate was for turning in cards, but couldn't find any valid card sets for turn-in!");
            }
            int numReinforcementsForTradeInSet = Rules.getBonusForCardSet(turnInCards);

            // Turn in cards to deck.
            for (CardBattle card : turnInCards) {
                // Returned cards go to the back of the deck as copies, while draws take from the
                // front, so they are drawn only after the cards already in the deck.
                mGameStateMaster.getBattleCardsDeck().add(new CardBattle(card));
            }

            // Update stats.
            gameStats.getPerUserStat(username).incrementNumCardsTurnedIn(turnInCards.size());

            // Advance turn state.

            // Can player turn in any other sets?
            if (Rules.getCanTradeInAnySetsOfCards(initialCards)) {
                // Yes. Loop back to this turn state for player to do another trade by marking the card states as the remaining cards.
                TurnStateTurnInCardsOption newOption = new TurnStateTurnInCardsOption();
                newOption.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
                newOption.setRoundCounter(mGameStateMaster.getRoundCounter());
                newOption.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
                newOption.setUsernames(username);
                newOption.setUserStates(option.getUserStates());
                newOption.setTerritoryStates(option.getTerritoryStates());
                // Bonuses build up across repeated trades: a first set worth 4 followed by a
                // second worth 6 carries 4 into the second offer, and the final placement then
                // adds 6 plus 4 to the base reinforcements.
                newOption.setCarryOverBonus(option.getCarryOverBonus() + numReinforcementsForTradeInSet);
                newOption.getUserStates().get(username).setCards(initialCards);

                // As in handleTurnStateMove, passing is allowed only when the player holds fewer
                // than 5 cards.
                newOption.setHasOptionToPass(initialCards.size() < 5);
                return newOption;
            }

            // No, player can't turn any other sets.
            // Advance to placing units phase.
            TurnStatePlaceUnits turnStatePlaceUnits = new TurnStatePlaceUnits();
            turnStatePlaceUnits.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStatePlaceUnits.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStatePlaceUnits.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            turnStatePlaceUnits.setUsernames(username);
            turnStatePlaceUnits.setUserStates(option.getUserStates());
            turnStatePlaceUnits.setTerritoryStates(option.getTerritoryStates());

            // Calculate number of reinforcements player gets to add to number of normal reinforcements based on territories and continents.
            turnStatePlaceUnits.setNumUnitsToPlace(numReinforcementsForTradeInSet + option.getCarryOverBonus() + Rules.getNumReinforcementsForTurnStart(turnStatePlaceUnits.getUsernames().get(0), turnStatePlaceUnits.getNumTerritoriesForPlayer(turnStatePlaceUnits.getUsernames().get(0)), turnStatePlaceUnits.getContinentsOwnedBy(mBoard, turnStatePlaceUnits.getUsernames().get(0))));
            turnStatePlaceUnits.getUserStates().get(username).setCards(initialCards);

            return turnStatePlaceUnits;
        } else {
            // Player is passing on turn in.
            // Advance to placing units phase.
            TurnStatePlaceUnits turnStatePlaceUnits = new TurnStatePlaceUnits();
            turnStatePlaceUnits.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
            turnStatePlaceUnits.setRoundCounter(mGameStateMaster.getRoundCounter());
            turnStatePlaceUnits.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
            turnStatePlaceUnits.setUsernames(username);
            turnStatePlaceUnits.setUserStates(option.getUserStates());
            turnStatePlaceUnits.setTerritoryStates(option.getTerritoryStates());

            // Calculate number of reinforcements player gets to add to number of normal reinforcements based on territories and continents.
            turnStatePlaceUnits.setNumUnitsToPlace(option.getCarryOverBonus() + Rules.getNumReinforcementsForTurnStart(turnStatePlaceUnits.getUsernames().get(0), turnStatePlaceUnits.getNumTerritoriesForPlayer(turnStatePlaceUnits.getUsernames().get(0)), turnStatePlaceUnits.getContinentsOwnedBy(mBoard, turnStatePlaceUnits.getUsernames().get(0))));

            return turnStatePlaceUnits;
        }
    }

    /**
     * Runs AI turns until a human must act. The round at entry is taken from the most recent
     * state. The loop stops at a human's turn or at game over; if no human players are left, it
     * also stops once the round changes. AI decisions pass through the same validation as human
     * ones, so a LandruleException from an AI reaches the caller.
     */
    private void processAiUntilNextHumanOrNextRoundStart(MasterCoreCycleStats cycleStats) throws LandruleException, JsonException {
        long roundCounterOriginal = mGameStateMaster.getMostRecentTurnState().getRoundCounter();
        TurnState turnStateMostRecent = null;
        while (true) {
            turnStateMostRecent = mGameStateMaster.getMostRecentTurnState();
            // Only the first listed user is checked, even in a game-start state that lists several
            // players.
            String usernameTurn = turnStateMostRecent.getUsernames().get(0); // Assumption: turn states only ever contain one username.
            Ai ai = null;
            if (mGameStateMaster.getAi().containsKey(usernameTurn)) {
                ai = mGameStateMaster.getAi().get(usernameTurn);
            }

            if (ai != null) { // Is user's turn and an AI?
                // Handle AI's turn state and advance it.
                TurnStateDecision aiTurnStateDecision = ai.handleTurnState(mBoard, turnStateMostRecent);
                receiveTurnStateDecisionAi(ai.getUsername(), aiTurnStateDecision, cycleStats);
                // Re-read because the AI's decision either appended a new state or, during
                // game-start placement, changed the current one in place.
                turnStateMostRecent = mGameStateMaster.getMostRecentTurnState();
            } else {
                // User's turn is a human.
                return;
            }

            if (turnStateMostRecent instanceof TurnStateGameOver) {
                // AI game just ended.
                return;
            }

            // Keep progressing AIs while the round is still happening.
            if (turnStateMostRecent.getRoundCounter() == roundCounterOriginal) {
                // Still in the starting round, so keep running AI turns.
                continue;
            }

            // Round is now over. Keep going until a human's turn comes up while there are human players left.
            if (mGameStateMaster.getAnyHumanPlayersLeft()) {
                continue;
            }

            // No human players left: stop once the round is over.
            return;
        }
    }

    /**
     * Dispatches by decision type. The casts of the most recent state depend on getDecisionMatches
     * having accepted the pairing; a mismatched pair would fail with a ClassCastException.
     */
    private TurnState processTurnState(String username, TurnStateDecision decision, MasterCoreCycleStats cycleStats) throws LandruleException, JsonException {
        TurnState turnStateMostRecent = mGameStateMaster.getMostRecentTurnState();
        // Stats are fetched once and passed to every handler except the leave-behind one, which
        // records none.
        GameStats gameStats = mGameStateMaster.getGameStats();

        // Validate decision.
        if (!turnStateMostRecent.getDecisionMatches(decision)) {
            throw new LandruleException("processTurnState(): Received http decision wasn't valid for current server turnstate.");
        }

        if (decision instanceof TurnStatePlaceUnitsGameStartDecision) {
            return handleTurnStatePlaceUnitsGameStart(username, (TurnStatePlaceUnitsGameStart) turnStateMostRecent, (TurnStatePlaceUnitsGameStartDecision) decision, cycleStats, gameStats);
        } else if (decision instanceof TurnStateTurnInCardsOptionDecision) {
            return handleTurnStateTurnInCardsOption(username, (TurnStateTurnInCardsOption) turnStateMostRecent, (TurnStateTurnInCardsOptionDecision) decision, cycleStats, gameStats);
        } else if (decision instanceof TurnStatePlaceUnitsDecision) {
            return handleTurnStatePlaceUnits(username, (TurnStatePlaceUnits) turnStateMostRecent, (TurnStatePlaceUnitsDecision) decision, cycleStats, gameStats);
        } else if (decision instanceof TurnStateAttackDecision) {
            return handleTurnStateAttack(username, (TurnStateAttack) turnStateMostRecent, (TurnStateAttackDecision) decision, cycleStats, gameStats);
        } else if (decision instanceof TurnStateAttackVictoryLeaveBehindDecision) {
            return handleTurnStateAttackVictoryLeaveBehind(username, (TurnStateAttackVictoryLeaveBehind) turnStateMostRecent, (TurnStateAttackVictoryLeaveBehindDecision) decision, cycleStats);
        } else if (decision instanceof TurnStateMoveDecision) {
            return handleTurnStateMove(username, (TurnStateMove) turnStateMostRecent, (TurnStateMoveDecision) decision, cycleStats, gameStats);
        } else {
            throw new LandruleException("processTurnState(): Unknown turnstate decision received: " + Util.getClassSimpleName(decision));
        }
    }

    /**
     * Unlike the human path, it does not screen out TurnState.IdleOnDeath decisions and returns no
     * game-state view.
     */
    private void receiveTurnStateDecisionAi(String username, TurnStateDecision decision, MasterCoreCycleStats cycleStats) throws LandruleException, JsonException {
        TurnState newTurnState = processTurnState(username, decision, cycleStats);
        if (newTurnState != null) {
            mGameStateMaster.getTurnStates().add(newTurnState);
        }
    }

    private void printLine(String string) {
        System.out.println(string);
    }

    /**
     * After this, any call that reads the game throws a NullPointerException until hostGame or
     * restore runs again.
     */
    public void disconnect() {
        mGameStateMaster = null;
        mBoard = null;
    }

    /**
     * Ends the game with no victors and team -1. The new state is appended directly, without
     * processTurnState, so no decision is validated or recorded.
     */
    public void forceGameOverOnOnlyPublicAisLeft() {
        TurnState turnStateMostRecent = mGameStateMaster.getMostRecentTurnState();
        TurnStateGameOver turnStateGameOver = new TurnStateGameOver();
        turnStateGameOver.setTurnStateIndex(mGameStateMaster.getNextTurnStateIndex());
        turnStateGameOver.setRoundCounter(mGameStateMaster.getRoundCounter());
        turnStateGameOver.setRoundCounterUser(mGameStateMaster.getRoundCounterUser());
        turnStateGameOver.setUsernames(turnStateMostRecent.getUsernames().get(0));
        turnStateGameOver.setUserStates(turnStateMostRecent.getUserStates());
        turnStateGameOver.setTerritoryStates(turnStateMostRecent.getTerritoryStates());

        turnStateGameOver.setVictors(new ArrayList<String>()); // Empty victor list on a no-victor game.
        turnStateGameOver.setVictorsTeam(-1); // No victorious team.

        mGameStateMaster.getTurnStates().add(turnStateGameOver);
    }

    public long getFirstUnseenTurnStateForUser(String username) {
        return mGameStateMaster.getFirstUnseenTurnStateForUser(username);
    }

    public String getGameId() {
        return mGameStateMaster.getGameId();
    }

    /**
     * Returns true when every alive player is one of this game's AIs, and also when the user-state
     * map is empty. Dead human players are ignored.
     */
    public boolean getIsOnlyPublicAiLeft() {
        Map<String, UserState> users = mGameStateMaster.getMostRecentTurnState().getUserStates();
        for (Map.Entry<String, UserState> entry : users.entrySet()) {
            // An alive player that isn't one of this game's AIs remains.
            if (entry.getValue().getAlive() && !mGameStateMaster.getAi().containsKey(entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    public TurnState getMostRecentTurnState() {
        return mGameStateMaster.getMostRecentTurnState();
    }

    /**
     * Replaces any game held before with a new one built from these arguments.
     */
    public void hostGame(String gameId, String gameName, String usernameHost, List<String> usernames, List<Integer> teams, List<Integer> colors, List<String> usernamesAi, int rulemodel, SellaVex board, boolean allowShare) {
        mBoard = board;
        mGameStateMaster = new GameStateMaster(gameId, gameName, board, usernames, teams, colors, usernamesAi, rulemodel, allowShare);
    }

    /**
     * Read-only: the view is prepared from the given starting turn-state index and nothing is
     * advanced.
     */
    public GameState receiveRequestGetGameState(String username, long turnStateIndexStart) {
        return mGameStateMaster.prepareStateHttpFetchForUser(username, turnStateIndexStart);
    }

    /**
     * A TurnState.IdleOnDeath decision skips processing, so it only drives the AI loop and fetches
     * the state; every other decision is validated, applied and appended first.
     */
    public GameState receiveTurnStateDecisionHuman(String username, TurnStateDecision decision, long turnStateIndexStart, MasterCoreCycleStats cycleStats) throws LandruleException, JsonException {
        if (!(decision instanceof TurnState.IdleOnDeath)) {
            TurnState newTurnState = processTurnState(username, decision, cycleStats);
            if (newTurnState != null) {
                mGameStateMaster.getTurnStates().add(newTurnState);
            }
        }

        // After the client adds a new TurnState, that could trigger AI's to begin their turns off the human's previous turn.
        processAiUntilNextHumanOrNextRoundStart(cycleStats);

        // The view is prepared after the AI turns ran, so it includes them.
        return mGameStateMaster.prepareStateHttpFetchForUser(username, turnStateIndexStart);
    }


    /**
     * If the JSON fails to parse or build, the exception is thrown before either field is
     * assigned, so the previously held game stays in place.
     */
    public void restore(String json, SellaVex board) throws JsonException {
        JsonObject data = new JsonObject(json);
        mGameStateMaster = new GameStateMaster(data);
        mBoard = board;
    }

    @Override
    public String toString() {
        // 2048 is only the starting capacity; the builder grows as needed.
        StringBuilder b = new StringBuilder(2048);
        b.append(TAG).append(":\n");
        b.append(mGameStateMaster.toString(true));
        return b.toString();
    }

    /**
     * Lets the game state remove the departing users, then runs AI turns if the current state now
     * belongs to an AI.
     */
    public void userLeave(List<String> userLeaveAi, List<String> userLeaveHuman, List<String> usernamesHumanNoLongerSubscribed, MasterCoreCycleStats cycleStats) throws LandruleException, JsonException {
        // Propagate user-leave to game state.
        mGameStateMaster.userLeave(userLeaveAi, userLeaveHuman, usernamesHumanNoLongerSubscribed);

        // Does the current turn state belong to an AI?
        TurnState currentTurnState = mGameStateMaster.getMostRecentTurnState();
        // The loop breaks after the first AI it finds, so the AI loop runs at most once per call.
        for (String username : currentTurnState.getUsernames()) {
            if (mGameStateMaster.getAi().containsKey(username)) {
                // Yes. Progress AIs until it is non-AI's turn.
                processAiUntilNextHumanOrNextRoundStart(cycleStats);
                break;
            }
        }
    }
}
