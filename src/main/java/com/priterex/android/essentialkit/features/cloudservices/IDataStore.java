package com.priterex.android.essentialkit.features.cloudservices;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Key-value store that SnapshotData keeps a snapshot's data and meta in. */
public interface IDataStore
{
    void load(JSONObject jsonData) throws JSONException;

    Object getValue(String key);

    void setValue(String key, Object value);

    void remove(String key);

    void clear();

    Iterator<String> getKeys();

    JSONObject getDataAsJSONObject();

    /**
     * True once the store has changed since clearDirtyFlags; in JSONDataStore a load counts as a
     * change.
     */
    boolean isWriteDirty();

    void clearDirtyFlags();
}
