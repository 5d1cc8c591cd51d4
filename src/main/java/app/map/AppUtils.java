/*
 * Static helpers for file I/O, text conversion and launching other apps through intents. The file
 * helpers open, read or write, and always close their stream in a finally block, ignoring any
 * failure to close. The intent helpers either catch launch failures and log or toast them, or let
 * them propagate, depending on the method. No state is shared between calls.
 */
package app.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obsabex.landrule.App;
import com.obsabex.landrule.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;

public abstract class AppUtils {
	
	public static void createNoMediaFiles(File dir) {
		// Both marker files are created only if absent. Any failure is ignored, so callers get no
		// signal if dir is missing or read-only.
		File noMediaFile = new File(dir, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (Exception e1) {
			}
		}
		noMediaFile = new File(dir, ".nocache");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (Exception e1) {
			}
		}
	}
	
	public static String readAsset(AssetManager assets, String filename) throws IOException {
		InputStream is = null;
		try {
			StringBuilder content = new StringBuilder();
			is = assets.open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a "\n", so Windows line endings are
				// normalized and a final newline is always present.
				content.append(line).append("\n");
			}
			return content.toString();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static String readFile(String filename) throws IOException {
	    InputStream is = null;
	    StringBuilder content = new StringBuilder();
	    File file = new File(filename);
	    is = new FileInputStream(file);
	    char[] buffer = new char[8192];

	    try {
	        // Bytes are decoded with the platform default charset. Reading in 8192-char chunks
	        // keeps the original line endings, unlike readAsset.
	        Reader reader = new BufferedReader(new InputStreamReader(is));
	        int n;
	        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
	            content.append(buffer, 0, n);
	        }
	        return content.toString();
	    } finally {
	        if (null != is) {
				try {
					is.close();
				} catch (Exception e) { }
	        }
	    }
	}
       
    public static String getStackTraceString(Throwable tr) {
        final Writer sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }
	
	public static final void openImage(Context c, String filePath) {
		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		// A file: URI may not leave the app from API 24 on; the viewer gets a content: URI to read.
		Uri data = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", new File(filePath));
		openIntent.setDataAndType(data,"image/*");
		// Without this flag, the receiving viewer cannot open the content URI.
		openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// No handler for images throws ActivityNotFoundException to the caller, unlike
		// openBrowser, which catches it.
		c.startActivity(openIntent);
	}
	
	public static void openBrowser(Context context, String url) {
        try {
    		Intent myIntent = new Intent();
    		myIntent.setData(Uri.parse(url));
    		myIntent.setAction(Intent.ACTION_VIEW);
    		context.startActivity(myIntent);
        } catch(Exception e) {
			Logger.error("Browser", "Error starting browser for page.",e);
        }
	}
	
	public static final void sendEmail(Context c, String[] toEmails, String subject, String text) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if(toEmails != null)
			emailIntent.putExtra(Intent.EXTRA_EMAIL,toEmails);
		emailIntent.putExtra(Intent.EXTRA_TEXT,text);
		// The message/rfc822 type limits the chooser to apps that handle email. A null toEmails
		// leaves the recipient field empty for the user.
		emailIntent.setType("message/rfc822");
		try {
			c.startActivity(Intent.createChooser(emailIntent, subject));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(c, c.getText(R.string.activity_about_email_error), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void openMarketplace(Context context) {
        try {
    		Intent myIntent = new Intent();
    		myIntent.setData(Uri.parse(App.getPlayStoreUrl()));
    		myIntent.setAction(Intent.ACTION_VIEW);
    		context.startActivity(myIntent);
        } catch(Exception e) {
			Logger.error("Update", "Error starting marketplace page.",e);
        }
	}
	
	public static void writeFile(File file, String data) throws IOException {
        FileOutputStream fos = null;
		try {
	        // An existing file is truncated. The text is encoded with the platform default
	        // charset.
	        fos = new FileOutputStream(file);
	        fos.write(data.getBytes());
		} finally {
			if(fos != null)
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static String stripExtension(String filename) {
		// Only the last dot counts, so "map.v2.png" becomes "map.v2" and ".nomedia" becomes "". A
		// dot in a directory name also matches: "maps.old/file" becomes "maps".
		int index = filename.lastIndexOf('.');
		if (index > -1) {
			return filename.substring(0, index);
		}
		return filename;
	}
	
	public static String urlEncode(String s) {
		try {
			// For example, "a b&c" becomes "a+b%26c". If encoding fails, the input is returned
			// unchanged.
			return URLEncoder.encode(s, "utf-8");
		} catch (Exception e) {
		}
		return s;
	}
}
