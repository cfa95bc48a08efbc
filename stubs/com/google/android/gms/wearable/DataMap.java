// Stand-in for the Wearable data layer's DataMap (Google Play services, not served here): a typed
// map of settings, equal to another map with the same keys and values.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public DataMap() {
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putStringArray(String key, String[] value) {
        mMap.put(key, value.clone());
    }

    public String[] getStringArray(String key) {
        Object value = mMap.get(key);
        return value instanceof String[] ? ((String[]) value).clone() : null;
    }

    /**
     * Lists and assets put here can be read back only through get(), as this stub has no
     * getIntegerArrayList() or getAsset(), unlike the real DataMap.
     */
    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        mMap.put(key, new ArrayList<>(value));
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public Object get(String key) {
        return mMap.get(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }

    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    public void clear() {
        mMap.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataMap) || ((DataMap) o).mMap.size() != mMap.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            Object other = ((DataMap) o).mMap.get(entry.getKey());
            if (!Arrays.deepEquals(new Object[]{entry.getValue()}, new Object[]{other})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return mMap.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            Object value = entry.getValue();
            builder.append(entry.getKey()).append('=')
                    .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return builder.append('}').toString();
    }
}
