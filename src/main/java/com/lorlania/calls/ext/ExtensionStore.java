/*
 * Keeps the saved extensions in the app's private SharedPreferences as one JSON array, in the
 * order they were added. A number is saved at most once.
 */
package com.lorlania.calls.ext;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Saved extensions: load, add (duplicates refused), remove, name lookup. */
public final class ExtensionStore {
    private static final String FILE = "lorlania_extensions";
    private static final String KEY_LIST = "extensions";

    private final SharedPreferences prefs;

    public ExtensionStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** In the order added; an unreadable list reads as empty. */
    public List<Extension> load() {
        List<Extension> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_LIST, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                out.add(new Extension(o.optString("name"), o.optString("number")));
            }
        } catch (JSONException ignored) { }
        return out;
    }

    /** Returns false, saving nothing, when the number is already saved. */
    public boolean add(String name, String number) {
        List<Extension> list = load();
        if (find(list, number) != null) return false;
        list.add(new Extension(name, number));
        save(list);
        return true;
    }

    public void remove(String number) {
        List<Extension> list = load();
        Extension e = find(list, number);
        if (e != null) {
            list.remove(e);
            save(list);
        }
    }

    /** The saved name ("" when saved without one), or null when the number is not saved. */
    public String nameFor(String number) {
        Extension e = find(load(), number);
        return e == null ? null : e.name;
    }

    private static Extension find(List<Extension> list, String number) {
        for (Extension e : list) {
            if (e.number.equals(number)) return e;
        }
        return null;
    }

    private void save(List<Extension> list) {
        JSONArray array = new JSONArray();
        try {
            for (Extension e : list) {
                array.put(new JSONObject().put("name", e.name).put("number", e.number));
            }
        } catch (JSONException ignored) { }
        prefs.edit().putString(KEY_LIST, array.toString()).apply();
    }
}
