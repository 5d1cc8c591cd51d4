/*
 * Shows a game map inside an abstract Android activity and drives its loading. onCreate needs both
 * the game key and map name extras and finishes if either is absent or the map is not present.
 * onResume builds the UI, and the map view's first non-zero size change starts a background
 * MapBuildTask, which loads or renders the map bitmap and its MapConfig. onMapBuilt then turns
 * those into a ControlStrip and a SellaVexController. isLoading is set before and cleared after
 * the build, with onStateUpdated called each time, while subclasses supply state handling, board
 * style, fullscreen choice and controller hooks.
 */
package com.obsabex.landrule;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsabex.landrule.store.ActivityStoreNew2;
import com.obsabex.landrulemodel.types.GameState;

import app.billing.BillingManager;
import app.billing.DebugLog;
import app.map2.MapConfig;
import app.core.StorageDirs;
import app.map.AppSettings;
import app.map.BitFlags;
import app.map.ErrorToast;
import app.map.Logger;
import app.map.MapDownloader;
import app.sellavex.ControlStrip;
import app.sellavex.SellaVexController;
import app.sellavex.MapLoader;
import app.sellavex.ZoomImageView;
import app.sellavex.ZoomableView;
import app.render.DisplayScale;
import app.render.MapRenderUtils;
import account.Session;
import app.store.StoreCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The activity passes itself to the controller twice in onMapBuilt, once as the turn command
 * sender and once as the board overlay renderer.
 */
public abstract class GameBoardActivity extends ActivityBase 
  implements SellaVexController.TurnCommandSender, 
             SellaVexController.BoardOverlayRenderer {
  /**
   * Stays null until onMapBuilt runs and is set back to null by releaseResources; onResume and the
   * size listener read null as meaning the board still has to be built.
   */
  private SellaVexController mapController;
  private ZoomableView mapView;
  private LinearLayout controlStrip;
  private LinearLayout controlStripPanel1;
  private LinearLayout controlStripPanel2;
  private TextView controlStripPanel2Message;
  private TextView glassText;
  private View glassView;
  private View glassColorStripTop;
  private View glassColorStripBottom;
  private View zoomButtons;
  /**
   * True from onPreExecute until onBuildComplete finishes, and exposed to subclasses through
   * isLoading() so they can show progress in onStateUpdated.
   */
  private boolean isLoading;
  private String gameKey;
  private String mapName;
  /**
   * The most recently started build task, kept so releaseResources and onConfigurationChanged can
   * detach it from this activity.
   */
  private MapBuildTask mapBuildTask;
  
  /**
   * Builds the map on a background thread and returns either {MapConfig, Bitmap} or null, in which
   * case the cause is kept in error for the UI-thread callback.
   */
  private class MapBuildTask 
  extends AsyncTask<Void, Void, Object[]> {
    /**
     * Can be cleared through setActivity(null), and every UI-thread callback checks for that and
     * returns without touching any views.
     */
    private GameBoardActivity activity;
    private String mapName;
    private int bitmapHeight;
    /**
     * Set during the background build when the rendered map had to be shrunk or came out too tall,
     * and reported as analytics events once the build is complete.
     */
    private boolean widthClamped;
    private boolean heightClamped;
    private int requestedWidth;
    private Exception error;
    
    public MapBuildTask(GameBoardActivity activity, String mapName, int bitmapHeight, int requestedWidth) {
      this.activity = activity;
      this.mapName = mapName;
      this.bitmapHeight = bitmapHeight;
      widthClamped = false;
      heightClamped = false;
      this.requestedWidth = requestedWidth;
    }
    
    /**
     * Runs on the UI thread. onMapBuilt must run before isLoading is cleared, so that
     * onStateUpdated already sees the new controller.
     */
    protected void onBuildComplete(Object[] results) {
      Logger.warn("ActivityGameBoard", "TaskBuildSellaVexComponents complete.");
      
      if(this.activity == null)
        return;
      
      if(results == null) {
        ErrorToast.showError(this.activity, this.error);
      } else {
        MapConfig mapConfig = (MapConfig)results[0];
        Bitmap mapBitmap = (Bitmap)results[1];
        this.activity.onMapBuilt(mapConfig, mapBitmap);
      }

      this.activity.isLoading = false;
      this.activity.onStateUpdated();
      
      // Both events report the originally requested bitmapHeight, not the height the bitmap was
      // actually rendered at.
      if(this.widthClamped) {
        this.activity.trackEvent(
            "bmpTooBigWidth: " + this.mapName, 
            Build.MODEL, 
            String.valueOf(this.bitmapHeight),
            0);
      }
      if(this.heightClamped) {
        this.activity.trackEvent(
            "bmpTooBigHeight: " + this.mapName, 
            Build.MODEL, 
            String.valueOf(this.bitmapHeight),
            0);
      }
    }      
      
    /**
     * Makes sure the map assets are cached, then either delegates to MapDownloader or renders the
     * map itself, reusing a cached thumbnail when its height matches. Any exception ends in a null
     * return, with the exception kept in error.
     */
    protected Object[] buildMapComponents(Void... dummy) {
        try {
          // Make sure the map assets exist
          Logger.warn("ActivityGameBoard", "In background, checking if we need to create the map assets for [" + this.mapName + "].");
          MapDownloader.updateMapCache(this.activity, this.mapName);
          
          // Then render the map image at the height needed
          Logger.warn("ActivityGameBoard", "  Moving onto rendering of actual map asset.");
          Logger.warn("ActivityGameBoard", "  mHeightForBitmap: " + this.bitmapHeight);
          
          // For these named maps the whole build goes through MapDownloader.loadMapComponents with
          // a 2048 limit, and the thumbnail cache below is skipped.
          if(            
              "british_isles".equals(this.mapName) ||
              "camelot".equals(this.mapName) ||
              "european_strongholds".equals(this.mapName) ||
              "india".equals(this.mapName) ||
              "japan".equals(this.mapName) ||
              "kaladon".equals(this.mapName) ||
              "new_england".equals(this.mapName) ||
              "north_america".equals(this.mapName) ||
              "north_sea".equals(this.mapName) ||
              "river_forts".equals(this.mapName) ||
              "silk-road".equals(this.mapName) ||
              "south_america".equals(this.mapName) ||
              "southeast_europe".equals(this.mapName) ||
              "south_seas".equals(this.mapName) ||
              "tropica".equals(this.mapName) ||
              "vikings".equals(this.mapName)              
            ) {
              return MapDownloader.loadMapComponents(
                  this.activity,
                  this.mapName, 
                  this.bitmapHeight, 
                  this.requestedWidth,
                  2048);
          }          
          
          // Reuse the cached map image only if it has the required height
          File mapThumbnailFile = StorageDirs.getInstance().getMapThumbnailFile(this.mapName);
          Bitmap bitmap = null;          
          // A cached thumbnail is kept only when its height equals the requested height; otherwise
          // it is recycled and discarded, so a new view height forces a fresh render.
          if(mapThumbnailFile.exists()) {
            bitmap = BitmapFactory.decodeFile(mapThumbnailFile.getAbsolutePath());        
            if(bitmap != null && bitmap.getHeight() != this.bitmapHeight) {
              bitmap.recycle();
              bitmap = null;
            }
          }
          
          MapConfig mapConfig = null;
          // Cache miss: the map is loaded with the true flag, rendered at the requested height in
          // RGB_565 and written back as the thumbnail.
          if(bitmap == null) {
            Logger.warn("ActivityGameBoard", "Map bitmap not available, or was an incorrect size, need to generate it now.");
            
            mapConfig = new MapConfig(this.mapName, MapLoader.load(this.activity, this.mapName, true));
            
            // Generate a normalized scale image
            bitmap = MapRenderUtils.renderToBitmapHeight(mapConfig.getDocument(), this.bitmapHeight, Bitmap.Config.RGB_565);
            
            // We need to check that the bitmap is not too wide.  If it is, then we need to shorten it
            if(bitmap.getWidth() > 2048) {
              // The map is re-rendered at a height scaled to bring the width down to 2048. For
              // example, a 3000x1000 render gives ratio 2048/3000 ≈ 0.683 and a new height of 682,
              // which re-renders at about 2046 pixels wide.
              float ratio = 2048 / (float)bitmap.getWidth();              
              int newBitmapHeight = (int)(bitmap.getHeight() * ratio);
              bitmap = MapRenderUtils.renderToBitmapHeight(mapConfig.getDocument(), newBitmapHeight, Bitmap.Config.RGB_565);
              this.widthClamped = true;
            }
            
            // A bitmap taller than 2048 is only flagged for the event; it is not shrunk.
            if(bitmap.getHeight() > 2048) {
              this.heightClamped = true;
            }
            
            // A failed write is only logged and the rendered bitmap is still returned, so the next
            // build finds no usable thumbnail and renders again.
            try {
              OutputStream out = new FileOutputStream(mapThumbnailFile);
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
              out.close();
            } catch(Exception e) {
              Logger.error("ActivityGameBoard", "Error persisting rendered map png to disk while building map components.", e);
            }
          } else {
            Logger.info("ActivityGameBoard", "Map bitmap was available, don't need to regenerate it.");
            // The false flag here versus true in the branch above is the only difference between
            // the two MapLoader.load calls; the cached-bitmap path only needs the data scaled to the
            // existing image.
            mapConfig = new MapConfig(this.mapName, MapLoader.load(this.activity, this.mapName, false));
            
            // Generate a normalized scale image
            MapRenderUtils.applyScale(mapConfig.getDocument(), this.bitmapHeight);            
          }
          
          // Runs on both branches, after the document has been loaded and scaled.
          mapConfig.readChipSizes();
          
          return new Object[] {mapConfig, bitmap};
        } catch (Exception ex) {
          Logger.error("ActivityGameBoard", "Error building sellavex components.", ex);
          this.error = ex;
        }
        return null;
    }
    
    /**
     * Detaching lets the task finish or be cancelled without reaching into an activity that is
     * going away.
     */
    public void setActivity(GameBoardActivity activity) {
      this.activity = activity;
    }
    
    @Override
    protected Object[] doInBackground(Void... dummy) {
      return this.buildMapComponents(dummy);
    }
    
    @Override
    protected void onPostExecute(Object[] results) {
      this.onBuildComplete(results);
    }
    
    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the background work starts, so subclasses can show the
      // loading state immediately.
      if(this.activity == null)
        return;
      
      this.activity.isLoading = true;
      this.activity.onStateUpdated();
    }
  }
  
  /**
   * Makes checkMapAvailability do its entitlement check at most once per activity instance; it is
   * reset in onCreate.
   */
  private boolean skuChecked;
  
  /**
   * When neither the portrait setting nor the landscape setting is on, the requested orientation
   * is left as it is.
   */
  private void applyOrientation() {
    final int orientation;
    if (AppSettings.getInstance().isPortrait()) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    } else if (AppSettings.getInstance().isLandscape()) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    } else {
      return;
    }
    setRequestedOrientation(orientation);
  }
  
  /**
   * Bound to the zoom-in button by updateZoomButtons; the clicked view is not used.
   */
  private void zoomIn(View v) {
    mapView.recycleImage();
  }
  
  /**
   * Bound to the zoom-out button by updateZoomButtons; the clicked view is not used.
   */
  private void zoomOut(View v) {
    mapView.reset();
  }
  
  /**
   * Subclasses get onMapClosing while the controller is still alive, before it is disposed with
   * true. The build task is detached before it is cancelled, so a late callback cannot touch this
   * activity.
   */
  private void releaseResources() {
    if (mapController != null) {
      onMapClosing();
      mapController.dispose(true);
      mapController = null;
    }
    if (mapBuildTask != null) {
      mapBuildTask.setActivity(null);
      mapBuildTask.cancel(true);
    }
  }

  /**
   * Wires up the views from the layout and installs the map view. It does not build the map; that
   * starts from the map view's size listener.
   */
  private void buildUi() {
    Logger.warn("ActivityGameBoard", "buildUi()");

    LinearLayout mapPlaceholder = (LinearLayout)findViewById(R.id.activity_game_board_map_placeholder);
    // Clearing the placeholder keeps repeated buildUi calls, one per resume without a controller,
    // from stacking several map views.
    mapPlaceholder.removeAllViews();

    // By default, the full strip and panel 1 will be visible
    controlStrip = (LinearLayout)findViewById(R.id.activity_game_board_control_strip);
    controlStripPanel1 = (LinearLayout)findViewById(R.id.activity_game_board_control_strip_panel_1);
    controlStripPanel2 = (LinearLayout)findViewById(R.id.activity_game_board_control_strip_panel_2);
    controlStripPanel2Message = (TextView)findViewById(R.id.activity_game_board_control_strip_panel_2_message);
    controlStripPanel1.setVisibility(View.VISIBLE);
    controlStripPanel2.setVisibility(View.GONE);
    
    TextView shotClock = (TextView)findViewById(R.id.activity_game_board_control_strip_shot_clock);
    shotClock.setVisibility(supportsShotClock() ? View.VISIBLE : View.GONE);
    
    // The render type chooses the view implementation: 1 and 2 select two different ZoomImageView
    // classes, and 0 or any other value throws. The same type is passed on to the controller in
    // onMapBuilt.
    switch (AppSettings.getInstance().getRenderType()) {
      case 0:
        throw new IllegalStateException("Unsupported original type: " + AppSettings.getInstance().getRenderType());
      case 1:
        mapView = new ZoomImageView(this);
        break;
      case 2:
        mapView = new app.zoomview.ZoomImageView(this);
        break;
      default:
        throw new IllegalStateException("Unknown type: " + AppSettings.getInstance().getRenderType());
    }
    mapView.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    mapPlaceholder.addView(mapView);
    
    mapView.setOnSizeChangedListener(new ZoomableView.SizeChangedListener() {
      @Override
      public void onSizeChanged(int width, int height) {    
        Logger.warn("ActivityGameBoard", "OnSizeChangeListener(): " + width + " x " + height);
        
        // The map can't be built until the view has a real size
        if (width == 0 || height == 0) {
          Logger.warn("ActivityGameBoard", "Sizes cannot be zero: " + mapView.getWidth() + ", " + mapView.getHeight());
          return;
        }
        
        // Use the widget's height as the basis for calculating our assumption
        int heightForBitmap = height;
        
        // Build the map components once, when no controller exists yet
        if(mapController == null) {
          // The bitmap height follows the view height, and the requested width is the larger of
          // the two sides. For example, a 1920x1080 view asks for height 1080 and width 1920, and
          // a 1080x1920 view asks for height 1920 and width 1920.
          mapBuildTask = new MapBuildTask(
              GameBoardActivity.this,
              mapName, 
              heightForBitmap, 
              Math.max(width, height));
          mapBuildTask.execute(new Void[0]);
        }
        
        // Runs on every non-zero size change, even when no build starts, so the zoom buttons keep
        // clearing the control strip.
        updateZoomPadding();
      }
    });
    
    glassView = findViewById(R.id.activity_game_board_glass);
    glassView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onGlassClicked();
      }
    });
    glassText = (TextView)findViewById(R.id.activity_game_board_glass_text);
    glassColorStripTop = findViewById(R.id.activity_game_board_glass_color_strip_top);
    glassColorStripBottom = findViewById(R.id.activity_game_board_glass_color_strip_bottom);
    zoomButtons = findViewById(R.id.activity_game_board_zoom_buttons);
    // The controller is usually still null here, so the zoom buttons start out hidden; onMapBuilt
    // calls this again once the controller exists.
    updateZoomButtons();

    onStateUpdated();
  }
    
  /**
   * An empty hook that subclasses override to react to taps on the glass overlay.
   */
  protected void onGlassClicked() {

  }

  /**
   * Reapplies the orientation setting and detaches any running build task, whose completion
   * callback will then return without updating this activity.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyOrientation();
    if (mapBuildTask != null) {
      mapBuildTask.setActivity(null);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game_board);
    Logger.warn("ActivityGameBoard", "onCreate()");

    // The density is updated before any layout or map scaling that depends on it.
    DisplayScale.getInstance().updateDensity(this);

    this.isLoading = false;
    this.skuChecked = false;

    Intent intent = getIntent();
    // Both the game key and the map name extras are required; without them the activity finishes
    // before any billing setup.
    if (intent.hasExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY")
        && intent.hasExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME")) {
      this.gameKey = intent.getStringExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY");
      this.mapName = intent.getStringExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME");
      // When the named map is not available, the user sees a toast and the return skips the
      // orientation and billing setup.
      if (!MapDownloader.mapExists(this, this.mapName)) {
        Toast.makeText(this, getString(R.string.missing_map), Toast.LENGTH_LONG).show();
        finish();
        return;
      }     
      applyOrientation();
      BillingManager.init(this);
      BillingManager.getInstance().reconnect();
    } else {
      Logger.warn("ActivityGameBoard", "ActivityGameBoard requires game ID and map name in intent extras.");
      finish();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseResources();
  }

  @Override
  public void onPause() {
    super.onPause();
    Logger.warn("ActivityGameBoard", "onPause()");
    
    // When the activity is finishing, everything is released. When it is only backgrounded,
    // dispose(false) keeps the controller, so onResume can call resume instead of rebuilding the
    // board.
    if (isFinishing()) {
      // We're being killed.
      releaseResources();
    } else {
      // We're being backgrounded, we can skip a lot of building next time.
      if (mapController != null) {
        mapController.dispose(false);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();    
    Logger.warn("ActivityGameBoard", "onResume()");
    // On the first resume, or after a release, the UI is built, and the map build then waits for
    // the view's size callback.
    if (mapController == null) {
      buildUi();
    } else {
      mapController.resume();
    }
    // Brings the controller's interactive state in line with the done-button setting whenever the
    // two differ.
    if (mapController != null &&
        AppSettings.getInstance().isDoneButtonOnLeft() != 
        mapController.isReactableVisible()) {
      mapController.setInteractive(
          AppSettings.getInstance().isDoneButtonOnLeft());
    }
  }

  protected abstract void onStateUpdated();
  
  protected abstract String getBoardStyle();

  public abstract boolean usesFullscreenMap();
  
  /**
   * Returns early, leaving skuChecked false, while there is no state or the latest turn index is 2
   * or lower, so a later call checks again. Single-player boards are always checked; multiplayer
   * boards are checked only when the logged-in user is among the turn's usernames. Without an
   * entitlement, the store opens with the map's SKU highlighted and this activity finishes.
   */
  protected void checkMapAvailability(GameState gameState) {
    if (gameState == null || skuChecked || gameState.getMostRecentTurnState() == null || gameState.getMostRecentTurnState().getTurnStateIndex() <= 2) {
      return;
    }    
    boolean isMapLocked = false;

    // Do we need to lock this map?
    if (this instanceof ActivityGameBoardSinglePlayer) {
      isMapLocked = true;
    } else if (this instanceof ActivityGameBoardMultiPlayer) {
      
      // If I am logged in, and in this game...
      if (Session.getInstance().isLoggedIn() && gameState.getMostRecentTurnState() != null && gameState.getMostRecentTurnState().getUsernames() != null) {
        String username = Session.getInstance().getUsername();
        
        isMapLocked = gameState.getMostRecentTurnState().getUsernames().contains(username);
      }
    }
    
    // We should validate that the map is not locked.
    if (isMapLocked) {
      if (!BillingManager.getInstance().hasEntitlement(gameState.getMapName())) {
        DebugLog.getInstance().log(
            "agb-f", 
            "No sku: [" + gameState.getMapName() + 
            "], [" + StoreCatalog.skuForId(gameState.getMapName()) + "]");
        this.trackEvent(
            "map-lkd-err-unx", 
            gameState.getMapName(), 
            "", 
            0);
    
        Intent intent = new Intent(this, ActivityStoreNew2.class);
        intent.putExtra(ActivityStoreNew2.HILITE_SKU_EXTRA, StoreCatalog.skuForId(gameState.getMapName()));
        startActivity(intent);          
        finish();
      }
        
    }
    // Set on every call that gets past the gate, whether or not the map was locked.
    skuChecked = true;
  }
  
  /**
   * This setter and the ones below use views looked up in buildUi, so they assume buildUi has
   * already run.
   */
  protected void setGlassColor(int color) {
    glassColorStripTop.setBackgroundColor(color);
    glassColorStripBottom.setBackgroundColor(color);
  }
  
  protected void setGlassText(String text) {
    glassText.setText(text);
  }
  
  protected void setGlassVisibility(int visibility) {
    glassView.setVisibility(visibility);
  }
  
  protected void setPanel2Message(String message) {
    controlStripPanel2Message.setText(message);
  }
  
  /**
   * The buttons are shown only when bit 16 of the interaction type is set, a controller exists and
   * it is not wrapping. The click listeners are attached again on each call that shows them.
   */
  protected void updateZoomButtons() {    
    if (!BitFlags.hasBit16(AppSettings.getInstance().getUiInteractionType())) {
      zoomButtons.setVisibility(View.GONE);
    } else {
      if (mapController == null) {
        zoomButtons.setVisibility(View.GONE);
      } else {
        if (mapController.isWrapping()) {
          zoomButtons.setVisibility(View.GONE);
        } else {
          zoomButtons.findViewById(R.id.btn_zoom_in).setOnClickListener(v -> zoomIn(v));
          zoomButtons.findViewById(R.id.btn_zoom_out).setOnClickListener(v -> zoomOut(v));
          zoomButtons.setVisibility(View.VISIBLE);
          updateZoomPadding();
        }
      }
    }
  }
  
  protected void updateZoomPadding() {
    if (zoomButtons == null) {
      return;
    }
    if (zoomButtons.getVisibility() != View.VISIBLE) {
      return;
    }
    // The top padding is set to the control strip's height so the buttons sit below the strip. The
    // method does nothing before buildUi or while the buttons are hidden.
    zoomButtons.setPadding(zoomButtons.getPaddingLeft(), controlStrip.getHeight(),
        zoomButtons.getPaddingRight(), zoomButtons.getPaddingBottom());
  }
  
  public String getGameKey() {
    return gameKey;
  }
  
  protected boolean isLoading() {
    return isLoading;
  }
  
  protected SellaVexController getMapController() {
    return mapController;
  }
  
  // Creates the control strip and the board controller from the built map components
  protected void onMapBuilt(MapConfig mapConfig, Bitmap mapBitmap) {
    // The ControlStrip is built from the control strip views in the layout, and the done-button
    // side comes from the app settings.
    ControlStrip controlStrip = new ControlStrip(
        this, 
        findViewById(R.id.activity_game_board_control_strip), 
        (TextView)findViewById(R.id.activity_game_board_control_strip_message),
        (TextView)findViewById(R.id.activity_game_board_control_strip_shot_clock),
        (TextView)findViewById(R.id.activity_game_board_control_strip_btn_0),  
        (TextView)findViewById(R.id.activity_game_board_control_strip_btn_1),  
        (TextView)findViewById(R.id.activity_game_board_control_strip_btn_2),   
        (TextView)findViewById(R.id.activity_game_board_control_strip_btn_3),   
        (TextView)findViewById(R.id.activity_game_board_control_strip_btn_4),  
        findViewById(R.id.activity_game_board_control_strip_chevron_filler),
        (TextView)findViewById(R.id.activity_game_board_control_strip_chevron),
        AppSettings.getInstance().isDoneButtonOnLeft());
    
    mapController = new SellaVexController(
        this, 
        this.gameKey,
        mapConfig,
        this,
        this,
        mapBitmap, 
        controlStrip,
        mapView,
        usesFullscreenMap(),
        AppSettings.getInstance().getRenderType());

    // Subclasses have a chance to do stuff with the controller
    onMapControllerCreated();
    
    mapController.setUsername(this.getBoardStyle());
    // Called now that the controller exists, so the zoom buttons can become visible when the
    // settings allow it.
    updateZoomButtons();
  }
  
  public String getMapName() {
    return mapName;
  }

  protected abstract void onMapControllerCreated();
  
  /**
   * Called from releaseResources just before the controller is disposed; the default does nothing.
   */
  protected void onMapClosing() {};
  
  /**
   * The default of false hides the shot clock view in buildUi; subclasses return true to show it.
   */
  protected boolean supportsShotClock() {
    return false;
  }
}
