/*
 * Drives an action-bar refresh spinner and deferred icon changes for options-menu items. Icon
 * requests go into a map keyed by item id, and onCreateOptionsMenu applies them whenever the menu
 * is built. Once onResume has set mBuiltMenu, each request also calls invalidateOptionsMenu so
 * that the menu is rebuilt. setRefreshActionItemState uses the menu captured by
 * onCreateOptionsMenu and does nothing before that call. It shows one lazily inflated spinner
 * view, either as the refresh item's action view or, when that item is absent, as the action bar's
 * custom view.
 */
package com.obsabex.landrule.ui.actionbar;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obsabex.landrule.R;

import java.util.HashMap;
import java.util.Map;

public class ActionBarHelperHoneycomb extends ActionBarHelper
{
  private Menu mOptionsMenu;
  private View mRefreshIndeterminateProgressView = null;
  /**
   * Maps item id to drawable resource id. Entries are never removed, so every rebuild of the menu
   * reapplies each request, and a later request for the same id replaces the earlier one.
   */
  private Map<Integer, Integer> mPendingMenuItemChangeRequests = new HashMap<Integer, Integer>();
  /**
   * Set by onResume. Until then, replaceActionItemIcon only queues its request and leaves it to
   * the first menu creation to apply.
   */
  private boolean mBuiltMenu = false;
  
  protected ActionBarHelperHoneycomb(Activity activity)
  {
    super(activity);
  }

  @TargetApi(11)
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHomeButtonEnabled(true);
  }

  @TargetApi(11)
  @Override
  public void onResume()
  {
    mBuiltMenu = true;
  }

  @TargetApi(11)
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Kept so that setRefreshActionItemState can look up items later; each rebuild of the menu
    // replaces the reference.
    mOptionsMenu = menu;
    
    // Apply any pending icon changes.
    for (Map.Entry<Integer, Integer> it: mPendingMenuItemChangeRequests.entrySet())
    {
      MenuItem item = menu.findItem(it.getKey());
      // An id that is not in this menu is skipped but stays queued for later builds.
      if (item != null)
      {
        item.setIcon(mActivity.getResources().getDrawable(it.getValue()));
      }
    }
    
    return super.onCreateOptionsMenu(menu);
  }

  @TargetApi(11)
  @Override
  public void setRefreshActionItemState(boolean refreshing)
  {
    // Before the first onCreateOptionsMenu there is no menu, so the request is dropped, not
    // remembered.
    if (mOptionsMenu == null) return;

    MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
    if (refreshItem != null)
    {
      if (refreshing)
      {
        inflateProgressSpinner();
        refreshItem.setActionView(mRefreshIndeterminateProgressView);
      }
      else
      {
        refreshItem.setActionView(null);
      }
    }
    else
    {
      // Without a refresh item, the spinner is shown by adding DISPLAY_SHOW_CUSTOM to the title,
      // home and up flags; stopping sets those three flags without it and clears the custom view.
      if (refreshing)
      {
        inflateProgressSpinner();
        // Show the progress spinner as the action bar's custom view.
        mActivity.getActionBar().setDisplayOptions(
            ActionBar.DISPLAY_SHOW_CUSTOM
            | ActionBar.DISPLAY_SHOW_TITLE
            | ActionBar.DISPLAY_HOME_AS_UP
            | ActionBar.DISPLAY_SHOW_HOME);
        // Right-justify the progress circle.
        ActionBar.LayoutParams actionBarLayoutParams
            = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL);
        // Overwrites the gravity passed to the constructor, so the spinner sits vertically centred
        // at the right edge.
        actionBarLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        mActivity.getActionBar().setCustomView(mRefreshIndeterminateProgressView, actionBarLayoutParams);
      }
      else
      {
        mActivity.getActionBar().setDisplayOptions(
            ActionBar.DISPLAY_SHOW_TITLE
            | ActionBar.DISPLAY_HOME_AS_UP
            | ActionBar.DISPLAY_SHOW_HOME);
        mActivity.getActionBar().setCustomView(null);
      }
    }
  }

  private void inflateProgressSpinner()
  {
    // Inflated on first use and reused by every later refresh.
    if (mRefreshIndeterminateProgressView == null)
    {
      LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mRefreshIndeterminateProgressView = inflater.inflate(
          R.layout.actionbar_indeterminate_progress, null);
    }
  }

  @TargetApi(11)
  protected Context getActionBarThemedContext()
  {
    Context context = mActivity;
    // The activity itself is the context. The method is protected, so a subclass can return a
    // differently themed one.
    return context;
  }

  @TargetApi(11)
  @Override
  public void replaceActionItemIcon(int idActionItem, int iconResourceNew)
  {
    mPendingMenuItemChangeRequests.put(idActionItem, iconResourceNew);
    // If the menu was already built, no callback comes; have to request
    // action item state change.
    if (mBuiltMenu)
    {
      mActivity.invalidateOptionsMenu();
    }
  }
}
