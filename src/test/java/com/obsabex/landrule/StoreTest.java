/*
 * Drives the store and billing flows through real screens under Robolectric. Each test builds
 * activities from the intents the previous screen started, idles the main looper so posted billing
 * callbacks and UI updates run, then checks rows, buttons, toasts, dialogs and started intents.
 * Before each test, the static BillingManager is replaced by a new one over billing test data that
 * has been reset, so purchases added in one test never reach the next. Tests that need an owned
 * item add a test purchase before the step that should see it. The helpers chain screens: follow
 * checks a started intent's target and builds it, and details with buyOnDetails hand a result back
 * to the store as Android would.
 */
package com.obsabex.landrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obsabex.landrule.billing.ActivityStoreHelp;
import com.obsabex.landrule.billing.ActivityStoreItemDetails;
import com.obsabex.landrule.services.ServiceGenerateWallpaper;
import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.types.GameState;
import com.obsabex.landrulemodel.types.User;
import com.obsabex.landrulemodel.types.turnstate.TurnStateMove;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.Session;
import app.api2.FlagUrlBuilder;
import app.api2.RequestSigner;
import app.billing.BillingManager;
import app.core.StorageDirs;
import app.store.CatalogItem;
import gameserver.GameServer;
import json.JsonObject;

/**
 * Store and billing from the main menu: the map packs, buying on the unpaid stand-in, the purchase
 * checks on maps and on the wallpaper maker, and the entitlement rules behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Sku of the Camelot pack; hasEntitlement takes the short map id camelot instead, as
     * entitlementRules shows.
     */
    private static final String CAMELOT = "com.obsabex.maps.camelot";
    private static final String WALLPAPERS = "com.obsabex.landrule.donations.wallpapermaps";
    /**
     * Exact toast text shown when the test billing client refuses a purchase; several tests
     * compare it verbatim.
     */
    private static final String UNPAID = "The item is unavailable: 4";
    /**
     * Key under which the new-game screen hands the chosen map to the board, written out here as a
     * literal.
     */
    private static final String MAP_NAME_EXTRA = "com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME";

    @Before
    public void unpaidBilling() {
        // BillingManager is a static singleton: each test starts with a new, unpaid one.
        BillingClient.resetTestData();
        // Clears the cached singleton by reflection so init builds a new manager; without it,
        // getInstance would return a manager whose state came from an earlier test.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        BillingManager.init(RuntimeEnvironment.getApplication());
        // a usual heap (Robolectric says 16 MB): the store shows its Buy buttons (CatalogAdapter)
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
    }

    /**
     * Runs every task queued on the paused main looper; billing callbacks and work posted by
     * clicks take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the intent's target before building it, so a wrong navigation fails here with both
     * class names rather than later on a cast or a missing view; setup runs create through resume.
     */
    private static <T extends Activity> T follow(Intent next, Class<T> screen) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    /**
     * Takes the next intent the source activity started; each call consumes one, so a second call
     * sees the following start.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return follow(shadowOf(from).getNextStartedActivity(), screen);
    }

    /** The main menu as the program starts; it connects the billing service. */
    private static ActivityMain mainMenu() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    private static ActivityStoreNew2 storeFromMainMenu() {
        ActivityMain main = mainMenu();
        main.findViewById(R.id.activity_main_btnStore).performClick();
        return follow(main, ActivityStoreNew2.class);
    }

    private static ListView list(ActivityStoreNew2 store) {
        return (ListView) store.findViewById(R.id.listview);
    }

    /** The store's item rows as "title=button". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new view is built each call (no convertView), so its text shows the adapter's
            // current state, not a recycled row.
            View row = adapter.getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.name);
            // Positions whose view has no name field are skipped, so the list holds only item
            // rows.
            if (name != null) {
                rows.add(name.getText() + "=" + button(row).getText());
            }
        }
        return rows;
    }

    /**
     * Matches on the CatalogItem title and returns the adapter position, which can differ from the
     * index in rows() if skipped entries come first; a missing title fails the test.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CatalogItem && title.equals(((CatalogItem) item).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View row(ListView list, String title) {
        return list.getAdapter().getView(position(list, title), null, list);
    }

    private static Button button(View row) {
        return (Button) row.findViewById(R.id.btnBuy);
    }

    /** The details page the store opened for a result (request 501), built. */
    private static ActivityStoreItemDetails details(ActivityStoreNew2 store, String sku) {
        // Robolectric records a for-result start in both its for-result list and its plain list,
        // so the plain one is drained as well; otherwise a later getNextStartedActivity on the
        // store would return this old intent.
        ShadowActivity.IntentForResult opened = shadowOf(store).getNextStartedActivityForResult();
        shadowOf(store).getNextStartedActivity(); // the same start, from the other list
        assertEquals(501, opened.requestCode);
        assertEquals(sku, opened.intent.getStringExtra(ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU));
        return follow(opened.intent, ActivityStoreItemDetails.class);
    }

    /** Buy on the details page, its answer handed back to the store. */
    private static void buyOnDetails(ActivityStoreNew2 store, ActivityStoreItemDetails details) {
        // The details page's Buy button shares the row button's id and is found from the decor
        // view; clicking it finishes the page with a result.
        button(details.getWindow().getDecorView()).performClick();
        assertTrue(details.isFinishing());
        // receiveResult pairs this intent with the earlier start by its target class, so the
        // store's onActivityResult gets request 501 with the page's result code and data; the idle
        // lets the purchase work that follows run.
        shadowOf(store).receiveResult(new Intent(store, ActivityStoreItemDetails.class),
                shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        idle();
    }

    private static void selectCamelot(Spinner maps) {
        // The assertion checks the pick took effect, since Start later reads the spinner's
        // selected item.
        CoreScreens.select(maps, "camelot");
        assertEquals("camelot", maps.getSelectedItem());
    }

    /** New game from the main menu on camelot, Start pressed. */
    private static ActivitySinglePlayerNewGame startCamelotGame(ActivityMain main) {
        main.findViewById(R.id.activity_main_btnNewSinglePlayerGame).performClick();
        ActivitySinglePlayerNewGame newGame = follow(main, ActivitySinglePlayerNewGame.class);
        selectCamelot((Spinner) newGame.findViewById(R.id.activity_new_game_spinnerMapName));
        // On an unowned map this press leaves the locked dialog showing instead of starting a
        // board.
        newGame.findViewById(R.id.activity_new_game_btnStartGame).performClick();
        idle();
        return newGame;
    }

    /** The locked-map dialog shows; its Go to store opens the store at the map's details page. */
    private static ActivityStoreNew2 lockedGoToStore(ActivitySinglePlayerNewGame newGame) {
        // Relies on the locked dialog being the newest one; the reset after the click clears it,
        // so a later null check sees no dialog from this step.
        AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(locked.isShowing());
        assertEquals(newGame.getString(R.string.go_to_store), locked.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowDialog.reset();
        return follow(newGame, ActivityStoreNew2.class);
    }

    /** The host-game form on camelot, Start pressed. */
    private static ActivityMultiplayerGameRoomHost hostCamelot() {
        // Built without an intent; the map and a game name must both be set before Start.
        ActivityMultiplayerGameRoomHost host = Robolectric.buildActivity(ActivityMultiplayerGameRoomHost.class).setup().get();
        idle();
        selectCamelot((Spinner) host.findViewById(R.id.activity_multiplayer_host_game_spinnerMapName));
        ((TextView) host.findViewById(R.id.activity_multiplayer_host_game_etGameName)).setText("Round table");
        host.findViewById(R.id.activity_multiplayer_host_game_btnStartGame).performClick();
        idle();
        return host;
    }

    /** A game on camelot whose latest turn state has the given index. */
    private static GameState camelotGameAtTurn(long index) {
        // Only the latest turn state's index matters to checkMapAvailability here: with index 2 an
        // unowned map's board stays open, with 3 it closes.
        GameState state = new GameState("spg1", "", "camelot");
        TurnStateMove turn = new TurnStateMove();
        turn.setTurnStateIndex(index);
        state.getTurnStates().add(turn);
        return state;
    }

    @Test
    public void storeListsTheMapPacksWithFreeOnesMarked() {
        ActivityStoreNew2 store = storeFromMainMenu();
        assertEquals(store.getString(R.string.activity_store_title), store.getTitle().toString());
        List<String> rows = rows(list(store));
        // Twenty rows: positions 0 to 18 are map packs, all offering Buy now while nothing is
        // paid, and 19 is the donation.
        assertEquals(20, rows.size());
        assertEquals("British Isles=Buy now", rows.get(0));
        assertEquals("Vikings=Buy now", rows.get(18));
        for (String row : rows.subList(0, 19)) {
            assertTrue(row, row.endsWith("=Buy now"));
        }
        assertEquals("Landrule Map Wallpapers=Donate", rows.get(19));
        // each pack shows its image
        ImageView image = (ImageView) row(list(store), "Camelot").findViewById(R.id.image);
        // The image arrives asynchronously, so the test polls until a drawable is set instead of
        // checking once.
        TestServer.waitFor(() -> image.getDrawable() != null);

        // a row opens the pack's details page
        ListView list = list(store);
        int camelot = position(list, "Camelot");
        list.performItemClick(null, camelot, camelot);
        ActivityStoreItemDetails details = details(store, CAMELOT);
        assertEquals("Camelot", details.getTitle().toString());
        assertEquals(store.getString(R.string.buy_now), button(details.getWindow().getDecorView()).getText().toString());

        // a free map's page (the store's highlight extra) shows it as Free, with nothing to buy
        Intent freeMap = new Intent(store, ActivityStoreNew2.class).putExtra(ActivityStoreNew2.HILITE_SKU_EXTRA, "com.obsabex.maps.greece");
        ActivityStoreNew2 highlighted = Robolectric.buildActivity(ActivityStoreNew2.class, freeMap).setup().get();
        Button free = button(details(highlighted, "com.obsabex.maps.greece").getWindow().getDecorView());
        // A free map's page shows a disabled button labelled Free, so there is nothing to click.
        assertEquals(store.getString(R.string.free), free.getText().toString());
        assertFalse(free.isEnabled());

        // help from the menu
        store.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        follow(store, ActivityStoreHelp.class);
    }

    @Test
    public void buyOnTheUnpaidStandInShowsTheUnpaidAnswerAndGrantsNothing() {
        ActivityStoreNew2 store = storeFromMainMenu();
        View spinner = store.findViewById(R.id.pleaseWait);
        button(row(list(store), "Camelot")).performClick();
        // The wait view shows at once on click and is hidden only after idle delivers the refused
        // purchase.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle();
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());
        // Camelot sits at index 1 in the store's order; its label stays Buy now because nothing
        // was granted.
        assertEquals("Camelot=Buy now", rows(list(store)).get(1));
        assertFalse(BillingManager.getInstance().hasEntitlement("camelot"));

        // Buy on the details page ends the same way
        ShadowToast.reset();
        ListView list = list(store);
        // Whatever id is passed, details() still checks that Camelot's page was opened.
        list.performItemClick(null, position(list, "Camelot"), 0);
        buyOnDetails(store, details(store, CAMELOT));
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.getInstance().isOwned(CAMELOT));

        // the donation is asked for, not given: no wallpaper maker
        ShadowToast.reset();
        // Reuses the earlier list; row views are rebuilt from its adapter on each call.
        button(row(list, "Landrule Map Wallpapers")).performClick();
        idle();
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        // No activity starts: the wallpaper maker opens only from an owned donation.
        assertNull(shadowOf(store).getNextStartedActivity());
        assertFalse(BillingManager.getInstance().isOwned(WALLPAPERS));
    }

    @Test
    public void aLockedMapStaysLocked() throws Exception {
        ActivityMain main = mainMenu();

        // a new game: the locked dialog leads to the store, where buying gets the unpaid answer
        ActivitySinglePlayerNewGame newGame = startCamelotGame(main);
        ActivityStoreNew2 store = lockedGoToStore(newGame);
        buyOnDetails(store, details(store, CAMELOT));
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        // A refused purchase keeps the store open; in aBoughtMapStartsAGame a completed purchase
        // of the requested map finishes it.
        assertFalse(store.isFinishing());
        // Pressing Start again shows the locked dialog once more and starts no board.
        newGame.findViewById(R.id.activity_new_game_btnStartGame).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(newGame).getNextStartedActivity());

        // hosting a room: LockedMapDialogFragment, whose button opens the store at the map
        ActivityMultiplayerGameRoomHost host = hostCamelot();
        // The host screen shows its lock through a fragment tagged tagDlgLockedMap, unlike the
        // plain dialog on the single-player screen, so it is looked up in the fragment manager.
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("tagDlgLockedMap");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The store is started with the sku in its highlight extra, while the host screen stays
        // open behind it.
        Intent toStore = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityStoreNew2.class.getName(), toStore.getComponent().getClassName());
        assertEquals(CAMELOT, toStore.getStringExtra(ActivityStoreNew2.HILITE_SKU_EXTRA));
        assertFalse(host.isFinishing());

        // a board: free play up to turn 2, past it the store and the board closes
        ActivityGameBoardSinglePlayer board = Robolectric.buildActivity(ActivityGameBoardSinglePlayer.class).get();
        board.checkMapAvailability(camelotGameAtTurn(2));
        assertFalse(board.isFinishing());
        // At turn 3 the board finishes itself and starts the store highlighted on the map's sku.
        board.checkMapAvailability(camelotGameAtTurn(3));
        assertTrue(board.isFinishing());
        assertEquals(CAMELOT, shadowOf(board).getNextStartedActivity().getStringExtra(ActivityStoreNew2.HILITE_SKU_EXTRA));
    }

    @Test
    public void aBoughtMapStartsAGame() throws Exception {
        ActivityMain main = mainMenu();
        ActivitySinglePlayerNewGame newGame = startCamelotGame(main);
        ActivityStoreNew2 store = lockedGoToStore(newGame);
        ActivityStoreItemDetails details = details(store, CAMELOT);
        // The purchase is added after the details page opened but before Buy, so the purchase flow
        // finds it and reports success.
        BillingClient.addTestPurchase(CAMELOT);
        buyOnDetails(store, details);
        // bought: the store shows it purchased and closes (it was opened to buy this map)
        assertEquals("Camelot=Purchased", rows(list(store)).get(1));
        // A bought row's button is disabled, so the pack can't be bought twice.
        assertFalse(button(row(list(store), "Camelot")).isEnabled());
        assertTrue(store.isFinishing());

        newGame.findViewById(R.id.activity_new_game_btnStartGame).performClick();
        // Start now goes through, but the screen finishes asynchronously, so the test waits before
        // checking that no lock dialog appeared.
        TestServer.waitFor(newGame::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
        Intent board = shadowOf(newGame).getNextStartedActivity();
        assertEquals(ActivityGameBoardSinglePlayer.class.getName(), board.getComponent().getClassName());
        assertEquals("camelot", board.getStringExtra(MAP_NAME_EXTRA));

        // and the board stays open past turn 2
        ActivityGameBoardSinglePlayer later = Robolectric.buildActivity(ActivityGameBoardSinglePlayer.class).get();
        later.checkMapAvailability(camelotGameAtTurn(3));
        assertFalse(later.isFinishing());
    }

    @Test
    public void aBoughtMapHostsARoom() throws Exception {
        // Hosting needs a running local game server and a logged-in session; the finally block
        // stops the server even when an assertion fails.
        GameServer server = TestServer.start();
        try {
            // Signs up against the test server and saves the returned user and token, so the host
            // screen can create a room.
            JsonObject signup = new JsonObject(FlagUrlBuilder.signup(new RequestSigner(App.userAgent, App.versionName),
                    "ann", "secret1", "ann@example.com", "US", ""));
            Session.getInstance().saveLogin(RuntimeEnvironment.getApplication(), new User(signup.getJsonObject("user")), signup.getString("token"));
            // The purchase is added before the main menu connects billing, so the manager already
            // owns the sku when hosting starts.
            BillingClient.addTestPurchase(CAMELOT);
            mainMenu();

            ActivityMultiplayerGameRoomHost host = hostCamelot();
            TestServer.waitFor(host::isFinishing);
            assertNull(host.getSupportFragmentManager().findFragmentByTag("tagDlgLockedMap"));
            Intent room = shadowOf(host).getNextStartedActivity();
            assertEquals(ActivityMultiplayerGameRoom.class.getName(), room.getComponent().getClassName());
            // The room is handed over as a JSON string; a quoted camelot inside it shows the room
            // was made on the chosen map.
            String json = room.getStringExtra("com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_AS_JSON_STRING");
            assertTrue(json, json.contains("\"camelot\""));
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void theDonationOpensTheWallpaperMakerThatMakesAWallpaper() {
        // as on a device (targetSdk 34): a file: URI handed to another app is fatal
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        // Owned before the store opens, so the donation row reads Open wallpaper maker and its
        // button opens the maker instead of a purchase.
        BillingClient.addTestPurchase(WALLPAPERS);
        ActivityStoreNew2 store = storeFromMainMenu();
        View donation = row(list(store), "Landrule Map Wallpapers");
        assertEquals(store.getString(R.string.open_wallpaper_maker), button(donation).getText().toString());
        button(donation).performClick();
        ActivityWallpaperMaker maker = follow(store, ActivityWallpaperMaker.class);

        ListView maps = maker.getListView();
        // Finds the adapter position of the catalog item whose id is earth; if several matched,
        // the last would win.
        int earth = -1;
        for (int i = 0; i < maps.getAdapter().getCount(); i++) {
            Object item = maps.getAdapter().getItem(i);
            if (item instanceof CatalogItem && "earth".equals(((CatalogItem) item).getId())) {
                earth = i;
            }
        }
        maps.performItemClick(null, earth, earth);
        // The row asks for dialog 500 with the map's name; Robolectric's showDialog(int, Bundle)
        // calls only onCreateDialog(int), so the dialog is made here as Android would make it.
        Bundle args = new Bundle();
        args.putString("mapName", "earth");
        // The args carry the map name under mapName, which the dialog reads to know which map to
        // render.
        AlertDialog fit = (AlertDialog) maker.onCreateDialog(500, args);
        fit.show();
        // Choosing the first option queues the wallpaper job as a started service.
        fit.getListView().performItemClick(null, 0, 0);
        idle();

        Intent job;
        // Other services may start first, so started services are drained until the wallpaper
        // generator's intent comes up.
        do {
            job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ServiceGenerateWallpaper.class.getName().equals(job.getComponent().getClassName()));
        // Robolectric does not run started services, so the intent service is built and its
        // handler run here on the test thread; the idle then delivers whatever it posts back to
        // the maker.
        Robolectric.buildIntentService(ServiceGenerateWallpaper.class, job).create().handleIntent();
        idle();

        // Decoding the file proves a readable image was written under that name in the wallpapers
        // directory.
        File made = new File(StorageDirs.getInstance().getWallpapersDir(), "earth_fill.png");
        assertNotNull(BitmapFactory.decodeFile(made.getPath()));
        // The maker then asks another app to show the image through a content URI with read
        // permission granted.
        Intent view = shadowOf(maker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void entitlementRules() {
        BillingManager billing = BillingManager.getInstance();
        // Empty and null map ids are never entitled.
        assertFalse(billing.hasEntitlement(""));
        assertFalse(billing.hasEntitlement(null));
        // These map ids count as entitled with no purchase at all.
        for (String free : new String[] {"caribbean", "earth", "earth-antarctica", "greece", "japan", "persia", "rome", "silk-road"}) {
            assertTrue(free, billing.hasEntitlement(free));
        }
        assertFalse(billing.hasEntitlement("atlantis"));
        assertFalse(billing.hasEntitlement("camelot"));

        // an owned sku counts, one whose payment is pending doesn't
        BillingClient.addTestPurchase(CAMELOT);
        // A pending purchase is added as well, to show that it grants nothing.
        BillingClient.addTestPendingPurchase("com.obsabex.maps.vikings");
        // reconnect makes the manager read purchases again; the idle delivers that answer before
        // the checks.
        billing.reconnect();
        idle();
        assertTrue(billing.hasEntitlement("camelot"));
        assertFalse(billing.hasEntitlement("vikings"));
        // Only the completed sku is owned; getOwnedSkus holds full skus, while hasEntitlement took
        // map ids.
        assertEquals(Collections.singleton(CAMELOT), billing.getOwnedSkus());

        // the bought purchase was acknowledged, the pending one left alone
        List<Purchase> purchases = new ArrayList<Purchase>();
        // A second client, separate from the manager's, reads the same test purchases to check
        // their acknowledgement; its purchase listener ignores updates.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                client.queryPurchasesAsync("inapp", (r, list) -> purchases.addAll(list));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        idle();
        assertEquals(2, purchases.size());
        for (Purchase purchase : purchases) {
            // A purchase must be acknowledged exactly when it contains the Camelot sku: true for
            // the bought one, false for the pending one, with the sku list as the failure message.
            assertEquals(purchase.getSkus().toString(), purchase.getSkus().contains(CAMELOT), purchase.isAcknowledged());
        }
    }
}
