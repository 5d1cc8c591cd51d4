/*
 * Tracks received game invitations, newest first, and stores them as invites.json in the
 * relationships folder. addInvitation stamps a new invitation with the current time, puts it at
 * the front and prunes the whole list. Pruning drops entries older than two days and then cuts the
 * tail beyond 50. save and load write and read the list as a JSON array, and hasInivtationForGame
 * searches it by game key.
 */
package com.obsabex.landrule.files;

import android.text.TextUtils;

import com.obsabex.landrule.util.Constants;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInvitations
{
    static final String TAG                          = "FileInvitations";

    /**
     * Two days works out to 172,800,000 ms.
     */
    private static final long   MAX_LIFETIME_INVITATION = (1000l * 60l * 60l * 24l * 2l); // Expire invitations after 2 days.
    private static final String FILENAME                = "invites.json";
    private static final int    MAX_INVITATIONS_TO_STORE = 50;

    private List<Invitation> mInvitations;

    public FileInvitations()
    {
        mInvitations = new ArrayList();
    }

    public void addInvitation(String keyGame, String message, String usernameSender)
    {
        Invitation invite = new Invitation(keyGame, message, usernameSender, System.currentTimeMillis());
        mInvitations.add(0, invite);
        pruneInvitations();
    }

    /**
     * Iterates backwards so that removing an element does not shift the ones still to be checked.
     */
    private void pruneInvitations()
    {
        long now = System.currentTimeMillis();

        for (int i = mInvitations.size() - 1; i > -1; i--)
        {
            // The comparison is strictly greater, so an invitation exactly two days old is kept
            // until the next prune.
            if ((now - mInvitations.get(i).getTimestamp()) > MAX_LIFETIME_INVITATION)
            {
                mInvitations.remove(i);
            }
        }
       
        // Removes from the end, which holds the oldest invitations when they arrived through
        // addInvitation: with 53 entries, the last 3 are removed.
        while (mInvitations.size() > MAX_INVITATIONS_TO_STORE)
        {
            mInvitations.remove(mInvitations.size() - 1);
        }        
    }

    public boolean hasInivtationForGame(String keyGame)
    {
        boolean hasInvite = false;

        for (Invitation invite : mInvitations)
        {
            // Uses an exact, case-sensitive match on the game key, and the first match ends the
            // search.
            if (invite.getGameKey().equals(keyGame))
            {
                hasInvite = true;
                break;
            }
        }

        return hasInvite;
    }

    public void save() throws Exception
    {
        JSONArray jsonArrayInvitations = new JSONArray();

        for (Invitation invitation : mInvitations)
            jsonArrayInvitations.put(invitation.toJson());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("invitations", jsonArrayInvitations);

        File file = getFile();
        Util.stringToFile(file, jsonObject.toString());
    }

    /**
     * Appends without clearing or pruning, so expired invitations stay in the list until the next
     * addInvitation. A file without an invitations array loads nothing.
     */
    public void load() throws Exception
    {
        File file = getFile();

        if (file.exists())
        {
            String json = Util.fileContentsToString(file.getAbsolutePath());

            if (!TextUtils.isEmpty(json))
            {
                JSONObject jsonObject             = new JSONObject(json);
                JSONArray  jsonArrayInvitations   = jsonObject.optJSONArray("invitations");

                if (jsonArrayInvitations != null)
                {
                    for (int i = 0; i < jsonArrayInvitations.length(); i++)
                        mInvitations.add(new Invitation(jsonArrayInvitations.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Also overwrites the file with an empty array, so the clearing persists across loads.
     */
    public void clear() throws Exception
    {
        mInvitations.clear();
        save();
    }

    public List<Invitation> getInvitations()
    {
        return mInvitations;
    }

    private File getFile()
    {
        return new File(Constants.instance().getFolderRelationships(), FILENAME);
    }

    public static class Invitation
    {
        private String  mGameKey;
        private String  mMessage;
        private long    mTimestamp;
        private boolean mIsRead;
        private String  mUsernameSender;

        public Invitation(String gameKey, String message, String usernameSender, long timestamp)
        {
            mGameKey        = gameKey;
            mMessage        = message;
            mTimestamp      = timestamp;
            mUsernameSender = usernameSender;
            mIsRead         = false;
        }

        /**
         * Reads the same keys that toJson writes, so the read flag survives a save and load.
         */
        public Invitation(JSONObject jsonObject) throws Exception
        {
            mTimestamp      =            jsonObject.optLong("timestamp");
            mMessage        =            jsonObject.optString("message");
            mGameKey        =            jsonObject.optString("gameKey");
            mUsernameSender =            jsonObject.optString("usernameSender");
            mIsRead         =            jsonObject.optBoolean("isRead");
        }

        public JSONObject toJson() throws Exception
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timestamp",       mTimestamp);
            jsonObject.put("message",         mMessage);
            jsonObject.put("gameKey",         mGameKey);
            jsonObject.put("usernameSender",  mUsernameSender);
            jsonObject.put("isRead",          mIsRead);

            return jsonObject;
        }

        public long getTimestamp()
        {
            return mTimestamp;
        }

        public String getMessage()
        {
            return mMessage;
        }

        public String getGameKey()
        {
            return mGameKey;
        }

        public String getUsernameSender()
        {
            return mUsernameSender;
        }

        public boolean isRead()
        {
            return mIsRead;
        }

        public void setIsRead(boolean isRead)
        {
            mIsRead = isRead;
        }
    }
}
