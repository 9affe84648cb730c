/*
 * Wraps one private SharedPreferences file named "app_prefs". Primitives read with fixed defaults,
 * and objects and lists are kept as Gson JSON strings. Every write goes through apply. Object and
 * list getters tell a missing key apart from a stored value: getObject throws, and the list
 * getters return null.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * SharedPreferences with Gson for objects and lists.
 */
public class PrefsStore {
    /**
     * Each PrefsStore opens the same "app_prefs" file, so separate instances see one another's
     * writes.
     */
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public PrefsStore(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as "", the same as a stored empty string.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads as 0, so a counter kept here starts from zero.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean isFlagSet(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Throws for a key that was never stored.
     */
    public Object getObject(String key, Class<?> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            throw new IllegalStateException("Nothing stored under " + key);
        }
        // Fails if the stored text is not valid JSON for the given type.
        return gson.fromJson(json, type);
    }

    public void putObject(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    /**
     * Null for a key that was never stored.
     */
    public ArrayList<Object> getObjectList(String key, Class<?> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        ArrayList<Object> list = new ArrayList<>();
        // Each array element is converted to the given type on its own. The loop throws if the
        // stored JSON is not an array.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(gson.fromJson(element, type));
        }
        return list;
    }

    public void putObjectList(String key, ArrayList<Object> list) {
        // Stored exactly as putObject would store it, so getObjectList and getStringList can read
        // the result back.
        putObject(key, list);
    }

    public ArrayList<String> getStringList(String key) {
        String json = preferences.getString(key, null);
        // The anonymous TypeToken keeps the ArrayList<String> element type, which a plain class
        // argument would lose.
        return json == null ? null : gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public void putStringList(String key, ArrayList<String> list) {
        putObject(key, list);
    }
}
