/*
 * Collects two string maps, params and fields. execute asks the subclass for its URL, flattens
 * fields into a key/value array and posts it through a RequestSigner that receives params as
 * headers. The body is kept for getResponse. Both maps are read only when execute runs, so they
 * must be filled before that.
 */
package app.api;

import app.api2.RequestSigner;
import json.JsonException;
import app.download.ApiClient;
import app.download.Request;

import com.obsabex.landrulemodel.LandruleException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class FormRequest extends Request {
    private Map params = new HashMap();
    private Map fields = new HashMap();
    private String response;

    @Override
    public void execute(ApiClient client)
            throws LandruleException, IOException, JsonException {
        String path = getPath();
        // Fields are passed as alternating key/value entries.
        String fieldsArray[] = new String[fields.size() * 2];
        int i = 0;

        for (Iterator it = fields.entrySet().iterator(); it.hasNext(); i += 2) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            // Keys and values are cast to String, so a non-String entry from addFields throws
            // ClassCastException here.
            fieldsArray[i] = (String) entry.getKey();
            fieldsArray[i + 1] = (String) entry.getValue();
        }

        RequestSigner requestSigner = new RequestSigner(null, null);
        requestSigner.addHeaders(params);
        response = requestSigner.post(path, fieldsArray);
    }

    public String getField(String fieldName) {
        return (String) fields.get(fieldName);
    }

    public String getResponse() {
        return response;
    }

    protected abstract String getPath();

    public void addParams(Map params) {
        java.util.Map.Entry entry;
        // Copies each entry into this request's own map. A key already present is overwritten, and
        // later changes to the passed map do not reach this request.
        for (Iterator it = params.entrySet().iterator(); it.hasNext(); this.params.put(entry.getKey(), entry.getValue()))
            entry = (java.util.Map.Entry) it.next();
    }

    public void putField(String fieldKey, String fieldValue) {
        fields.put(fieldKey, fieldValue);
    }

    public void addFields(Map fields) {
        java.util.Map.Entry entry;
        for (Iterator it = fields.entrySet().iterator(); it.hasNext(); this.fields.put(entry.getKey(), entry.getValue()))
            entry = (java.util.Map.Entry) it.next();
    }
}
