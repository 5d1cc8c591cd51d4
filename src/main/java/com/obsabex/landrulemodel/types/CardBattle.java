/*
 * Holds one card type, meant to be one of the four CARD_ constants, although no constructor or
 * setter here checks the value.
 */
package com.obsabex.landrulemodel.types;

public class CardBattle {

	public static final int CARD_SOLDIER = 0;
	public static final int CARD_CAVALRY = 1;
	public static final int CARD_CANNON = 2;
	public static final int CARD_HIDDEN= 3;
	
	private int mType;

	public CardBattle(CardBattle cardBattle) {
		mType = cardBattle.getType();
	}

	public CardBattle(int type) {
		mType = type; 
	}
	
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

    /**
     * mType stays 0, which equals CARD_SOLDIER.
     */
    public CardBattle() {
    }
}
