/*
 * Picks an action-bar helper subclass by platform API level and defines hooks named after activity
 * lifecycle and options-menu callbacks. The base hooks do nothing, return true, or hand back the
 * inflater passed in, so a subclass overrides only the ones it needs; the refresh-state and
 * icon-replacement methods are the only ones it must implement.
 */
package com.obsabex.landrule.ui.actionbar;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarHelper
{
  protected Activity mActivity;

  public static ActionBarHelper createInstance(Activity activity)
  {
    // Levels are tested from the highest down, because 14 and above would also pass the test for
    // 11; below 11 the last branch is taken.
    if (Build.VERSION.SDK_INT >= 14)
    {
      return new ActionBarHelperICS(activity);
    }
    else
    if (Build.VERSION.SDK_INT >= 11)
    {
      return new ActionBarHelperHoneycomb(activity);
    }
    else
    {
      return new ActionBarHelperBaseLanrivan(activity);
    }
  }
  
  protected ActionBarHelper(Activity activity)
  {
    mActivity = activity;
  }

  public void onCreate(Bundle savedInstanceState) {}
  public void onPostCreate(Bundle savedInstanceState) {}
  public void setContentView(int layoutResID) {}
  public void onResume() {}
  public boolean onCreateOptionsMenu(Menu menu) { return true; }
  public boolean onPrepareOptionsMenu(Menu menu) { return true; }
  public void setHomeButtonEnabled(boolean enabled) {}
  public MenuInflater getMenuInflater(MenuInflater superMenuInflater) { return superMenuInflater; }
  public abstract void setRefreshActionItemState(boolean refreshing);
  public abstract void replaceActionItemIcon(int idActionItem, int iconResourceNew);
  protected void onTitleChanged(CharSequence title, int color) {}
}
