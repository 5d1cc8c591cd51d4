/*
 * Shows a short toast for a failed request. A LandruleException shows its own message, which for
 * these requests is the server's "message" text. Any other error shows a generic help prompt. No
 * error, or a null context, shows nothing.
 */
package app.api;

import android.content.Context;
import android.widget.Toast;

import app.download.AsyncApiCall;
import app.download.Request;

import com.obsabex.landrulemodel.LandruleException;

public abstract class ErrorReportingRequest extends AsyncApiCall {
    public void showError(Context context, Request request) {
        if (request.getError() instanceof LandruleException) {
            if (context == null)
                return;
            Toast.makeText(context, request.getError().getMessage(), Toast.LENGTH_SHORT).show();
        } else if (request.getError() != null) {
            if (context == null)
                return;
            Toast.makeText(context, "Please contact us for help!", Toast.LENGTH_SHORT).show();
        }
    }
}
