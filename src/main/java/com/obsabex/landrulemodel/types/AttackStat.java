/*
 * Tracks the attack with the largest positive gap between attacking and defending units, along
 * with how many units each side had remaining afterwards. Callers feed candidate attacks to
 * updateIfWorstAttack, which replaces all four counts only when the new gap beats the stored one.
 * The counts can also be copied, set directly, or round-tripped through JSON.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public class AttackStat {
	private int mNumUnitsAttacking;
	private int mNumUnitsAttackingRemaining;
	private int mNumUnitsDefending;
	private int mNumUnitsDefendingRemaining;
	
	/**
	 * Copies all four counts, and attackStat must not be null.
	 */
	public AttackStat(AttackStat attackStat) {
		mNumUnitsAttacking = attackStat.mNumUnitsAttacking;
		mNumUnitsDefending = attackStat.mNumUnitsDefending;
		mNumUnitsAttackingRemaining = attackStat.mNumUnitsAttackingRemaining;
		mNumUnitsDefendingRemaining = attackStat.mNumUnitsDefendingRemaining;
	}

    public JsonObject toJson() throws JsonException {
        JsonObject json = new JsonObject();
        json.put("numUnitsAttacking", mNumUnitsAttacking);
        json.put("numUnitsDefending", mNumUnitsDefending);
        json.put("numUnitsAttackingRemaining", mNumUnitsAttackingRemaining);
        json.put("numUnitsDefendingRemaining", mNumUnitsDefendingRemaining);
        return json;
    }

    /**
     * A null object leaves every count at 0, matching the no-argument constructor. Keys are read
     * through optInt rather than a failing get.
     */
    public AttackStat(JsonObject json) {
        if (json == null) return;
        mNumUnitsAttacking = json.optInt("numUnitsAttacking");
        mNumUnitsDefending = json.optInt("numUnitsDefending");
        mNumUnitsAttackingRemaining = json.optInt("numUnitsAttackingRemaining");
        mNumUnitsDefendingRemaining = json.optInt("numUnitsDefendingRemaining");
    }

    public AttackStat() {
    }

    /**
     * Gap of the stored attack. For a fresh instance both counts are 0, so the gap is 0.
     */
    private int getCurrentWorstAttackSpread() {
        return mNumUnitsAttacking - mNumUnitsDefending;
    }

	public int getNumUnitsAttacking() {
		return mNumUnitsAttacking;
	}
	
	public int getNumUnitsAttackingRemaining() {
		return mNumUnitsAttackingRemaining;
	}
	
	public int getNumUnitsDefending() {
		return mNumUnitsDefending;
	}
	
	public int getNumUnitsDefendingRemaining() {
		return mNumUnitsDefendingRemaining;
	}

	/**
	 * These setters change only the attacking and defending counts and leave the remaining counts
	 * untouched, so the four values can fall out of step.
	 */
	public void setNumUnitsAttacking(int numUnitsAttacking) {
		mNumUnitsAttacking = numUnitsAttacking;
	}

	public void setNumUnitsDefending(int numUnitsDefending) {
		mNumUnitsDefending = numUnitsDefending;
	}
	
	/**
	 * Only attacks where attackers outnumber defenders are considered, and a gap equal to the
	 * stored one keeps the earlier attack. Example: with 5 against 3 stored (gap 2), a call with 6
	 * against 2 (gap 4) replaces all four values, while 4 against 2 (gap 2) or 3 against 5 changes
	 * nothing.
	 */
	public void updateIfWorstAttack(int numUnitsAttacking, int numUnitsDefending, int numUnitsAttackingRemaining, int numUnitsDefendingRemaining) {
		if (numUnitsAttacking > numUnitsDefending) {
			int attackSpread = numUnitsAttacking - numUnitsDefending;
			if (attackSpread > getCurrentWorstAttackSpread()) {
				mNumUnitsAttacking = numUnitsAttacking;
				mNumUnitsDefending = numUnitsDefending;
				mNumUnitsAttackingRemaining = numUnitsAttackingRemaining;
				mNumUnitsDefendingRemaining = numUnitsDefendingRemaining;
			}
		}
	}

}
