/*
 * Lists locally stored statistics per map, one row per map played, with its name, games played and
 * wins. The constructor copies the MapStat values out of the maps-played map into a list once. Row
 * positions therefore follow that map's iteration order, and later changes to the map do not show.
 * getView reads each row's record through getItem.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrule.files.FileStatsLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsLocalMapAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;
    private List<FileStatsLocal.MapStat> mMapStats;
    
    public StatsLocalMapAdapter(Context context, FileStatsLocal stats)
    {
        mInflater = LayoutInflater.from(context);
        mMapStats = new ArrayList<FileStatsLocal.MapStat>();
        // Only the values are kept and the map keys are dropped. Each row takes its name from
        // MapStat.getMapName().
        for (Map.Entry<String, FileStatsLocal.MapStat> entry : 
            stats.getMapsPlayed().entrySet())
        {
            mMapStats.add(entry.getValue());
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(
                    R.layout.list_item_stats_local_map, null);
            holder = new ViewHolder();
            holder.mapName = (TextView) convertView.findViewById(R.id.mapName);
            holder.numGames = (TextView) convertView.findViewById(R.id.numGames);
            holder.numWins = (TextView) convertView.findViewById(R.id.numWins);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Reading through getItem keeps row lookup on the same list that getCount measures, the
        // one built in the constructor.
        FileStatsLocal.MapStat stat = (FileStatsLocal.MapStat) getItem(position);
        holder.mapName.setText(stat.getMapName());
        holder.numGames.setText(String.valueOf(stat.getNumGames()));
        holder.numWins.setText(String.valueOf(stat.getNumWins()));
        
        return convertView;
    }

    private static class ViewHolder
    {
        TextView mapName;
        TextView numGames;
        TextView numWins;
    }

    @Override
    public int getCount()
    {
        return mMapStats.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mMapStats.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
