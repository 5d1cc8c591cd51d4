/*
 * Shows an exception's message to the user as a short toast, falling back to fixed text when there
 * is no exception or no message.
 */
package app.map;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obsabex.landrulemodel.LandruleException;

public abstract class ErrorToast {
	
	public static void showError(Context context, Exception e) {
		String message = "Unknown exception.";
		if(e != null) { // can we display something?
			// An empty or null message is caught here first, so the later branches only see
			// non-empty messages.
			if(TextUtils.isEmpty(e.getMessage())) {
				message = "Unknown error";
			} else if(e instanceof LandruleException) {
				message = ((LandruleException)e).getMessage();
			} else {
				message = e.getMessage();
			}
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
