/*
 * Holds a snapshot's entries in an insertion-ordered map and tracks whether any write happened
 * since the last clearDirtyFlags call. load swaps in a whole JSONObject, the mutators edit single
 * keys, and getDataAsJSONObject builds a new JSONObject from the map.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** IDataStore over JSON data: what it loads and hands out are copies of its own entries. */
public class JSONDataStore implements IDataStore
{
    /**
     * Insertion order carries through to getKeys, and setting an existing key again keeps its
     * place.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    private boolean isWriteDirty;

    @Override
    public void load(JSONObject jsonData) throws JSONException
    {
        data.clear();
        Iterator<String> keys = jsonData.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            data.put(key, jsonData.get(key));
        }
        // A load counts as a write, so freshly loaded data reports dirty until clearDirtyFlags is
        // called.
        isWriteDirty = true;
    }

    @Override
    public Object getValue(String key)
    {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value)
    {
        data.put(key, value);
        isWriteDirty = true;
    }

    @Override
    public void remove(String key)
    {
        data.remove(key);
        isWriteDirty = true;
    }

    @Override
    public void clear()
    {
        data.clear();
        isWriteDirty = true;
    }

    @Override
    public Iterator<String> getKeys()
    {
        // The iterator reads the live key set, so writing to the store during iteration makes the
        // next iterator call throw ConcurrentModificationException.
        return data.keySet().iterator();
    }

    @Override
    public JSONObject getDataAsJSONObject()
    {
        return new JSONObject(data);
    }

    @Override
    public boolean isWriteDirty()
    {
        return isWriteDirty;
    }

    @Override
    public void clearDirtyFlags()
    {
        isWriteDirty = false;
    }
}
