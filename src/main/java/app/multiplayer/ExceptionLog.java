package app.multiplayer;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.StorageDirs;
import app.map.AppUtils;
import t4.a_2;
import t4.b_2;
import t4.c_2;

/**
 * Stack traces are kept newest first and persisted in "exceptions.json" in the exceptions
 * directory.
 */
public class ExceptionLog {
    private List exceptions = new ArrayList();

    public ExceptionLog() {
    }

    private File getFile() {
        StorageDirs dirs = StorageDirs.getInstance();
        return new File(dirs.getExceptionsDir(), "exceptions.json");
    }

    public void add(Throwable e) {
        String s = AppUtils.getStackTraceString(e);
        // Inserting at index 0 keeps the newest trace first, so save keeps the most recent ones.
        this.exceptions.add(0, s);
    }

    /**
     * Appends to entries already in memory without clearing them, so loading twice duplicates
     * them.
     */
    public void load() throws IOException, b_2 {
        File f = this.getFile();
        if(f.exists()) {
            String fileContent = AppUtils.readFile(f.getAbsolutePath());
            if(TextUtils.isEmpty(fileContent)) {
                return;
            }

            c_2 jObj = new c_2(fileContent);
            a_2 jExceptions = jObj.e("exceptions");

            for(int i = 0; i < jExceptions.h(); ++i) {
                String str = jExceptions.f(i);
                this.exceptions.add(str);
            }
        }

    }

    public void save() throws IOException, b_2 {
        a_2 jExceptions = new a_2();
        Iterator exceptionIterator = this.exceptions.iterator();

        while(exceptionIterator.hasNext()) {
            String elem = (String)exceptionIterator.next();
            jExceptions.m(elem);
            // The check runs after adding, so up to 21 traces are saved.
            if(jExceptions.h() > 20) {
                break;
            }
        }

        c_2 jObj = new c_2();
        jObj.A("exceptions", jExceptions);
        AppUtils.writeFile(this.getFile(), jObj.toString());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Exceptions (");
        sb.append(this.exceptions.size());
        sb.append("):\n\n\n");
        int count = 0;

        // Entries are numbered from 0 in the output.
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
