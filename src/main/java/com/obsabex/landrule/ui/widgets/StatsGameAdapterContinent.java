/*
 * Lists a map's continents, one row each, with an optional colour swatch, the continent's name,
 * its territory count and its unit bonus, the last two formatted through string resources.
 * setContinents replaces the continent list and a name-to-colour map together, and getView looks
 * up each continent's colour by name. The constructor starts both empty, so the list has no rows
 * until setContinents is called.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrule.util.ColorBorderDrawable;
import com.obsabex.landrule.util.ColorDrawableCache;
import com.obsabex.landrulemodel.types.Continent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsGameAdapterContinent extends BaseAdapter 
{
    private List<Continent> mContinents;
    /**
     * Keyed by continent name, the same string getView reads from Continent.getName(). A continent
     * with no entry gets no swatch.
     */
    private Map<String, Integer> mContinentColors;
    private LayoutInflater mInflater;
    private ColorDrawableCache mColorDrawableCache;
    private Context mContext;

    public StatsGameAdapterContinent(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mContinents = new ArrayList<Continent>();
        mContinentColors = new HashMap<String, Integer>();
        mColorDrawableCache = new ColorDrawableCache(mContext);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.list_item_stats_game_map, 
                    null);
            holder = new ViewHolder();
            holder.color = (ImageView) convertView.findViewById(
                    R.id.continent_color);
            holder.name = (TextView) convertView.findViewById(
                    R.id.continent_name);
            holder.numTerritories = (TextView) convertView.findViewById(
                    R.id.num_units_num_territories);
            holder.numUnitBonus = (TextView) convertView.findViewById(
                    R.id.num_units_bonus);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Continent continent = mContinents.get(position);
        // GONE rather than INVISIBLE removes the swatch's space, so the name moves left. VISIBLE
        // is set again in the other branch because a recycled row may have had the swatch hidden.
        if (mContinentColors.containsKey(continent.getName()))
        {
            int color = mContinentColors.get(continent.getName());
            ColorBorderDrawable cd = mColorDrawableCache.getDrawable(color);
            holder.color.setImageDrawable(cd);
            holder.color.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.color.setVisibility(View.GONE);
        }
        
        holder.name.setText(continent.getName());
        // The territory count is the size of the continent's territory collection, passed as the
        // format argument of the string resource.
        holder.numTerritories.setText(
                mContext.getString(
                        R.string.activity_stats_game_map_continent_num_territories,
                        continent.getTerritories().size()));
        holder.numUnitBonus.setText(
                mContext.getString(
                        R.string.activity_stats_game_map_continent_num_unit_bonus,
                        continent.getBonusValue()));
        
        return convertView;
    }

    private static class ViewHolder
    {
        ImageView color;
        TextView name;
        TextView numTerritories;
        TextView numUnitBonus;
    }
    
    @Override
    public int getCount()
    {
        return mContinents.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mContinents.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setContinents(List<Continent> continents,
            Map<String, Integer> continentColors)
    {
        // Both references are stored as given, with no copy and no notifyDataSetChanged. The map
        // must be non-null, since getView calls containsKey on it.
        mContinents = continents;
        mContinentColors = continentColors;
    }
}
