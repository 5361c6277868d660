// Stand-in for the author's private helper library (not served): null-safe JSON string reading.
package f.a.a;

import org.json.JSONObject;

public class c_2 {

    /** The string under key, or defValue when the object is null or the key is missing or JSON null. */
    public static String a(JSONObject json, String key, String defValue) {
        if (json == null || json.isNull(key)) {
            return defValue;
        }
        return json.optString(key, defValue);
    }
}
