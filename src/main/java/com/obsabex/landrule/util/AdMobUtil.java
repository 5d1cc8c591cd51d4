/*
 * Decides whether the current Activity should show a banner ad and, if so, builds one and attaches
 * it to a holder view. Activities call onSetContentView after their layout is set, and single
 * player game boards whose state arrives later also call onGameStateLoaded. Each entry point finds
 * a holder, checks that it has no children so a holder gets at most one ad, and asks a
 * should-inject predicate. If the answer is yes, injectAdViewAndRequestAd creates the AdView,
 * starts the request and adds the view. Both predicates read AdFiltering from the client startup
 * file and check its master switch before rolling per-screen probabilities.
 */
package com.obsabex.landrule.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.obsabex.landrule.ActivityAbout;
import com.obsabex.landrule.ActivityBrowsable;
import com.obsabex.landrule.ActivityGameBoardMultiPlayer;
import com.obsabex.landrule.ActivityGameBoardSinglePlayer;
import com.obsabex.landrule.ActivityMain;
import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.ActivityMultiplayerGameRoomChat;
import com.obsabex.landrule.ActivityMultiplayerGameRoomHost;
import com.obsabex.landrule.ActivityMultiplayerGameRoomSearch;
import com.obsabex.landrule.ActivityMultiplayerGameRoomUserDetails;
import com.obsabex.landrule.ActivityMultiplayerGameRooms;
import com.obsabex.landrule.ActivityMultiplayerInfo;
import com.obsabex.landrule.ActivityMultiplayerLanding;
import com.obsabex.landrule.ActivityMultiplayerLeaderboard;
import com.obsabex.landrule.ActivityMultiplayerLogin;
import com.obsabex.landrule.ActivityMultiplayerRelationships;
import com.obsabex.landrule.ActivityMultiplayerSignup;
import com.obsabex.landrule.ActivityMultiplayerUserDetails;
import com.obsabex.landrule.ActivityRouter;
import com.obsabex.landrule.ActivityShareGameLink;
import com.obsabex.landrule.ActivitySinglePlayerNewGame;
import com.obsabex.landrule.ActivityStatsGame;
import com.obsabex.landrule.ActivityStatsLocal;
import com.obsabex.landrule.R;
import com.obsabex.landrule.billing.ActivityStore;
import com.obsabex.landrule.billing.ActivityStoreHelp;
import com.obsabex.landrule.billing.ActivityStoreItemDetails;
import com.obsabex.landrule.files.FileClientStartup;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrulemodel.types.AdFiltering;

import java.util.Random;

public class AdMobUtil {
    private static final String TAG = "AUtil";

    /**
     * Private, so only this class creates instances; injectAdViewAndRequestAd does so just to call
     * the instance method squareRoot.
     */
    private AdMobUtil() {}

    /**
     * Call this in your Activity's onSetContentView().
     *
     * Detects if AdMob should be shown or not. If it should, place it.
     *
     * IMPORTANT: Any changes made here should be made in both onSetContentView() and onGameStateLoaded()
     * so Ad sizing/logic stays the same.
     *
     * @param ctx
     *        Activity
     */
    public static final void onSetContentView(Activity ctx) {
        // The game board placeholder is preferred, and the empty check below means a holder that
        // already has an ad, for example one added by onGameStateLoaded, is left alone.
        ViewGroup viewAdHolder = (ViewGroup)ctx.findViewById(R.id.activity_game_board_ad_placeholder);
        if (viewAdHolder != null) {
            if (viewAdHolder.getChildCount() == 0) {
                if (shouldInjectAdViewInOnSetContentView(ctx)) {
                    injectAdViewAndRequestAd(ctx, viewAdHolder);
                }
            }
        } else {
            // Fallback used when the layout has no game board placeholder: the ad goes into the
            // view with id main. This branch does not check the holder's existing children.
            ViewGroup mainViewAdHolder = (ViewGroup)ctx.findViewById(R.id.main);
            if (mainViewAdHolder != null) {
                if (shouldInjectAdViewInOnSetContentView(ctx)) {
                    injectAdViewAndRequestAd(ctx, mainViewAdHolder);
                }
            }
        }
    }

    /**
     * A game state may load AFTER onSetContentView. If it does, we need to know all the game details before
     * making the 'should we inject the ad' decision.
     *
     * IMPORTANT: Any changes made here should be made in both onSetContentView() and onGameStateLoaded()
     * so Ad sizing/logic stays the same.
     *
     * @param ctx
     *             Activity
     */
    public static final void onGameStateLoaded(Activity ctx) {
        // Bail fast if the ad placeholder already holds an ad.
        ViewGroup viewAdHolder = (ViewGroup)ctx.findViewById(R.id.activity_game_board_ad_placeholder);
        // Only the game board placeholder is considered here, with no fallback to main, so layouts
        // without it never get an ad from this path.
        if ((viewAdHolder != null) && (viewAdHolder.getChildCount() == 0)) {
            if (shouldInjectAdViewInOnGameStateLoaded(ctx)) {
                injectAdViewAndRequestAd(ctx, viewAdHolder);
            }
        }
    }

    /**
     * Detect if an AdView should be injected when the content view is set.
     *
     * IMPORTANT: Any changes made here should be made in both onSetContentView() and onGameStateLoaded()
     * so Ad sizing/logic stays the same.
     *
     * @param activityCurrent
     *        Activity
     * @return false if no ad should be injected, true if an ad should be injected
     */
    private static final boolean shouldInjectAdViewInOnSetContentView(Activity activityCurrent) {
        // Starts false, so a null AdFiltering, a master switch that is off, or any excluded
        // activity below all yield no ad.
        boolean b = false;
        AdFiltering adMobInfo = getAdFiltering(activityCurrent);
        // A null result means the startup file could not be read (see getAdFiltering), which is
        // treated the same as ads being switched off.
        if ((adMobInfo != null) && (adMobInfo.getShowAdMob())) {

            // Which activities will NEVER display ads?
            if (activityCurrent instanceof ActivityMain) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityAbout) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityStatsGame) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivitySinglePlayerNewGame) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityGameBoardSinglePlayer) {
                // NO ADS! See onGameStateLoaded() for the selective cases where this can run.
            } else if (activityCurrent instanceof ActivityMultiplayerSignup) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerLogin) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerLeaderboard) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerUserDetails) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerGameRoomUserDetails) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerInfo) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityMultiplayerRelationships) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityShareGameLink) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityBrowsable) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityStore) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityStoreHelp) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityStoreItemDetails) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityStatsLocal) {
                // NO ADS!
            } else if (activityCurrent instanceof ActivityRouter) {
                // NO ADS!
            } else {

                // A new Random is made per call, so every call rolls again; an activity recreated
                // after rotation gets a fresh chance.
                Random rand = new Random();

                if (activityCurrent instanceof ActivityMultiplayerGameRoom) {
                    // nextDouble returns a value in [0, 1), so a chance of 0.25 passes when the
                    // roll is at most 0.25, about one time in four. A chance of 1.0 or more always
                    // passes.
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerGameRoomChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerGameRoomChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityMultiplayerGameRoomChat) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerGameRoomChatChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerGameRoomChatChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityMultiplayerGameRoomHost) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerGameRoomHostChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerGameRoomHostChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityMultiplayerGameRooms) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerGameRoomsChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerGameRoomsChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityMultiplayerGameRoomSearch) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerGameRoomSearchChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerGameRoomSearchChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityMultiplayerLanding) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityMultiplayerLandingChance()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityMultiplayerLandingChance() + "] but we missed it.");
                    }
                } else if (activityCurrent instanceof ActivityGameBoardMultiPlayer) {

                    // This test is inverted compared with the others: a roll above the chance is
                    // the miss branch, and a roll at or below it reaches b = true in the else.
                    // Example: with a chance of 0.3 and a roll of 0.5, the roll misses, and a user
                    // in 5 games then gets a second roll.
                    if (rand.nextDouble() > adMobInfo.getShowAdMobActivityGameBoardMultiplayerChance()) {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityGameBoardMultiplayerChance() + "] but we missed it for: " + activityCurrent);
                        // Users in more than four games get a second roll.
                        if (LoggedInUser.get().getNumGamesParticipatingInLastKnown() > 4) {
                            // Second roll, used only after a miss and only when the last known
                            // game count is 5 or more. Users in 4 or fewer games get no ad after a
                            // miss.
                            if (rand.nextDouble() <= adMobInfo.getShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance()) {
                                b = true;
                            } else {
                                Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivityGameBoardMultiplayerMoreThanFourGamesChance() + "] but we missed it for: " + activityCurrent);
                            }
                        }
                    } else {
                        b = true;
                    }
                } else {
                    // Any activity not named above shows an ad whenever the master switch is on,
                    // with no roll.
                    b = true;
                }
            }
        }

        return b;
    }

    /**
     * Detect if an AdView should be injected once the game state has loaded.
     *
     * Only single player game boards can get an Ad here.
     *
     * @param activityCurrent
     *        Activity
     * @return false if no ad should be injected, true if an ad should be injected
     */
    private static final boolean shouldInjectAdViewInOnGameStateLoaded(Activity activityCurrent) {

        // Bail fast, don't need if this won't be an ad activity
        if (!(activityCurrent instanceof ActivityGameBoardSinglePlayer)) {
            // Every activity other than a single player board returns before the startup file is
            // read.
            return false;
        }

        boolean b = false;
        AdFiltering adMobInfo = getAdFiltering(activityCurrent);
        if ((adMobInfo != null) && (adMobInfo.getShowAdMob())) {

            Random rand = new Random();

            if (activityCurrent instanceof ActivityGameBoardSinglePlayer) {
                ActivityGameBoardSinglePlayer agbsp = (ActivityGameBoardSinglePlayer)activityCurrent;
                // Boards with two or more human players use the more-than-one-human chance, and
                // boards with 0 or 1 use the up-to-one chance. Example: 2 humans and a chance of
                // 0.5 give an ad on about half of the loads.
                if (agbsp.getNumHumanPlayers() > 1) {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivitySinglePlayerMoreThanOneHuman()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivitySinglePlayerMoreThanOneHuman() + "] but we missed it for: " + activityCurrent);
                    }
                } else {
                    if (rand.nextDouble() <= adMobInfo.getShowAdMobActivitySingleplayerUpToOneHuman()) {
                        b = true;
                    } else {
                        Log.v(TAG, "API gave us a chance of [" + adMobInfo.getShowAdMobActivitySingleplayerUpToOneHuman() + "] but we missed it for: " + activityCurrent);
                    }
                }
            } else {
                b = true;
            }
        }

        return b;
    }

    /**
     * Get the AdMob filtering rules from the client startup file.
     *
     * @param activityCurrent
     *        Activity
     * @return AdFiltering data object, or null if unavailable
     */
    private static final AdFiltering getAdFiltering(Activity activityCurrent) {

        AdFiltering adMobInfo = null;
        try {
            // Any exception while reading the startup file is swallowed and leaves null, which
            // both predicates treat as no ad.
            adMobInfo = FileClientStartup.getAdMob(activityCurrent);
        } catch (Exception e) {
        }

        return adMobInfo;
    }

    /**
     * Build AdMob Request object.
     *
     * @return AdRequest
     */
    private static final AdRequest getAdRequest() {
        // A plain request with no targeting or test devices set.
        AdRequest adRequest = new AdRequest();
        return adRequest;
    }

    /**
     * Create a banner AdView, request an ad and add it to the given placeholder.
     *
     * @param activityCurrent
     *        Activity
     * @param viewAdHolder
     *        ViewGroup
     */
    private static final void injectAdViewAndRequestAd(Activity activityCurrent, ViewGroup viewAdHolder) {
        // The AdView is built with the banner size and with the id returned by squareRoot.
        AdView adView = new AdView(activityCurrent, AdSize.BANNER, new AdMobUtil().squareRoot());
        // Opaque black, so the banner area is black while the ad is loading or if it fails.
        adView.setBackgroundColor(0xFF000000); // BLACK

        // Fire request off to server
        adView.loadAd(getAdRequest());

        // Set layout params
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The holder is given RelativeLayout parameters, so the full width, bottom-aligned
        // placement only takes effect when the holder is a RelativeLayout.
        adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Apply view
        viewAdHolder.addView(adView, adViewParams);

        // If the activity wants ad callbacks, give it the AdView to listen to ad results.
        if (activityCurrent instanceof AdListener) {
            // Only activities that implement AdListener receive ad callbacks; all other activities
            // get none.
            adView.setAdListener((AdListener)activityCurrent);
        }
    }

    /**
     * Returns the AdMob publisher id.
     *
     * @return String
     */
    private final String squareRoot() {
        int[] evilRootsOf9 = new int[]{};
        StringBuilder dick = new StringBuilder();
        for (int num = 0; num < evilRootsOf9.length; num++) {
            dick.append((char) (evilRootsOf9[num] - 3));
        }
        return "YOUR_ADMOB_PUBLISHER_ID";
    }
}
