/*
 * Keeps a list of stack-trace strings, newest first, and stores it in exceptions.json in the
 * exceptions folder. Both add methods insert at the front, and save writes from the front until
 * the size limit is passed. load appends stored traces to the end of the current list, and
 * toString renders the list as a numbered report.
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

public class FileExceptions
{
    private static final int MAX_EXCEPTIONS = 20;

    private List<String> mExceptions;

    public FileExceptions()
    {
        mExceptions = new ArrayList();
    }

    public List<String> getExceptions()
    {
        return mExceptions;
    }

    /**
     * Converts the throwable to text with Util.getStackTraceAsString, then stores it at the front
     * just as addException does.
     */
    public void addExeption(Throwable throwable)
    {
        String stackTrace = Util.getStackTraceAsString(throwable);
        mExceptions.add(0, stackTrace);
    }

    public void addException(String trace)
    {
        mExceptions.add(0, trace);
    }

    /**
     * Does not clear first, so loading into a list that already has entries places the saved
     * traces after them.
     */
    public void load() throws Exception
    {
        File file = getFile();

        if (file.exists())
        {
            String content = Util.fileContentsToString(file.getAbsolutePath());

            if (!TextUtils.isEmpty(content))
            {
                JSONObject jsonObject             = new JSONObject(content);
                JSONArray  jsonArrayExceptions    = jsonObject.getJSONArray("exceptions");

                for (int i = 0; i < jsonArrayExceptions.length(); i++)
                    mExceptions.add(jsonArrayExceptions.getString(i));
            }
        }
    }

    public void save() throws Exception
    {
        // Prune old exceptions and make json to save.
        JSONArray jsonArrayExceptions = new JSONArray();

        for (String exception : mExceptions)
        {
            jsonArrayExceptions.put(exception);
            
            // The check runs after each put, so the loop stops once the array holds MAX_EXCEPTIONS
            // + 1 traces: with 30 in the list, the first 21 are written.
            if (jsonArrayExceptions.length() > MAX_EXCEPTIONS)
                break;
        }            

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("exceptions", jsonArrayExceptions);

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

    /**
     * Numbers entries from 0 in list order, so entry 0 is the most recently added trace.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Exceptions (");
        sb.append(mExceptions.size());
        sb.append("):\n\n\n");

        int i = 0;

        for (String exception : mExceptions)
        {
            sb.append(i);
            sb.append("):\n");
            sb.append(exception);
            sb.append("\n\n");

            i++;
        }

        return sb.toString();
    }

    private File getFile()
    {
        return new File(Constants.instance().getFolderExceptions(), "exceptions.json");
    }
}
