package com.obsabex.landrulemodel.game;

import com.obsabex.landrulemodel.types.CardBattle;
import com.obsabex.landrulemodel.types.Continent;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.Territory;
import com.obsabex.landrulemodel.types.TerritoryState;
import com.obsabex.landrulemodel.types.turnstate.decision.TurnStateAttackDecision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Static class that calculates reinforcements and other defined values and actions.
 */
public class Rules {
    public static final int CARD_VALUE_MIX = 10;
    public static final int CARD_VALUE_STAR = 7;
    public static final int CARD_VALUE_DIAMOND = 5;
    public static final int CARD_VALUE_CIRCLE = 3;

    private static Random mRandom = new Random(System.currentTimeMillis());

    /**
     * if true, produces a text dump of the die roll to System.err
     */
    public static boolean DEBUG_ROLL = false;

    /**
     * Makes an attack, modifying the state of the supplied territories. Returns the number of
     * rolls made when attacking with everything (-1), otherwise 1.
     */
    public static final int attack(Territory tFrom, Territory tTo, TerritoryState stFrom, TerritoryState stTo, TurnStateAttackDecision decision) {
        // Stays 1 for a single roll; only the attack-all branch resets it and counts passes of the
        // loop.
        int retval = 1;
        //-1 means attack with everything until one side is exhausted
        if(decision.getNumUnitsToAttackWith() == -1) {
            retval = 0; //remember - total number of rolls, not victories
            //for tracking for the catch rule...
            int preAttackCountFrom = stFrom.getUnitCount();
            int preAttackCountTo = stTo.getUnitCount();


            //follow rules given for attack all. 
            if(DEBUG_ROLL)
                System.err.println("Start of ATTACK_ALL, " + preAttackCountFrom + " vs " + preAttackCountTo + "...");
            // Stops when the attacker is down to one unit, which must stay behind, or the defender
            // has none left; each pass is one roll, so retval counts rolls, not victories.
            while(stFrom.getUnitCount() != 1 && stTo.getUnitCount() != 0) {
                retval++;
                //at most, 3 units can attack at once, less if that would take the
                //attacker down to zero units.
                int numUnitsToAttackWith =
                    maxOfThree(stFrom.getUnitCount() - 1);
                attackImplementation(tFrom, tTo, stFrom, stTo, numUnitsToAttackWith);
            }

            //If the attacker was beaten down to one unit although it started with a
            //large enough majority, the defender is caught and the attacker wins anyway.

            if(stFrom.getUnitCount() == 1) {
                boolean catchConditionsMet = false;
                // Catch thresholds by original defender count; above 1999 defenders no branch
                // matches and the attacker is never caught.
                if(preAttackCountTo < 11) {
                    //fixed minimum attacker counts for up to 10 defenders
                    catchConditionsMet = 
                        (preAttackCountTo == 1 && preAttackCountFrom >= 5)
                        || (preAttackCountTo == 2 && preAttackCountFrom >= 6)
                        || (preAttackCountTo == 3 && preAttackCountFrom >= 8)
                        || (preAttackCountTo == 4 && preAttackCountFrom >= 9)
                        || (preAttackCountTo == 5 && preAttackCountFrom >= 11)
                        || (preAttackCountTo == 6 && preAttackCountFrom >= 13)
                        || (preAttackCountTo == 7 && preAttackCountFrom >= 15)
                        || (preAttackCountTo == 8 && preAttackCountFrom >= 16)
                        || (preAttackCountTo == 9 && preAttackCountFrom >= 18)
                        || (preAttackCountTo == 10 && preAttackCountFrom >= 20);
                } else if(preAttackCountTo < 15) {
                    // Strict comparison: 12 defenders need more than 22.8 attackers, so 23 or
                    // more.
                    catchConditionsMet = preAttackCountTo*1.9 < preAttackCountFrom;
                } else if(preAttackCountTo < 20) {
                    catchConditionsMet = preAttackCountTo*1.8 < preAttackCountFrom;
                } else if(preAttackCountTo < 30) {
                    catchConditionsMet = preAttackCountTo*1.7 < preAttackCountFrom;
                } else if(preAttackCountTo < 40) {
                    catchConditionsMet = preAttackCountTo*1.6 < preAttackCountFrom;
                } else if(preAttackCountTo < 2000) {
                    // Covers 40 to 1999 defenders at factor 1.6; 100 defenders need at least 161
                    // attackers.
                    catchConditionsMet = preAttackCountTo*1.6 < preAttackCountFrom;
                }
                if(catchConditionsMet) {
                    stFrom.setUnitCount(preAttackCountFrom);
                    stTo.setUnitCount(preAttackCountTo);
                    // Restoring both pre-attack counts first means the catch outcome ignores every
                    // roll made in the loop; capattack then picks the survivors from the
                    // attacker's original count.
                    capattack(stFrom, stTo);
                }
            }
        } else {
            //if not attack all, just follow the normal rules
            retval = 1;
            attackImplementation(tFrom, tTo, stFrom, stTo, decision.getNumUnitsToAttackWith());
        }
        
        return retval;
    }

    private static void attackImplementation(Territory tFrom, Territory tTo, TerritoryState stFrom, TerritoryState stTo, int numAttacksToMake) {
        //set up a list of dice for the attacker, based on the number of 
        //attacks to make (passed in)
        //then compare them against up to two defender dice
        int numDefenderDice = stTo.getUnitCount();
        // The defender rolls one die per unit but never more than two; with zero units rollTo is
        // empty and rollTo[indexTo] below would fail, so callers must only attack a territory that
        // has units.
        if(numDefenderDice > 2)
            numDefenderDice = 2;

        int rollFrom[] = new int[numAttacksToMake];
        for(int i = 0; i < numAttacksToMake; i++) {
            rollFrom[i] = mRandom.nextInt(6) + 1;
        }
        //sorted lowest to highest
        Arrays.sort(rollFrom);
        //now do the same thing for the defender from the territory that
        //is being attacked.
        int rollTo[] = new int[numDefenderDice];
        for(int i = 0; i<numDefenderDice;i++) {
            rollTo[i] = mRandom.nextInt(6) + 1;
        }
        Arrays.sort(rollTo);
        //a fortress adds one to each defender die, capped at 6
        if(tTo.isFortress()) {
            if(DEBUG_ROLL)
                System.err.println("  Territory is a fortress, incrementing each roll by one.");
            for(int i = 0; i < numDefenderDice; i++) {
                // Applied after sorting; a 6 and a 5 both become 6, so the order still holds for
                // the comparison.
                if(++rollTo[i] > 6)
                    rollTo[i] = 6;
            }
        }

        if(DEBUG_ROLL) {
            System.err.println("  Roll:");
            System.err.println("    " + dumpDieRoll("a", rollFrom));
            System.err.println("    " + dumpDieRoll("d", rollTo));
        }
        int lostFrom = 0;
        int lostTo = 0;

        //Start with the highest attacker and defender die rolls, and give
        //the victory to the attacker if the value of the attacker die is
        //greater than the value of the defender die...
        int indexTo = numDefenderDice - 1;
        // Both arrays are sorted ascending, so walking down from the top pairs highest with
        // highest; at most min(attack dice, defender dice) units are lost in total.
        for(int indexFrom = numAttacksToMake - 1; indexFrom > -1; indexFrom--) {
            // Ties go to the defender, so equal dice cost the attacker a unit.
            if(rollFrom[indexFrom] > rollTo[indexTo])
                lostTo++;
            else
                lostFrom++;
            indexTo--;
            // With one defender die only the attacker's highest die is compared, so the defender
            // loses at most one unit per roll.
            if(indexTo < 0)
                break; //no defender dice left to compare against
        }

        //Subtract the amount that each lost from their army
        stFrom.setUnitCount(stFrom.getUnitCount() - lostFrom);
        stTo.setUnitCount(stTo.getUnitCount() - lostTo);
    }

    private static void capattack(TerritoryState stFrom, TerritoryState stTo) {
        int numUnits = stFrom.getUnitCount();
        // Random survivor count in [0, numUnits - 1]; 0 and 1 are lifted to 2, so a caught attack
        // leaves 2 to numUnits - 1 units. numUnits must be positive or nextInt throws.
        int newuc = mRandom.nextInt(numUnits);
        //the attacker keeps at least two units
        if(newuc == 0 || newuc == 1)
            newuc = 2;
        if(DEBUG_ROLL) {
            System.err.println("  Caught: " + stFrom.getUnitCount() +
                " vs " + stTo.getUnitCount() + ", fixed: " + newuc);
        }
        stFrom.setUnitCount(newuc);
        // The defender is emptied, so the caller sees a conquest just as after a normal win.
        stTo.setUnitCount(0);
    }

    public static String dumpDieRoll(String prefix, int[] sortedDieRoll) {
        String retval = prefix + ": ";
        for(int i = 0; i < sortedDieRoll.length; i++) {
            retval += sortedDieRoll[i] + ", ";
        }
        // Trims the trailing ", "; an empty array gives "a" from "a: ", still without a crash.
        return retval.substring(0, retval.length() - 2);
    }

    public static List<CardBattle> getBestCardsForTurnIn(List<CardBattle> hand) {
        List<CardBattle> retval = null;
        // Returns null rather than an empty list when fewer than three cards are held or no set is
        // found.
        if (hand != null && hand.size() >= 3) {
            // get number of stars (2), circles (0), and diamonds (1)
            int numCircles = 0;
            int numDiamonds = 0;
            int numStars = 0;
            for (CardBattle card : hand) {
                if (card.getType() == 0)
                    numCircles++;
                else if (card.getType() == 1)
                    numDiamonds++;
                else if (card.getType() == 2)
                    numStars++;
            }
            //at this point, the tally has been made.
            //do we have one of everything?
            if (numCircles >= 1 && numDiamonds >= 1 && numStars >= 1) {
                // Mixed sets are checked first, matching getBonusForCardSet, where a mix is worth
                // the most.
                retval = new ArrayList<CardBattle>();
                //we have to add one of each from the end of the hand down
                boolean foundCircle = false;
                boolean foundDiamond = false;
                boolean foundStar = false;
                // Walks from the end so hand.remove(i) does not shift indexes not yet visited; the
                // chosen cards are removed from the caller's hand.
                for (int i = hand.size() - 1; i > -1; i--) {
                    //if type matches and we don't have that one, add it to retval
                    if (hand.get(i).getType() == 0 && foundCircle == false) {
                        retval.add(hand.remove(i));
                        foundCircle = true;
                    } else if (hand.get(i).getType() == 1 && foundDiamond == false) {
                        retval.add(hand.remove(i));
                        foundDiamond = true;
                    } else if (hand.get(i).getType() == 2 && foundStar == false) {
                        retval.add(hand.remove(i));
                        foundStar = true;
                    }
                    // Only reached as 3 once one of each type has been found, because each flag
                    // allows one card.
                    if (retval.size() == 3) {
                        break;
                    }
                }
            } else if (numStars >= 3) {
                //three stars
                retval = new ArrayList<CardBattle>();
                for (int i = hand.size() - 1; i > -1; i--) {
                    //if type matches add it to retval
                    if (hand.get(i).getType() == 2) {
                        retval.add(hand.remove(i));
                    }
                    if (retval.size() == 3) {
                        break;
                    }
                }
            } else if (numDiamonds >= 3) {
                //three diamonds
                retval = new ArrayList<CardBattle>();
                for (int i = hand.size() - 1; i > -1; i--) {
                    //if type matches add it to retval
                    if (hand.get(i).getType() == 1) {
                        retval.add(hand.remove(i));
                    }
                    if (retval.size() == 3) {
                        break;
                    }
                }
            } else if (numCircles >= 3) {
                //three circles
                retval = new ArrayList<CardBattle>();
                for (int i = hand.size() - 1; i > -1; i--) {
                    //if type matches add it to retval
                    if (hand.get(i).getType() == 0) {
                        retval.add(hand.remove(i));
                    }
                    if (retval.size() == 3) {
                        break;
                    }
                }
            }
        }
        return retval;
    }

    public static int getBonusForCardSet(List<CardBattle> cards) {
        // get number of stars (2), circles (0), and diamonds (1)
        int numCircles = 0;
        int numDiamonds = 0;
        int numStars = 0;
        for (CardBattle card : cards) {
            if (card.getType() == 0)
                numCircles++;
            else if (card.getType() == 1)
                numDiamonds++;
            else if (card.getType() == 2)
                numStars++;
        }
        //at this point, the set has been made.
        //do we have one of each?
        if (numCircles >= 1 && numDiamonds >= 1 && numStars >= 1) {
            // Any mix of one of each type wins even when three of one kind are also present; cards
            // of another type value are ignored.
            return CARD_VALUE_MIX;
        } else if (numStars >= 3) {
            //three stars
            return CARD_VALUE_STAR;
        } else if (numDiamonds >= 3) {
            //three diamonds
            return CARD_VALUE_DIAMOND;
        } else if (numCircles >= 3) {
            //three circles
            return CARD_VALUE_CIRCLE;
        }
        // 0 means the cards form no valid set.
        return 0;
    }

    /**
     * Uses the same set rules as getBestCardsForTurnIn, so true here means that method returns a
     * non-null list for the same hand.
     */
    public static boolean getCanTradeInAnySetsOfCards(List<CardBattle> hand) {
        if (hand != null && hand.size() >= 3) {
            // get number of stars (2), circles (0), and diamonds (1)
            int numCircles = 0;
            int numDiamonds = 0;
            int numStars = 0;
            for (CardBattle card : hand) {
                if (card.getType() == 0)
                    numCircles++;
                else if (card.getType() == 1)
                    numDiamonds++;
                else if (card.getType() == 2)
                    numStars++;
            }
            //at this point, the tally has been made.
            //do we have one of everything?
            if (numCircles >= 1 && numDiamonds >= 1 && numStars >= 1) {
                return true;
            } else if (numStars >= 3) {
                //three stars
                return true;
            } else if (numDiamonds >= 3) {
                //three diamonds
                return true;
            } else if (numCircles >= 3) {
                //three circles
                return true;
            }
        }
        return false;
    }

    private static int maxOfThree(int input) {
        if (input > 3) {
            return 3;
        }
        return input;
    }

    public static int getMaxNumberOfUnitsForMoveAfterAttackVictory(int numUnitsInfantry) {
        // One unit must stay in the attacking territory.
        return numUnitsInfantry - 1;
    }

    public static int getMinArmyBonus() {
        return 3;
    }

    /**
     * With no hint the move is at least 3, or all but one unit when fewer are available.
     */
    public static int getMinNumberOfUnitsForMoveAfterAttackVictory(int numUnitsInfantry, int minNumUnitsHint) {
        //-1 means no hint was given
        if (minNumUnitsHint == -1)
            return Math.min(numUnitsInfantry - 1, 3);
        else
            return Math.min(numUnitsInfantry - 1, minNumUnitsHint);
    }

    /**
     * Levels 0 to 5 give 4 to 14 in steps of 2, level 6 gives 15, then +5 per level: level 8 gives
     * 25.
     */
    public static int getNumReinforcementsForCardTurnInLevel(int tradeInLevel) {
        //4-6-8-10-12-14-15-20-25-30-35...
        if (tradeInLevel < 6) {
            return 4 + tradeInLevel * 2;
        } else if (tradeInLevel < 7) {
            return 15;
        }
        return 15 + (tradeInLevel - 6) * 5;
    }

    public static int getNumReinforcementsForGameStart(GameState gameState) {
        return 10;
    }

    public static int getNumReinforcementsForTurnStart(String pmName, int numOwnedNodes, List<Continent.ContinentDescriptor> bonusDescriptors) {
        // One unit per three owned territories, rounded down: 11 territories give 3.
        int numNodes = numOwnedNodes / 3;
        int retval = 0 + numNodes;
        // The minimum is applied before continent bonuses, so bonuses always add on top of at
        // least 3.
        if (retval < Rules.getMinArmyBonus()) {
            retval = Rules.getMinArmyBonus();
        }
        for (Continent.ContinentDescriptor desc : bonusDescriptors) {
            retval += desc.getBonusValue();
        }

        return retval;
    }

    public static void runComplianceTest() {
        //prints a table of attack-all outcomes (1.0 = attacker won, 0.0 = attacker lost)
        //for 1 to 10 defenders (rows) against 2 to 11 attackers (columns)
        TurnStateAttackDecision decision = new TurnStateAttackDecision();
        decision.setNumUnitsToAttackWith(-1);
        Territory tFrom = new Territory();
        tFrom.setName("territoryFromDef");

        Territory tTo = new Territory();
        tTo.setName("territoryToDef");
        for (int numDefenders = 1; numDefenders <= 10; numDefenders++) {
            // Incremented before use, so the columns run from 2 to 11 attackers.
            int numAttackers = 1;
            while (numAttackers <= 10) {
                TerritoryState stFrom = new TerritoryState();
                numAttackers++;
                stFrom.setUnitCount(numAttackers);
                TerritoryState stTo = new TerritoryState();
                stTo.setUnitCount(numDefenders);

                attack(tFrom, tTo, stFrom, stTo, decision);
                // A cell is 1.0 only when the attacker kept more than one unit, i.e. won; the cell
                // is padded to 7 characters to keep columns aligned.
                String cell = "" + (float) (stFrom.getUnitCount() > 1 ? 1 : 0) / 1;
                while (cell.length() < 7) {
                    cell += " ";
                }
                System.out.print(cell);
                System.out.print("   ");
            }
            System.out.println("");
        }
    }

    public static void runFortressTest() {
        //this is simply a test that outputs which percentage of the time you would win
        //as the attacker when it goes against fortresses vs the regular territories
        TurnStateAttackDecision decision = new TurnStateAttackDecision();
        decision.setNumUnitsToAttackWith(-1);
        Territory tFrom = new Territory();
        tFrom.setName("territoryFromDef");

        Territory tTo = new Territory();
        tTo.setName("territoryToDef");
        //battles we win with no fortress
        int battlesWonNoFortress = 0;
        for (int i = 0; i < 100; i++) {
            TerritoryState stFrom = new TerritoryState();
            stFrom.setUnitCount(3);
            TerritoryState stTo = new TerritoryState();
            stTo.setUnitCount(2);

            attack(tFrom, tTo, stFrom, stTo, decision);
            if(stFrom.getUnitCount() > 1) {
                battlesWonNoFortress++;
            }
        }
        System.out.println("Without fortress, you win " + (battlesWonNoFortress/100f) + " battles.");

        //battles we won with a fortress
        int battlesWonFortress = 0;
        // The same Territory object is reused, so only the fortress flag differs between the two
        // runs of 100 battles.
        tTo.setIsFortress(true);
        for (int i = 0; i < 100; i++) {
            TerritoryState stFrom = new TerritoryState();
            stFrom.setUnitCount(3);
            TerritoryState stTo = new TerritoryState();
            stTo.setUnitCount(2);

            attack(tFrom, tTo, stFrom, stTo, decision);
            if(stFrom.getUnitCount() > 1) {
                battlesWonFortress++;
            }
        }
        System.out.println("With fortress, you win " + (battlesWonFortress/100f) + " battles.");
    }
}
