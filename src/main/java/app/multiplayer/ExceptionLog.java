/*
 * Keeps the stack traces of thrown errors as strings, newest first, and stores them as a JSON
 * array under "exceptions" in exceptions.json in the exceptions directory. add prepends in memory.
 * load appends what the file holds, and save writes the list back, capped by length. toString
 * numbers the entries for display.
 */
package app.multiplayer;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class ExceptionLog {
    private List exceptions = new ArrayList();

    public ExceptionLog() {
    }

    private File getFile() {
        StorageDirs dirs = StorageDirs.getInstance();
        return new File(dirs.getExceptionsDir(), "exceptions.json");
    }

    /**
     * Inserting at index 0 keeps the newest trace first, so the cap in save keeps the most recent
     * ones.
     */
    public void add(Throwable e) {
        String s = AppUtils.getStackTraceString(e);
        this.exceptions.add(0, s);
    }

    /**
     * Stored entries are appended without clearing the list, so traces added before load stay
     * ahead of them. An absent or empty file leaves the list unchanged.
     */
    public void load() throws IOException, JsonException {
        File f = this.getFile();
        if(f.exists()) {
            String fileContent = AppUtils.readFile(f.getAbsolutePath());
            if(TextUtils.isEmpty(fileContent)) {
                return;
            }

            JsonObject jObj = new JsonObject(fileContent);
            JsonArray jExceptions = jObj.getJsonArray("exceptions");

            for(int i = 0; i < jExceptions.length(); ++i) {
                String str = jExceptions.getString(i);
                this.exceptions.add(str);
            }
        }

    }

    public void save() throws IOException, JsonException {
        JsonArray jExceptions = new JsonArray();
        Iterator exceptionIterator = this.exceptions.iterator();

        while(exceptionIterator.hasNext()) {
            String elem = (String)exceptionIterator.next();
            jExceptions.put(elem);
            // The check runs after the put, so the array stops at 21 entries. For example, with 25
            // traces the 21st put makes the length 21, which is more than 20, and the loop ends.
            if(jExceptions.length() > 20) {
                break;
            }
        }

        JsonObject jObj = new JsonObject();
        jObj.put("exceptions", jExceptions);
        AppUtils.writeFile(this.getFile(), jObj.toString());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Exceptions (");
        sb.append(this.exceptions.size());
        sb.append("):\n\n\n");
        int count = 0;

        // count starts at 0, so the first entry is labelled "0):".
        for(Iterator exceptionIterator = this.exceptions.iterator(); exceptionIterator.hasNext(); ++count) {
            String elem = (String)exceptionIterator.next();
            sb.append(count);
            sb.append("):\n");
            sb.append(elem);
            sb.append("\n\n");
        }

        return sb.toString();
    }
}
