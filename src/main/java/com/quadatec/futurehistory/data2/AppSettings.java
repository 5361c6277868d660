/*
 * Loads a taxonomy of terms and keeps them in five lookup maps, one for each vocabulary id from 2
 * to 6. Each term has a numeric term id, a vocabulary id and a name. A single shared instance
 * comes from getInstance, and init must run before anything else because it creates the
 * preferences store that load and loadCached read. load uses a cached copy younger than the cache
 * duration, or else fetches the taxonomy from the API, writes it back to the cache, fills the maps
 * and reports to the stored callback. loadCached fills the maps from any cached copy regardless of
 * age and reports nothing.
 */
package com.quadatec.futurehistory.data2;

import android.content.Context;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    private static AppSettings instance;
    private final HashMap<Integer, String> vocabTwo = new HashMap<>();
    private final HashMap<Integer, String> vocabThree = new HashMap<>();
    private final HashMap<Integer, String> vocabFour = new HashMap<>();
    private final HashMap<Integer, String> vocabFive = new HashMap<>();
    private final HashMap<Integer, String> vocabSix = new HashMap<>();
    private SettingsCallback listener;
    private AppPreferences storage;

    /**
     * Outside the class only null can be passed, since the guard type is private, so direct
     * construction throws.
     */
    public AppSettings(SettingsGuard guard) {
        if (guard == null) {
            throw new Error("AppSettings is a Singleton, use AppSettings.getInstance()!");
        }
    }

    /**
     * The second null check inside the lock skips creation when another thread created the
     * instance while this one waited.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings(new SettingsGuard());
                }
            }
        }
        return instance;
    }

    /**
     * All five maps are cleared first, so a new array replaces the previous terms instead of
     * merging with them. Ids are parsed with a US number format, so "12" gives 12. An entry whose
     * vocabulary id is outside 2 to 6 is dropped, and an entry that fails to parse is logged and
     * skipped without stopping the loop.
     */
    private void parseTerms(JSONArray jsonArray) {
        vocabTwo.clear();
        vocabThree.clear();
        vocabFour.clear();
        vocabFive.clear();
        vocabSix.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int intValue = NumberFormat.getNumberInstance(Locale.US).parse(jsonObject.getString("Begriff-ID")).intValue();
                HashMap<Integer, String> hashMap = vocabularyFor(NumberFormat.getNumberInstance(Locale.US).parse(jsonObject.getString("Vokabular-ID")).intValue());
                if (hashMap != null) {
                    hashMap.put(intValue, jsonObject.getString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later reloads; any id other than 2
     * to 6 yields null.
     */
    public HashMap<Integer, String> vocabularyFor(int i) {
        if (i == 2) {
            return vocabTwo;
        }
        if (i == 3) {
            return vocabThree;
        }
        if (i == 4) {
            return vocabFour;
        }
        if (i == 5) {
            return vocabFive;
        }
        if (i != 6) {
            return null;
        }
        return vocabSix;
    }

    public void init(Context context) {
        storage = new AppPreferences(context);
    }

    /**
     * The callback is kept in a field so clearListener can silence a request still in flight. If
     * the fresh cached text is not a valid JSON array, the code falls through to the network
     * request.
     */
    public void load(SettingsCallback callback, FutureHistoryApi fvApi) {
        listener = callback;
        String cachedContentIfFresh = storage.getCachedContentIfFresh("fh_view_taxonomy.json", CacheDurations.cacheDurationMs);
        if (cachedContentIfFresh != null) {
            try {
                parseTerms(new JSONArray(cachedContentIfFresh));
                SettingsCallback settingsCallback = listener;
                if (settingsCallback != null) {
                    settingsCallback.onSuccess();
                    return;
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fvApi.getTourTaxonomy(new ApiClient.JsonArrayCallback() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                // The raw response is cached before parsing, so the next load within the cache
                // duration serves exactly this array.
                storage.cacheContent("fh_view_taxonomy.json", jsonArray.toString());
                parseTerms(jsonArray);
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(String str) {
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onNoConnection() {
                // A missing connection is reported as a cancel, not as an error.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void loadCached() {
        String cachedContent = storage.getCachedContent("fh_view_taxonomy.json");
        if (cachedContent != null) {
            try {
                parseTerms(new JSONArray(cachedContent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearListener() {
        listener = null;
    }

    private static class SettingsGuard {
    }

    public interface SettingsCallback {
        void onError();

        void onSuccess();

        void onCancel();
    }
}
