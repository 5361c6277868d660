// Stand-in for the author's private helper library (not served): the SharedPreferences-wrapper base
// class that AppPreferences extends, under the shortened names its callers use.
package f.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    /** The wrapped preferences, set by f(Context). */
    protected SharedPreferences a_4;

    /** Opens the app's default preferences file. */
    protected void f(Context context) {
        a_4 = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return a_4.getBoolean(key, defValue);
    }

    protected float b(String key, float defValue) {
        return a_4.getFloat(key, defValue);
    }

    protected int c(String key, int defValue) {
        return a_4.getInt(key, defValue);
    }

    protected long d(String key, long defValue) {
        return a_4.getLong(key, defValue);
    }

    protected String e(String key, String defValue) {
        return a_4.getString(key, defValue);
    }

    protected void i(String key) {
        a_4.edit().remove(key).apply();
    }

    public void putBoolean(String key, boolean value) {
        a_4.edit().putBoolean(key, value).apply();
    }

    protected void k(String key, float value) {
        a_4.edit().putFloat(key, value).apply();
    }

    protected void l(String key, int value) {
        a_4.edit().putInt(key, value).apply();
    }

    protected void m(String key, long value) {
        a_4.edit().putLong(key, value).apply();
    }

    protected void n(String key, String value) {
        a_4.edit().putString(key, value).apply();
    }

    /** Splits "5;3" at the separator into {5, 3}; empty parts are skipped, so "" gives {}. */
    public static Integer[] o(String text, String separator) {
        List<Integer> values = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    values.add(Integer.valueOf(trimmed));
                }
            }
        }
        return values.toArray(new Integer[0]);
    }
}
