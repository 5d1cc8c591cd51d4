/*
 * Holds up to 30 chat messages for one game and stores them as a JSON file named after the game
 * key in the conversations folder. addChatMessages merges incoming messages, sorts them, records
 * the timestamp of the first one and trims the list. save and load write and read that list
 * together with the timestamp. The static methods work on the folder as a whole, deleting files by
 * age, by game key or all of them, and listing what is there.
 */
package com.obsabex.landrule.files;

import android.text.TextUtils;

import com.obsabex.landrule.util.Constants;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;
import com.obsabex.landrulemodel.types.ChatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChatMessages
{
    private final static String TAG = "FileChatMessages";

    /**
     * Also forms the file name, so two instances with the same key read and write the same file.
     */
    private String                  mKeyGame;
    private List<ChatMessage>       mMessages;
    private long                    mTimestampLastUpdated;

    public FileChatMessages(String keyGame)
    {
        mKeyGame               = keyGame;
        mMessages              = new ArrayList();
        mTimestampLastUpdated  = 0;
    }

    public List<ChatMessage> getChatMessages()
    {
        return mMessages;
    }

    /**
     * A message counts as a duplicate when a kept message has the same timestamp, including one
     * added earlier in the same call. So of two distinct messages with the same millisecond
     * timestamp, only the first is kept.
     */
    public void addChatMessages(List<ChatMessage> messages)
    {
        for (ChatMessage message : messages)
        {
            boolean addIt = true;

            for (ChatMessage list : mMessages)
            {
                if (message.getTimestamp() == list.getTimestamp())
                {
                    addIt = false;
                    break;
                }
            }

            if (addIt)
                mMessages.add(message);
        }

        // The order comes from ChatMessage's own compareTo; the timestamp taken below and the trim
        // both depend on it.
        Collections.sort(mMessages);

        if (mMessages.size() > 0)
            mTimestampLastUpdated = mMessages.get(0).getTimestamp();

        // Removes from the end until 30 remain: with 35 messages, indices 34 down to 30 are
        // removed.
        if (mMessages.size() > 30)
        {
            for (int i = mMessages.size() - 1; i > -1; i--)
            {
                mMessages.remove(i);

                if (mMessages.size() == 30)
                    break;
            }
        }
    }

    /**
     * Appends to the current list without clearing, deduplicating or sorting, so use it on a fresh
     * instance. A file that lacks the timestamp or messages fields makes the getters throw.
     */
    public void load() throws Exception
    {
        File file = getFile();

        if (file.exists())
        {
            String json = Util.fileContentsToString(file.getAbsolutePath());

            if (!TextUtils.isEmpty(json))
            {
                JSONObject jsonObject          = new JSONObject(json);
                           mTimestampLastUpdated  = jsonObject.getLong("timestamp-last-updated");
                JSONArray  jsonArrayMessages   = jsonObject.getJSONArray("messages");

                for (int i = 0; i < jsonArrayMessages.length(); i++)
                    mMessages.add(new ChatMessage(jsonArrayMessages.getJSONObject(i)));
            }
        }
    }

    public void save() throws Exception
    {
        // Create json to save.
        JSONArray jsonArrayMessages = new JSONArray();
        for (ChatMessage message : mMessages)
        {
            jsonArrayMessages.put(message.toJson());
            
            // Caps the file at 30 entries even when the list is longer, as it can be after load
            // appended to a non-empty list.
            if (jsonArrayMessages.length() == 30)
                break;
        }            

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key-game", mKeyGame);
        jsonObject.put("timestamp-last-updated", mTimestampLastUpdated);
        jsonObject.put("messages", jsonArrayMessages);

        // Write json in file.
        File file = getFile();
        Util.stringToFile(file, jsonObject.toString());
    }

    public void remove()
    {
        File file = getFile();

        if (file.exists())
            file.delete();
    }

    private File getFile()
    {
        return new File(Constants.instance().getFolderConversations().getAbsolutePath(), mKeyGame + ".json");
    }

    /**
     * Returns the value set by the last addChatMessages or load, or 0 before either has run.
     */
    public long getTimestampSince()
    {
        return mTimestampLastUpdated;
    }

    /**
     * Age is measured from each file's last-modified time: with a one-day limit, a file last
     * written 25 hours ago is deleted. With deleteAll set, every file in the folder is deleted
     * regardless of age.
     */
    public static void pruneFiles(boolean deleteAll, long maxLifetimeMessages)
    {
        long numDeleted = 0;
        long now        = System.currentTimeMillis();
        File folderChatMessages = new File(Constants.instance().getFolderConversations().getAbsolutePath());

        if (folderChatMessages.exists())
        {
            File[] files = folderChatMessages.listFiles();

            // listFiles returns null when the path is not a readable directory.
            if (files != null)
            {
                long age;

                for (int i = 0; i < files.length; i++)
                {
                    age = now - files[i].lastModified();

                    if (deleteAll || age > maxLifetimeMessages)
                    {                    
                        files[i].delete();
                        numDeleted++;
                    }
                }
            }
        }
    }

    /**
     * Deletes the file for each listed game key if it exists; keys with no file are skipped.
     */
    public static void pruneFiles(List<String> delete)
    {
        for (String keyGame : delete)
        {
            File folderChatMessages = new File(Constants.instance().getFolderConversations().getAbsolutePath());

            if (folderChatMessages.exists())
            {
                File file = new File(folderChatMessages, keyGame + ".json");

                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Returns one numbered line per file in the conversations folder, or "(none)" when the folder
     * is missing, cannot be listed or is empty.
     */
    public static String toStringAll()
    {
        StringBuilder sb = new StringBuilder();

        File folderChatMessages = new File(Constants.instance().getFolderConversations().getAbsolutePath());

        if (folderChatMessages.exists())
        {
            File[] files = folderChatMessages.listFiles();
            if (files != null)
            {
                if (files.length > 0)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        sb.append("  ");
                        sb.append(i);
                        sb.append(") ");
                        sb.append(files[i]);
                        sb.append("\n");
                    }
                }
                else
                    sb.append("  (none)");
            }
            else
                sb.append("  (none)");
        }
        else
            sb.append("  (none)");

        return sb.toString();
    }
}
