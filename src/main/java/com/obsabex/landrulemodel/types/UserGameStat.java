/*
 * Accumulates one player's combat statistics: counters that callers add to through the increment
 * methods or overwrite through the setters, a running maximum army size, and two AttackStat
 * records. It can be copied, built from JSON, and written back to JSON with the same keys. Two of
 * the kill and loss splits are derived from stored totals rather than kept as fields. Each getter
 * carries a runtime Order annotation, and one also carries Hidden, which reflection can read to
 * list the getters in a set sequence.
 */
package com.obsabex.landrulemodel.types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import json.JsonException;
import json.JsonObject;

public class UserGameStat {

    /**
     * Every constructor assigns both AttackStat fields and neither has a setter, so toJson can
     * call them without a null check.
     */
    private AttackStat mBestWinWithFewerDefenders;
    private AttackStat mWorstLossWithMoreAttackers;

    private int mNumAttackActions;
    private int mNumAttacks;
    /**
     * Stored under the JSON key numWins in both the JSON constructor and toJson. The two keys must
     * change together, or the value no longer round-trips.
     */
    private int mTerritoriesCaptured;
    private int mTotalUnitsCollected;
    private int mTotalUnitsKilled;
    private int mTotalUnitsKilledWhileAttacking;
    private int mTotalUnitsLost;
    private int mTotalUnitsLostWhileDefending;
    private int mLargestArmy;
    private int mTotalCardsTurnedIn;
    private int mTotalUnitMoveActions;
    private int mWinsWithFewerDefenders;
    private int mNumFailsWithMoreAttackers;


    /**
     * Starts every counter at zero and both AttackStat records as new objects.
     */
    public UserGameStat() {
        mBestWinWithFewerDefenders = new AttackStat();
        mWorstLossWithMoreAttackers = new AttackStat();
    }

    /**
     * Copies every counter and builds new AttackStat objects from the source's, so the two
     * UserGameStat objects never share an AttackStat reference.
     */
    public UserGameStat(UserGameStat oldUserGameStat) {
        mNumAttackActions = oldUserGameStat.mNumAttackActions;
        mNumAttacks = oldUserGameStat.mNumAttacks;
        mTerritoriesCaptured = oldUserGameStat.mTerritoriesCaptured;
        mTotalUnitsCollected = oldUserGameStat.mTotalUnitsCollected;
        mTotalUnitsKilled = oldUserGameStat.mTotalUnitsKilled;
        mTotalUnitsKilledWhileAttacking = oldUserGameStat.mTotalUnitsKilledWhileAttacking;
        mTotalUnitsLost = oldUserGameStat.mTotalUnitsLost;
        mTotalUnitsLostWhileDefending = oldUserGameStat.mTotalUnitsLostWhileDefending;
        mLargestArmy = oldUserGameStat.mLargestArmy;
        mTotalCardsTurnedIn = oldUserGameStat.mTotalCardsTurnedIn;
        mTotalUnitMoveActions = oldUserGameStat.mTotalUnitMoveActions;
        mWinsWithFewerDefenders = oldUserGameStat.mWinsWithFewerDefenders;
        mNumFailsWithMoreAttackers = oldUserGameStat.mNumFailsWithMoreAttackers;
        mBestWinWithFewerDefenders = new AttackStat(oldUserGameStat.mBestWinWithFewerDefenders);
        mWorstLossWithMoreAttackers = new AttackStat(oldUserGameStat.mWorstLossWithMoreAttackers);

    }

    /**
     * A null source returns early with both AttackStat fields set to empty objects, as in the
     * no-argument constructor.
     */
    public UserGameStat(JsonObject json) {
        if (json == null) {
            mBestWinWithFewerDefenders = new AttackStat();
            mWorstLossWithMoreAttackers = new AttackStat();
            return;
        }

        // Keys match toJson one for one. The two derived splits have no key because they are
        // recomputed from these totals.
        mNumAttackActions = json.optInt("numAttackActions");
        mNumAttacks = json.optInt("numAttacks");
        mTerritoriesCaptured = json.optInt("numWins");
        mTotalUnitsCollected = json.optInt("totalUnitsCollected");
        mTotalUnitsKilled = json.optInt("totalUnitsKilled");
        mTotalUnitsKilledWhileAttacking = json.optInt("totalUnitsKilledWhileAttacking");
        mTotalUnitsLost = json.optInt("totalUnitsLost");
        mTotalUnitsLostWhileDefending = json.optInt("totalUnitsLostWhileDefending");
        mLargestArmy = json.optInt("largestArmy");
        mTotalCardsTurnedIn = json.optInt("numCardsTurnedIn");
        mTotalUnitMoveActions = json.optInt("numUnitMoveActions");
        mWinsWithFewerDefenders = json.optInt("numWinsWithFewerDefenders");
        mNumFailsWithMoreAttackers = json.optInt("numFailsWithMoreAttackers");
        mBestWinWithFewerDefenders = new AttackStat(json.optJsonObject("bestWinWithFewerDefenders"));
        mWorstLossWithMoreAttackers = new AttackStat(json.optJsonObject("worstLossWithMoreAttackers"));

    }
    /**
     * Writes the thirteen counters and both AttackStat objects. The derived defending-kill and
     * attacking-loss values are not written.
     */
    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();

        json.put("numAttackActions", mNumAttackActions);
        json.put("numAttacks", mNumAttacks);
        json.put("numWins", mTerritoriesCaptured);
        json.put("totalUnitsCollected", mTotalUnitsCollected);
        json.put("totalUnitsKilled", mTotalUnitsKilled);
        json.put("totalUnitsKilledWhileAttacking", mTotalUnitsKilledWhileAttacking);
        json.put("totalUnitsLost", mTotalUnitsLost);
        json.put("totalUnitsLostWhileDefending", mTotalUnitsLostWhileDefending);
        json.put("largestArmy", mLargestArmy);
        json.put("numCardsTurnedIn", mTotalCardsTurnedIn);
        json.put("numUnitMoveActions", mTotalUnitMoveActions);
        json.put("numWinsWithFewerDefenders", mWinsWithFewerDefenders);
        json.put("numFailsWithMoreAttackers", mNumFailsWithMoreAttackers);
        json.put("bestWinWithFewerDefenders", mBestWinWithFewerDefenders.toJson());
        json.put("worstLossWithMoreAttackers", mWorstLossWithMoreAttackers.toJson());
        return json;
    }

    /**
     * Order values 0 through 16 are each used once across the seventeen getters, which gives every
     * getter a distinct position. A new getter needs an unused value.
     */
    @Order (15)
    public AttackStat getBestWinWithFewerDefenders() {
        return mBestWinWithFewerDefenders;
    }

    @Order (2)
    public int getLargestArmy() {
        return mLargestArmy;
    }

    @Order (5)
    public int getTotalAttackActions() {
        return mNumAttackActions;
    }

    /**
     * The only getter marked Hidden with true. It keeps its Order slot of 6 alongside the flag.
     */
    @Hidden(true)
    @Order (6)
    public int getTotalAttacks() {
        return mNumAttacks;
    }

    @Order (3)
    public int getTotalCardsTurnedIn() {
        return mTotalCardsTurnedIn;
    }

    @Order (13)
    public int getTotalFailsWithMoreAttackers() {
        return mNumFailsWithMoreAttackers;
    }

    @Order (0)
    public int getTotalTerritoriesCaptured() {
        return mTerritoriesCaptured;
    }

    @Order (4)
    public int getTotalUnitMoveActions() {
        return mTotalUnitMoveActions;
    }

    @Order (1)
    public int getTotalUnitsCollected() {
        return mTotalUnitsCollected;
    }

    @Order (7)
    public int getTotalUnitsKilled() {
        return mTotalUnitsKilled;
    }

    @Order (8)
    public int getTotalUnitsKilledWhileAttacking() {
        return mTotalUnitsKilledWhileAttacking;
    }

    /**
     * Derived as all kills minus kills made while attacking; for example, 10 killed with 4 while
     * attacking gives 6. The result depends on both totals being kept in step through their
     * increment methods.
     */
    @Order (9)
    public int getTotalUnitsKilledWhileDefending() {
        return mTotalUnitsKilled - mTotalUnitsKilledWhileAttacking;
    }

    @Order (10)
    public int getTotalUnitsLost() {
        return mTotalUnitsLost;
    }

    /**
     * Derived as all losses minus losses while defending; for example, 9 lost with 5 while
     * defending gives 4. Its Order of 12 places it after the defending figure at 11, even though
     * it is declared first.
     */
    @Order (12)
    public int getTotalUnitsLostWhileAttacking() {
        return mTotalUnitsLost - mTotalUnitsLostWhileDefending;
    }

    @Order (11)
    public int getTotalUnitsLostWhileDefending() {
        return mTotalUnitsLostWhileDefending;
    }

    @Order (14)
    public int getTotalWinsWithFewerDefenders() {
        return mWinsWithFewerDefenders;
    }

    @Order (16)
    public AttackStat getWorstLossWithMoreAttackers() {
        return mWorstLossWithMoreAttackers;
    }

    /**
     * Each increment method adds its argument to the running total, so a negative argument lowers
     * it. The setters below replace the total instead.
     */
    public void incrementNumAttackActions(int numAttackActions) {
        mNumAttackActions += numAttackActions;
    }

    public void incrementNumAttacks(int numAttacks) {
        mNumAttacks += numAttacks;
    }

    public void incrementNumCardsTurnedIn(int numCardsTurnedIn) {
        mTotalCardsTurnedIn += numCardsTurnedIn;
    }

    public void incrementNumFailsWithMoreAttackers(int numFailsWithMoreAttackers) {
        mNumFailsWithMoreAttackers += numFailsWithMoreAttackers;
    }

    /**
     * Feeds the value serialized as numWins.
     */
    public void incrementNumTerritoriesCaptured(int territoriesCaptured) {
        mTerritoriesCaptured += territoriesCaptured;
    }

    public void incrementNumUnitMoveActions(int numUnitMoveActions) {
        mTotalUnitMoveActions += numUnitMoveActions;
    }

    public void incrementNumWinsWithFewerDefenders(int winsWithFewerDefenders) {
        mWinsWithFewerDefenders += winsWithFewerDefenders;
    }

    public void incrementTotalUnitsCollected(int numUnitsCollected) {
        mTotalUnitsCollected += numUnitsCollected;
    }

    public void incrementTotalUnitsKilled(int incrementTotalUnitsKilled) {
        mTotalUnitsKilled += incrementTotalUnitsKilled;
    }

    public void incrementTotalUnitsKilledWhileAttacking(int totalUnitsKilledWhileAttacking) {
        mTotalUnitsKilledWhileAttacking += totalUnitsKilledWhileAttacking;
    }

    public void incrementTotalUnitsLost(int totalUnitsLost) {
        mTotalUnitsLost += totalUnitsLost;
    }

    public void incrementTotalUnitsLostWhileDefending(int totalUnitsLostWhileDefending) {
        mTotalUnitsLostWhileDefending += totalUnitsLostWhileDefending;
    }

    public void setLargestArmy(int largestArmy) {
        mLargestArmy = largestArmy;
    }

    /**
     * Keeps the larger of the stored and given sizes. For example, a stored 12 stays 12 when given
     * 9 and becomes 15 when given 15, whereas setLargestArmy always overwrites.
     */
    public void setLargestArmyIfBigger(int largestArmy) {
        mLargestArmy = Math.max(largestArmy,mLargestArmy);
    }

    public void setNumAttackActions(int numAttackActions) {
        mNumAttackActions = numAttackActions;
    }

    public void setNumAttacks(int numAttacks) {
        mNumAttacks = numAttacks;
    }

    public void setNumCardsTurnedIn(int numCardsTurnedIn) {
        mTotalCardsTurnedIn = numCardsTurnedIn;
    }

    public void setNumFailsWithMoreAttackers(int numFailsWithMoreAttackers) {
        mNumFailsWithMoreAttackers = numFailsWithMoreAttackers;
    }

    public void setNumTerritoriesCaptured(int numTerritoriesCaptured) {
        mTerritoriesCaptured = numTerritoriesCaptured;
    }

    public void setNumUnitMoveActions(int numUnitMoveActions) {
        mTotalUnitMoveActions = numUnitMoveActions;
    }

    public void setNumWinsWithFewerDefenders(int numWinsWithFewerDefenders) {
        mWinsWithFewerDefenders = numWinsWithFewerDefenders;
    }

    public void setTotalUnitsCollected(int totalUnitsCollected) {
        mTotalUnitsCollected = totalUnitsCollected;
    }

    public void setTotalUnitsKilled(int totalUnitsKilled) {
        mTotalUnitsKilled = totalUnitsKilled;
    }

    public void setTotalUnitsKilledWhileAttacking(int totalUnitsKilledWhileAttacking) {
        mTotalUnitsKilledWhileAttacking = totalUnitsKilledWhileAttacking;
    }

    public void setTotalUnitsLost(int totalUnitsLost) {
        mTotalUnitsLost = totalUnitsLost;
    }

    public void setTotalUnitsLostWhileDefending(int totalUnitsLostWhileDefending) {
        mTotalUnitsLostWhileDefending = totalUnitsLostWhileDefending;
    }

    /**
     * Runtime retention lets code read the value by reflection from the getter's Method. The
     * annotation only states a position and does not sort anything itself.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Order {
        int value();
    }

    /**
     * Also kept at runtime. The annotation holds a flag value, and a getter without it carries no
     * flag at all.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Hidden {
        boolean value();
    }
}
