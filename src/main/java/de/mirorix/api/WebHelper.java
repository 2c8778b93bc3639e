package de.mirorix.api;

import de.mirorix.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class WebHelper {
    
    private static WebHelper unique = null;
    private static final String JSON_HEADER_TYPE = "Accept";
    private static final String JSON_HEADER = "application/json";

    /* singleton - use instance() */
    private WebHelper() {
        
    }
    
    protected static WebHelper instance() {
        if (unique == null) {
            unique = new WebHelper();
        }
        return unique;
    }
    
    /**
     * Splits the ids in data into comma-separated strings of at most 20 ids each. For example, 45
     * elements give 3 strings holding 20, 20 and 5 ids. An empty array gives one empty string.
     * Each element must be an object with an "id" entry, otherwise JSONException is thrown.
     */
    protected String[] buildIdListsForRequest(JSONArray data)
            throws JSONException {

        // how many parts does the resulting array have - each part
        // should contain at most 20 ids
        int parts = (data.length() - 1) / 20 + 1;
        
        Log.v(getClass(), "buildIdListsRequest: Id-Liste: Data.length(): "
                + data.length() + " parts: " + parts);
        String[] listArray = new String[parts];
        StringBuilder helpBuilder = new StringBuilder();

        for (int j = 0; j < parts; j++) {
            for (int i = j * 20; i < data.length()
                    && i < (j + 1) * 20; i++) {
                helpBuilder.append(data.getJSONObject(i).getString("id"));

                // no comma in the last element or the last element of
                // the current part
                if (i < data.length() - 1
                        && i < (j + 1) * 20 - 1) {
                    helpBuilder.append(",");
                }
            }
            listArray[j] = helpBuilder.toString();
            helpBuilder = new StringBuilder();
        }
        return listArray;
    }
}
