/*
 * Holds one boolean switch and ten double values that are read from a JSON object and written back
 * to one. The constructor and toJson pair each field with the same key, so output from toJson
 * parses back to the same values. The wire keys share nothing with the field names, so renaming or
 * adding a value means editing both key lists together. After construction the values are only
 * read through getters, because no setters exist.
 */
package com.obsabex.landrulemodel.types;

import json.JsonException;
import json.JsonObject;

public final class AdFiltering {
	
	private boolean mShowAdMob;
	private double mShowAdMobActivityGameBoardMultiplayerChance;
	private double mShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance;
	private double mShowAdMobActivityMultiplayerGameRoomChance;
	private double mShowAdMobActivityMultiplayerGameRoomChatChance;
	private double mShowAdMobActivityMultiplayerGameRoomHostChance;
    private double mShowAdMobActivityMultiplayerGameRoomSearchChance;
    private double mShowAdMobActivitySinglePlayerMoreThanOneHuman;
    private double mShowAdMobActivitySingleplayerUpToOneHuman;
	private double mShowAdMobActivityMultiplayerGameRoomsChance;
	private double mShowAdMobActivityMultiplayerLandingChance;
	
	/**
	 * Each value is read through an opt call with an explicit fallback, so an absent key gives
	 * false for the switch and 0.0 for a double rather than an exception. For example, an empty
	 * object yields a switched-off, all-zero instance. The json argument must not be null, because
	 * it is dereferenced directly.
	 */
	public AdFiltering(JsonObject json) {
		mShowAdMob = json.optBoolean("stepFilterLinear", false);
		mShowAdMobActivityMultiplayerLandingChance = json.optDouble("fourierTransformKernel", 0.0);
		mShowAdMobActivityMultiplayerGameRoomChance = json.optDouble("nearestNeighborKernel", 0.0);
		mShowAdMobActivityGameBoardMultiplayerChance = json.optDouble("bilinearFilterRestrict", 0.0);
		mShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance = json.optDouble("cosFiltering", 0.0);
		mShowAdMobActivityMultiplayerGameRoomHostChance = json.optDouble("connectionAngle", 0.0);
		mShowAdMobActivityMultiplayerGameRoomSearchChance = json.optDouble("connectionSeed", 0.0);
		mShowAdMobActivityMultiplayerGameRoomChatChance = json.optDouble("signal", 0.0);
		mShowAdMobActivityMultiplayerGameRoomsChance = json.optDouble("impulseResponse", 0.0);
		mShowAdMobActivitySingleplayerUpToOneHuman = json.optDouble("splitSizeKernel", 0.0);
        mShowAdMobActivitySinglePlayerMoreThanOneHuman = json.optDouble("stepWidthInner", 0.0);
	}

	/**
	 * Writes each field under exactly the key the constructor reads it from, which keeps the pair
	 * round-tripping. Any JsonException from put passes straight to the caller.
	 */
	public final JsonObject toJson() throws JsonException {
		JsonObject json = new JsonObject();
		json.put("stepFilterLinear", mShowAdMob);
		json.put("fourierTransformKernel", mShowAdMobActivityMultiplayerLandingChance);
		json.put("nearestNeighborKernel", mShowAdMobActivityMultiplayerGameRoomChance);
		json.put("bilinearFilterRestrict", mShowAdMobActivityGameBoardMultiplayerChance);
		json.put("cosFiltering", mShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance);
		json.put("connectionAngle", mShowAdMobActivityMultiplayerGameRoomHostChance);
		json.put("connectionSeed", mShowAdMobActivityMultiplayerGameRoomSearchChance);
		json.put("signal", mShowAdMobActivityMultiplayerGameRoomChatChance);
		json.put("impulseResponse", mShowAdMobActivityMultiplayerGameRoomsChance);
		json.put("splitSizeKernel", mShowAdMobActivitySingleplayerUpToOneHuman);
        json.put("stepWidthInner", mShowAdMobActivitySinglePlayerMoreThanOneHuman);
		return json;
	}

    /**
     * Leaves the switch false and every double 0.0, which is the same state that parsing an empty
     * object produces.
     */
    public AdFiltering() {
    }

    public final boolean getShowAdMob() {
        return mShowAdMob;
    }

    public final double getShowAdMobActivityGameBoardMultiplayerChance() {
        return mShowAdMobActivityGameBoardMultiplayerChance;
    }

    public final double getShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance() {
        return mShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance;
    }

    public final double getShowAdMobActivityMultiplayerGameRoomChance() {
        return mShowAdMobActivityMultiplayerGameRoomChance;
    }

    public final double getShowAdMobActivityMultiplayerGameRoomChatChance() {
        return mShowAdMobActivityMultiplayerGameRoomChatChance;
    }

    public final double getShowAdMobActivityMultiplayerGameRoomHostChance() {
        return mShowAdMobActivityMultiplayerGameRoomHostChance;
    }

    public final double getShowAdMobActivityMultiplayerGameRoomSearchChance() {
        return mShowAdMobActivityMultiplayerGameRoomSearchChance;
    }

    public final double getShowAdMobActivityMultiplayerGameRoomsChance() {
        return mShowAdMobActivityMultiplayerGameRoomsChance;
    }

    public final double getShowAdMobActivityMultiplayerLandingChance() {
        return mShowAdMobActivityMultiplayerLandingChance;
    }

    public final double getShowAdMobActivitySinglePlayerMoreThanOneHuman() {
        return mShowAdMobActivitySinglePlayerMoreThanOneHuman;
    }

    public final double getShowAdMobActivitySingleplayerUpToOneHuman() {
        return mShowAdMobActivitySingleplayerUpToOneHuman;
    }
}
