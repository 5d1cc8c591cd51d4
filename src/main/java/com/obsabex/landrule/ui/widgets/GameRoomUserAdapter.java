/*
 * Fills a list of the seats in a game room, one row per player slot, each row showing a colour
 * swatch, a formatted username and, for human players in multiplayer games, a games-played count.
 * setGame supplies the room, and getCount and getItem read the seat count and user details from
 * it. getView builds or recycles a row through a ViewHolder and fills it from the item at that
 * position. Until setGame is given a room, the list has no rows.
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
import com.obsabex.landrule.game.LoggedInUser;
import com.obsabex.landrule.util.ColorBorderDrawable;
import com.obsabex.landrule.util.ColorDrawableCache;
import com.obsabex.landrule.util.TextFormat;
import com.obsabex.landrulemodel.types.GameRoom;

public class GameRoomUserAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    private ColorDrawableCache mColorDrawableCache;
    private GameRoom mGameRoom;
    /**
     * When true, the games-played line is hidden on every row, human players included.
     */
    private boolean mIsSinglePlayerGame;

    public GameRoomUserAdapter(Context context, boolean isSinglePlayerGame)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mColorDrawableCache = new ColorDrawableCache(mContext);
        mIsSinglePlayerGame = isSinglePlayerGame;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            // Inflated with no parent, so the list is not used as the root. The ViewHolder stored
            // as the tag saves the findViewById lookups when this row is recycled.
            convertView = mInflater.inflate(R.layout.list_item_gameroom_user, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.line1 = (TextView) convertView.findViewById(R.id.line1);
            holder.line2 = (TextView) convertView.findViewById(R.id.line2);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null entry means the seat has no user yet, and the else branch below draws it as an
        // open slot.
        GameRoom.UserGameRoomDetail user = 
                (GameRoom.UserGameRoomDetail) getItem(position);
        if (user != null)
        {
            String username = TextFormat.fmtUsernameMultiplayer(
                    mContext, 
                    user.getUsername(), 
                    LoggedInUser.get().getUsername(), 
                    mGameRoom.getHost().equals(user.getUsername()), 
                    user.getIsAi());
            ColorBorderDrawable cd = mColorDrawableCache.getDrawable(
                    user.getColor());
            holder.icon.setImageDrawable(cd);
            holder.line1.setText(username);

            // Show # games played only for humans playing in multiplayer games
            if (mIsSinglePlayerGame || user.getIsAi())
            {
                // Visibility is set in every branch because a recycled row keeps whatever state
                // the previous position left on it.
                holder.line2.setVisibility(View.INVISIBLE);
            }
            else
            {
                int numGamesPlayed = user.getUser().getNumGamesPlayed();
                holder.line2.setText("games played: " + numGamesPlayed);
                holder.line2.setVisibility(View.VISIBLE);
            }

            if (username.equals(LoggedInUser.get().getUsername()))
            {
            }
        }
        else
        {
            // No user in this position yet
            holder.icon.setImageDrawable(mColorDrawableCache.getDrawableGrey());
            holder.line1.setText("(open)");
            holder.line2.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder
    {
        ImageView icon;
        TextView line1;
        TextView line2;
    }

    @Override
    public int getCount()
    {
        // The row count is the room's player count, not the size of the details list, so a seat
        // whose detail entry is null still gets a row.
        return mGameRoom != null ? mGameRoom.getNumPlayers() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mGameRoom != null ? mGameRoom.getUserDetails().get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setGame(GameRoom game)
    {
        // Only stores the room and does not call notifyDataSetChanged, so the list shows the new
        // room only after the adapter is notified.
        mGameRoom = game;
    }
}
