/*
 * Wraps the app-private "milatro" SharedPreferences for string values. getInstance builds a fresh
 * wrapper on each call and publishes that wrapper's editor in the static field. Both put methods
 * commit synchronously, and the token variant stores a small JSON object as text.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Small values the client keeps between runs (push registrations, call stats), in SharedPreferences. */
public class LocalStorage {

    /** The editor of the last instance handed out. */
    public static SharedPreferences.Editor editor;

    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        preferences = context.getSharedPreferences("milatro", Context.MODE_PRIVATE);
    }

    public static synchronized LocalStorage getInstance(Context context) {
        LocalStorage storage = new LocalStorage(context);
        // Each call replaces the static editor, so it belongs to whichever caller came last.
        editor = storage.preferences.edit();
        return storage;
    }

    public String get(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // commit writes before returning, so a get right afterwards sees the value.
        preferences.edit().putString(key, value).commit();
    }

    /** Stores {"token": token, "status": status} under key. */
    public void put(String key, String token, String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("token", token);
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSON error the object is still stored with whatever fields were set.
        put(key, json.toString());
    }
}
