/*
 * Wraps an IDataStore as the key-value payload of a cloud snapshot. Raw bytes or a JSON object are
 * loaded into the store, callers read and write values by key, and the contents are turned back
 * into JSON text. Two reserved keys hold the snapshot tag and version code, and key listing,
 * comparison and toString can leave them out. Two instances can be compared key by key, merged
 * with the other's values winning, or one can replace the other's contents wholesale. Dirty
 * tracking and clearing are passed straight to the store.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import android.util.Base64;
import android.util.Log;

import com.priterex.android.essentialkit.utilities.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotData
{
    public class Meta
    {
        private long    tag;
        private int     versionCode;

        public Meta(long tag, int versionCode)
        {
            this.tag = tag;
            this.versionCode = versionCode;
        }
    }

    /**
     * Reserved store keys for the tag and version code; getKeys(false), getChangedKeys(..., false)
     * and toString(false) filter both out.
     */
    public final String TAG_KEY                     = "cpnp-snapshot-tag-key";

    public final String VERSION_CODE_KEY            = "cpnp-snapshot-version-code-key";

    private IDataStore  dataStore;

    private Meta        meta                        = new Meta(0, 0);

    private boolean     isWriteDirty;

    public SnapshotData(IDataStore dataStore)
    {
        this.dataStore = dataStore;
    }

    /** Init function on load. */
    public void load(JSONObject jsonData)
    {
        init(jsonData);
    }

    public void load(byte[] snapshotContents)
    {
        // The bytes are decoded with StringUtil.CHAR_SET, and empty content gives an empty store
        // instead of a parse error.
        String encodedString = new String(snapshotContents, StringUtil.CHAR_SET);

        if (StringUtil.isNullOrEmpty(encodedString))
        {
            JSONObject jsonObject = new JSONObject();
            init(jsonObject);
        }
        else
        {
            try
            {

                // First try the text as plain JSON; any exception here, not only a JSONException,
                // falls through to the Base64 attempt.
                JSONObject dataObject = new JSONObject(encodedString);
                init(dataObject);
            }
            catch (Exception exception)
            {
                try
                {
                    /*
                     * Check if data is base64 encoded string on failing the direct parsing
                     */
                    byte[] textArray = Base64.decode(encodedString, Base64.DEFAULT);
                    // The Base64 route reads its decoded bytes as UTF-8. Text that is neither JSON
                    // nor Base64-encoded JSON reaches the catch below and loads an empty object,
                    // so bad content leaves an empty store instead of an exception.
                    encodedString = new String(textArray, "UTF-8");
                    JSONObject dataObject = new JSONObject(encodedString);
                    init(dataObject);
                }
                catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e)
                {
                    // set empty data if decoding fails
                    JSONObject dataObject = new JSONObject();
                    init(dataObject);
                }
            }

        }

    }

    /** Loads the given JSON data into the data store */

    private void init(JSONObject jsonData)
    {
        try
        {
            // A JSONException from the store is only printed, and the local flag below is set
            // whether or not the store accepted the data.
            dataStore.load(jsonData);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        isWriteDirty = true;
    }

    /**
     * Setter/Getter for tag
     */
    public void setTag(long tag)
    {
        // The tag is stored as a Long; getTag reads any number, as a small tag loaded back from
        // JSON text comes back as an Integer.
        dataStore.setValue(TAG_KEY, Long.valueOf(tag));
    }

    public long getTag()
    {
        // The tag is read as any Number and narrowed to long; an absent tag gives 0, so two
        // untagged snapshots match in hasSameTag.
        Object object = dataStore.getValue(TAG_KEY);

        if (object != null)
        {
            return ((Number) object).longValue();
        }

        return 0;
    }

    /**
     * Setter for versionCode
     */
    public void setVersionCode(int versionCode)
    {
        // Stored as a Long like the tag; with no getter here, read it back through
        // getValue(VERSION_CODE_KEY).
        dataStore.setValue(VERSION_CODE_KEY, Long.valueOf(versionCode));
    }

    /** Accessors */
    public Object getValue(String key)
    {
        return dataStore.getValue(key);
    }

    public void setValue(String key, Object value)
    {
        dataStore.setValue(key, value);
    }

    public void remove(String key)
    {
        dataStore.remove(key);
    }

    /** Return the list of keys for iterating through */
    public Iterator<String> getKeys(boolean includingMeta)
    {
        // Keys are copied into a new list, so the returned iterator walks the key set as it was
        // now and later store changes don't affect it.
        ArrayList<String> keysList = new ArrayList<>();

        Iterator<String> keys = dataStore.getKeys();
        while (keys.hasNext())
        {
            String key = keys.next();

            // If its a meta and not requesting for meta skip it

            if (!includingMeta && (key.equals(TAG_KEY) || key.equals(VERSION_CODE_KEY)))
            {
                continue;
            }

            keysList.add(key);
        }

        return keysList.iterator();
    }

    /**
     * Returns the list of keys that are changed from the one that is compared
     */
    public List<String> getChangedKeys(SnapshotData snapshotData, boolean isMetaIncluded)
    {
        // Two passes: this instance's keys first, then the other's keys not yet listed, so a key
        // present on only one side is reported. Example: this {a:1, b:2} and other {a:1, c:3} give
        // [b, c], since b compares 2 with null and c compares 3 with null.
        ArrayList<String> changedKeysList = new ArrayList<>();

        Iterator<String> keys = getKeys(isMetaIncluded);

        while (keys.hasNext())
        {
            String key = keys.next();

            try
            {
                if (!getValue(key).equals(snapshotData.getValue(key)))
                {
                    changedKeysList.add(key);
                }
            }
            catch (Exception e)
            {
                // A null value on this side makes equals throw, and the key is then counted as
                // changed.
                changedKeysList.add(key);
            }
        }

        // Add the keys of the other snapshot data that differ and aren't listed yet
        keys = snapshotData.getKeys(isMetaIncluded);
        while (keys.hasNext())
        {
            String key = keys.next();
            if (changedKeysList.contains(key))
            {
                continue;
            }

            if (!snapshotData.getValue(key).equals(getValue(key)))
            {
                changedKeysList.add(key);
            }
        }

        return changedKeysList;
    }

    /**
     * Return true if the snapshot loaded has same tag.
     */
    public boolean hasSameTag(SnapshotData snapshotData)
    {
        return getTag() == snapshotData.getTag();
    }

    /** Returns true if dataStore is dirty */
    public boolean isWriteDirty()
    {
        return dataStore.isWriteDirty();
    }

    public void clearDirtyFlags()
    {
        dataStore.clearDirtyFlags();
    }

    /** Merge function */
    public void updateFrom(SnapshotData snapshotData)
    {
        // Meta keys are included, so the other's tag and version code overwrite these. Keys
        // present only here are kept, which makes this a merge where copy is a full replacement.
        Iterator<String> keys = snapshotData.getKeys(true);

        while (keys.hasNext())
        {
            String key = keys.next();

            Object value;
            try
            {
                value = snapshotData.dataStore.getValue(key);
                dataStore.setValue(key, value);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Copy function */
    public void copy(SnapshotData snapshotData)
    {
        try
        {
            // The other's contents arrive through its JSON form; on a JSONException this store is
            // cleared, so the snapshot ends up empty.
            dataStore.load(snapshotData.dataStore.getDataAsJSONObject());
        }
        catch (JSONException e)
        {
            Log.e("SnapshotData", "Failed copying from other snapshotdata!");
            dataStore.clear();
        }
    }

    /** Conversions */

    @Override
    public String toString()
    {
        // The plain form is the payload only, without tag and version code.
        return toString(false);
    }

    public String toString(boolean withMeta)
    {
        JSONObject jsonData = dataStore.getDataAsJSONObject();

        if (!withMeta)
        {
            jsonData.remove(TAG_KEY);
            jsonData.remove(VERSION_CODE_KEY);
        }

        return jsonData.toString();
    }
}
