/*
 * Collects the outcome of one cycle: each killed user with the killer and the turn-state index of
 * the kill, plus the winners, each list in the order entries are added. Both getters return the
 * live lists, so callers see and can change the stored entries.
 */
package com.obsabex.landrulemodel.game;

import java.util.ArrayList;
import java.util.List;

public class MasterCoreCycleStats {
    private List<UserKilled> mUsersKilled;
    private List<String> mWinners;

    public MasterCoreCycleStats() {
        mUsersKilled = new ArrayList<>();
        mWinners = new ArrayList<>();
    }

    public void addKilledUser(String usernameKilled, String usernameKiller, long turnStateIndex) {
        mUsersKilled.add(new UserKilled(usernameKilled, usernameKiller, turnStateIndex));
    }

    public void addWinner(String username) {
        mWinners.add(username);
    }

    public List<UserKilled> getUsersKilled() {
        return mUsersKilled;
    }

    public List<String> getWinners() {
        return mWinners;
    }

    /**
     * Holds one kill; its fields are set only in the constructor and have no setters.
     */
    public static class UserKilled {
        private String mUsernameKilled;
        private String mUsernameKiller;
        private long mTurnStateIndex;

        public UserKilled(String usernameKilled, String usernameKiller, long turnStateIndex) {
            mUsernameKilled = usernameKilled;
            mUsernameKiller = usernameKiller;
            mTurnStateIndex = turnStateIndex;
        }

        public long getTurnStateIndex() {
            return mTurnStateIndex;
        }

        public String getUsernameKilled() {
            return mUsernameKilled;
        }

        public String getUsernameKiller() {
            return mUsernameKiller;
        }
    }
}
