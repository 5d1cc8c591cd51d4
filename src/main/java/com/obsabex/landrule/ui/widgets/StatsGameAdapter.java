/*
 * Shows one row per player in a game's statistics list. Each row has a colour swatch, a display
 * name, counts of territories and units owned, and the units generated next turn with the rule and
 * bonus text behind that figure. Callers fill StatGameUser records, can sort them by territories
 * through compareTo, and pass the list to setStats. getView then builds or recycles a row through
 * a ViewHolder and formats it from the record at that position. The username's paint flags are
 * read from the first inflated row and reused to switch between normal and struck-through text.
 */
package com.obsabex.landrule.ui.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsabex.landrule.R;
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.util.ColorBorderDrawable;
import com.obsabex.landrule.util.ColorDrawableCache;

import java.util.List;

public class StatsGameAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    private ColorDrawableCache mColorDrawableCache;
    private List<StatGameUser> mStats;
    /**
     * -1 marks the flags as not yet read. Both fields are filled together from the username view
     * of the first inflated row.
     */
    private int mPaintFlagsUsername = -1;
    private int mPaintFlagsUsernameStrikethrough = -1;
    
    /**
     * Holds one player's statistics. Every field is set by the caller and read back by getView.
     */
    public static class StatGameUser implements Comparable<StatGameUser>
    {
        private String mUsername;
        /**
         * For an AI row, a non-empty value here replaces the AI's own username in getView and gets
         * an " (ai)" suffix.
         */
        private String mUsernameHumanIfDropped;
        private int mUserColor;
        private int mUserColorFaded;
        private boolean mIsAlive;
        private boolean mIsAi;
        private int mNumTerritoriesOwned;
        private int mNumUnitsNextTurn;
        private int mNumUnitsOwned;
        private String mNumUnitsNextTurnLogicRules;
        private String mNumUnitsNextTurnLogicBonus;
        private boolean mWonTheGame;

        public String getUsername()
        {
            return mUsername;
        }
        
        public void setUsername(String username)
        {
            mUsername = username;
        }

        public String getUsernameHumanIfDropped()
        {
            return mUsernameHumanIfDropped;
        }
        
        public void setUsernameHumanIfDropped(String username)
        {
            mUsernameHumanIfDropped = username;
        }

        public int getUserColor()
        {
            return mUserColor;
        }
        
        public void setUserColor(int color)
        {
            mUserColor = color;
        }

        public int getUserColorFaded()
        {
            return mUserColorFaded;
        }
        
        public void setUserColorFaded(int color)
        {
            mUserColorFaded = color;
        }

        public boolean getIsAlive()
        {
            return mIsAlive;
        }
        
        public void setIsAlive(boolean alive)
        {
            mIsAlive = alive;
        }

        public boolean getIsAi()
        {
            return mIsAi;
        }
        
        public void setIsAi(boolean ai)
        {
            mIsAi = ai;
        }

        public int getNumTerritoriesOwned()
        {
            return mNumTerritoriesOwned;
        }
        
        public void setNumTerritoriesOwned(int count)
        {
            mNumTerritoriesOwned = count;
        }

        public int getNumUnitsNextTurn()
        {
            return mNumUnitsNextTurn;
        }
        
        public void setNumUnitsNextTurn(int count)
        {
            mNumUnitsNextTurn = count;
        }

        public int getNumUnitsOwned()
        {
            return mNumUnitsOwned;
        }
        
        public void setNumUnitsOwned(int count)
        {
            mNumUnitsOwned = count;
        }

        public String getNumUnitsNextTurnLogicRules()
        {
            return mNumUnitsNextTurnLogicRules;
        }
        
        public void setNumUnitsNextTurnLogicRules(String logic)
        {
            mNumUnitsNextTurnLogicRules = logic;
        }

        public String getNumUnitsNextTurnLogicBonus()
        {
            return mNumUnitsNextTurnLogicBonus;
        }
        
        public void setNumUnitsNextTurnLogicBonus(String logic)
        {
            mNumUnitsNextTurnLogicBonus = logic;
        }

        public boolean getWonTheGame()
        {
            return mWonTheGame;
        }
        
        public void setWonTheGame(boolean won)
        {
            mWonTheGame = won;
        }

        @Override
        public int compareTo(StatGameUser stat)
        {
            // Orders by territories owned, highest first. A player with 12 territories compared
            // with one holding 7 returns -1, so sorting puts the 12 ahead; equal counts compare as
            // equal.
            return mNumTerritoriesOwned > stat.mNumTerritoriesOwned ? -1 : 
                mNumTerritoriesOwned < stat.mNumTerritoriesOwned ? 1 : 0;
        }
    }
    
    public StatsGameAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mColorDrawableCache = new ColorDrawableCache(mContext);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(
                    R.layout.list_item_stats_game_userstate, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.numUnitsNextTurn = (TextView) convertView.findViewById(
                    R.id.num_units_generated_next_turn);
            holder.numUnitsNextTurnLogicRule = 
                    (TextView) convertView.findViewById(
                            R.id.num_units_generated_next_turn_logic_rule);
            holder.numUnitsNextTurnLogicBonus = 
                (TextView) convertView.findViewById(
                        R.id.num_units_generated_next_turn_logic_bonus);
            holder.numTerritoriesOwned = (TextView) convertView.findViewById(
                    R.id.num_territories_owned);
            holder.numUnitsOwned = (TextView) convertView.findViewById(
                    R.id.num_units_owned);
            convertView.setTag(holder);
            
            // The base flags are captured only once, and the strikethrough variant adds
            // STRIKE_THRU_TEXT_FLAG to them. Rows then switch between two fixed values instead of
            // adding the flag again on each bind.
            if (mPaintFlagsUsername == -1)
            {
                mPaintFlagsUsername = holder.username.getPaintFlags();
                mPaintFlagsUsernameStrikethrough = 
                        holder.username.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
            }
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Needs setStats to have supplied a list that covers this position.
        StatGameUser stat = mStats.get(position);
        
        String username = stat.getUsername();
        // An AI with a non-empty dropped-human name shows that name plus " (ai)"; otherwise it
        // shows its own username. A human whose name matches the logged-in user's is wrapped in
        // the thats_you string. If that name is the literal "(none)", the human-players label is
        // used in its place.
        if (stat.getIsAi())
        {
            if (! TextUtils.isEmpty(stat.getUsernameHumanIfDropped()))
            {
                username = stat.getUsernameHumanIfDropped() + " (ai)";
            }
        }
        else
        {
            if (LoggedInUser.get().getUsername().equals(username))
            {
                if (username.equals("(none)"))
                {
                    username = mContext.getString(R.string.thats_you,
                            mContext.getString(
                                    R.string.activity_stats_game_players_human));
                }
                else
                {
                    username = mContext.getString(R.string.thats_you, 
                            username);
                }
            }
        }
        holder.username.setText(username);
        holder.numUnitsNextTurn.setText(
                String.valueOf(stat.getNumUnitsNextTurn()));
        // The rule and bonus texts are set as given, with no formatting, so a null value leaves
        // the view empty.
        holder.numUnitsNextTurnLogicRule.setText(
                stat.getNumUnitsNextTurnLogicRules());
        holder.numUnitsNextTurnLogicBonus.setText(
                stat.getNumUnitsNextTurnLogicBonus());
        holder.numTerritoriesOwned.setText(
                String.valueOf(stat.getNumTerritoriesOwned()));
        holder.numUnitsOwned.setText(
                String.valueOf(stat.getNumUnitsOwned()));

        ColorBorderDrawable cd = mColorDrawableCache.getDrawable(
                stat.getUserColor());
        holder.icon.setImageDrawable(cd);

        // Replaces the text set above by appending the winner marker to the name already chosen.
        if (stat.getWonTheGame())
        {
            holder.username.setText(
                    username + "     *(winner)");
        }
        
        // Paint flags are set in both branches because a recycled row may still carry the
        // strikethrough of a dead player shown there before.
        if (stat.getIsAlive())
        {
            holder.username.setPaintFlags(mPaintFlagsUsername);
        }
        else
        {
            // For a dead player the three numeric counts become "-", while the next-turn rule and
            // bonus texts keep the values set above.
            holder.username.setPaintFlags(mPaintFlagsUsernameStrikethrough);
            holder.numUnitsNextTurn.setText("-");
            holder.numTerritoriesOwned.setText("-");
            holder.numUnitsOwned.setText("-");
        }
        
        return convertView;
    }

    private static class ViewHolder
    {
        ImageView icon;
        TextView username;
        TextView numTerritoriesOwned;
        TextView numUnitsNextTurn;
        TextView numUnitsNextTurnLogicRule;
        TextView numUnitsNextTurnLogicBonus;
        TextView numUnitsOwned;
    }

    @Override
    public int getCount()
    {
        // Needs setStats to have been called with a non-null list, since the constructor creates
        // no list.
        return mStats.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mStats.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setStats(List<StatGameUser> stats)
    {
        // Keeps the caller's list itself, not a copy, and does not call notifyDataSetChanged.
        mStats = stats;
    }
}
