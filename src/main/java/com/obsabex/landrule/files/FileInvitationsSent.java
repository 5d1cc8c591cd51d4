/*
 * Rate-limits outgoing game invitations by keeping a log of who was invited and when, stored
 * encrypted with SimpleCrypto in the app's private files. checkOkToSendInvites refuses a batch
 * when too many invitations went out in the last hour, and filters out users invited too often in
 * the last five minutes. It records nothing itself, so callers log the actual sends with
 * addInvitationSent, which also drops entries over an hour old and saves. save and load both take
 * their key from getClear.
 */
package com.obsabex.landrule.files;

import android.content.Context;
import android.text.TextUtils;

import com.obsabex.landrule.R;
import com.obsabex.landrule.util.SimpleCrypto;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.User;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileInvitationsSent
{
    static final String TAG = "FileInvitationsSent";

    private static final String FILENAME                = "c7achek3.json";

    private static final long ONE_HOUR     = 1000l * 60l * 60l;
    private static final long FIVE_MINUTES = 1000l * 60l * 5l;

    private List<Sent> mSent;

    public FileInvitationsSent()
    {
        mSent = new ArrayList();
    }

    public void save(Context context) throws Exception
    {
        JSONArray jsonArraySents = new JSONArray();

        for (Sent sent : mSent)
            jsonArraySents.put(sent.toJson());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sent", jsonArraySents);

        String json    = jsonObject.toString();
        String content = SimpleCrypto.encrypt(getClear(), json);

        // Opening with MODE_PRIVATE replaces any existing file with the new content.
        FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        fos.write(content.getBytes());
        fos.close();
    }

    /**
     * Clears first, and a missing file leaves the log empty instead of throwing.
     */
    public void load(Context context) throws Exception
    {
        mSent.clear();

        String content;

        try
        {
            FileInputStream fis = context.openFileInput(FILENAME);
            BufferedReader  br  = new BufferedReader(new InputStreamReader(fis));

            StringBuilder sb    = new StringBuilder();
            String        line;

            // readLine strips line breaks, so the lines are joined without them before decrypting.
            while ((line = br.readLine()) != null)
                sb.append(line);

            fis.close();

            content = sb.toString();
        }
        catch (FileNotFoundException ex)
        {
            return;
        }

        if (!TextUtils.isEmpty(content))
        {
            String json = SimpleCrypto.decrypt(getClear(), content);

            JSONObject jsonObject       = new JSONObject(json);
            JSONArray  jsonArraySents   = jsonObject.optJSONArray("sent");

            if (jsonArraySents != null)
            {
                for (int i = 0; i < jsonArraySents.length(); i++)
                    mSent.add(new Sent(jsonArraySents.getJSONObject(i)));
            }
        }
    }

    public void clear(Context context) throws Exception
    {
        mSent.clear();
        save(context);
    }

    /**
     * Throws with a localized message when more than 20 logged sends fall within the last hour: 21
     * blocks the batch, while 20 lets it through. Otherwise it returns the users with fewer than 3
     * logged sends to their username in the last five minutes, so a user invited 3 times in that
     * window is left out.
     */
    public List<User> checkOkToSendInvites(Context context, List<User> usersToInvite) throws Exception
    {
        List<User> oks = new ArrayList();
        long now = System.currentTimeMillis();
        
        int numInvitationsSentInTheLastHour = 0;

        for (Sent sent : mSent)
        {
            if ((now - sent.getTimestamp()) < ONE_HOUR)
                numInvitationsSentInTheLastHour++;                
        }

        if (numInvitationsSentInTheLastHour > 20)
            throw new Exception(context.getString(R.string.activity_multiplayer_invites_hourly_rate_exceeded));
       
        for (User user : usersToInvite)
        {
            int numInvitationsSentToUserInTheLastFiveMinutes = 0;

            for (Sent sent : mSent)
            {
                if (((now - sent.getTimestamp()) < FIVE_MINUTES) && sent.getUsernameTarget().equals(user.getUsername()))
                    numInvitationsSentToUserInTheLastFiveMinutes++;
            }

            if (numInvitationsSentToUserInTheLastFiveMinutes < 3)            
                oks.add(user);                
        }

        return oks;
    }

    /**
     * All targets share one timestamp and go to the front, which keeps the log newest first.
     */
    public void addInvitationSent(Context context, List<String> usernamesTarget) throws Exception
    {
        long now = System.currentTimeMillis();

        for (String usernameTarget : usernamesTarget)
            mSent.add(0, new Sent(usernameTarget, now));

        // Backwards iteration keeps indices valid while removing. Only entries over an hour old
        // are dropped, so the log still covers both the hourly and the five-minute checks.
        for (int i = mSent.size() - 1; i > -1; i--)
        {
            if ((now - mSent.get(i).getTimestamp()) > ONE_HOUR)
                mSent.remove(i);
        }

        save(context);
    }

    /**
     * Rebuilt from character codes on each call. save and load both use it, so they must see the
     * same value for a saved file to be read back.
     */
    private final String getClear()
    {
        // Placeholder key; character codes of the file encryption password.
        int[] key = {0x52, 0x45, 0x50, 0x4C, 0x41, 0x43, 0x45, 0x5F, 0x57, 0x49, 0x54, 0x48, 0x5F, 0x4B, 0x45, 0x59 };

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < key.length; i++)
            sb.append((char) key[i]);

        return sb.toString();
    }

    public static class Sent
    {
        private String mUsernameTarget;
        private long   mTimestamp;

        public Sent(String usernameTarget, long timestamp)
        {
            mUsernameTarget = usernameTarget;
            mTimestamp      = timestamp;
        }

        public Sent(JSONObject jsonObject) throws Exception
        {
            mUsernameTarget =            jsonObject.getString("usernameTarget");
            mTimestamp      =            jsonObject.getLong("timestamp");
        }

        public JSONObject toJson() throws Exception
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("usernameTarget", mUsernameTarget);
            jsonObject.put("timestamp", mTimestamp);

            return jsonObject;
        }

        public String getUsernameTarget()
        {
            return mUsernameTarget;
        }

        public long getTimestamp()
        {
            return mTimestamp;
        }
    }
}
