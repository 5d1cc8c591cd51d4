/*
 * Records game ids, each with the time it was written, as one encrypted line per id in an
 * app-private file. initKey must be called first: it derives the key from the "image-rewrite" long
 * in the default shared preferences, and both write and contains use that key. write appends a
 * line, and contains scans the lines for a matching id.
 */
package app.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import app.map.CryptoUtil;

public class StampFile {
    private byte[] key;

    public StampFile() {
    }

    public void write(Context context, String gameId) {
        // The plain line is the id and the current milliseconds joined by a comma, for example
        // "abc,12345".
        String content = gameId + "," + System.currentTimeMillis();
        content = CryptoUtil.encryptString(this.key, content);
        FileOutputStream fos = null;

        try {
            // 32768 is Context.MODE_APPEND, so each call adds a line instead of replacing the
            // file.
            fos = context.openFileOutput("R0hMIq26", 32768);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(content);
            writer.newLine();
            writer.flush();
        } catch (Exception ex) {
            ;
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

        }

    }

    // Returns true when no entry for the game id has been written yet.
    public boolean contains(Context context, String gameId) {
        BufferedReader reader = null;
        FileInputStream fis = null;

        boolean result;
        try {
            fis = context.openFileInput("R0hMIq26");
            reader = new BufferedReader(new InputStreamReader(fis));

            String encryptedLine;
            String line;
            while((encryptedLine = reader.readLine()) != null) {
                line = CryptoUtil.decryptString(this.key, encryptedLine);
                // Only the text before the first comma is compared with gameId.
                String[] parts = line.split(",");
                if(parts[0].equals(gameId)) {
                    return false;
                }
            }

            return true;
        } catch (FileNotFoundException notFound) {
            // A missing file means nothing has been written yet. Any other failure, including a
            // line that fails to decrypt, makes the method return false.
            return true;
        } catch (Exception ex) {
            result = false;
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

            if(fis != null) {
                try {
                    fis.close();
                } catch (Exception closeEx) {
                    ;
                }
            }

        }

        return result;
    }

    /**
     * The stored long is turned into decimal text and passed as both arguments to
     * CryptoUtil.sha256. If that throws, key keeps its earlier value, which is null on a new
     * instance.
     */
    public final void initKey(Context context) {
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(context);
        long time = appSettings.getLong("image-rewrite", 0L);
        String date = String.valueOf(time);

        try {
            this.key = CryptoUtil.sha256(date.getBytes(), date.getBytes());
        } catch (Exception ex) {
            ;
        }

    }
}
