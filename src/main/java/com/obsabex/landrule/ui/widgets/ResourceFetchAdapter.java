package com.obsabex.landrule.ui.widgets;

import android.widget.BaseAdapter;

/**
 * Adapter that refreshes its views when a disk cache resource has been 
 * downloaded.
 */
public abstract class ResourceFetchAdapter extends BaseAdapter 
{
    /**
     * Rebinds all visible rows so they can pick up the newly downloaded resource.
     */
    public void onReceiverDiskCacheResourceDownloaded()
    {
        notifyDataSetChanged();
    }
}
