package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the local database as column name to text. A lookup that found no row gives an empty
 * object.
 */
public class TCObject {

    public Map<String, String> vars = new HashMap<>();

    public String get(String key) {
        return vars.get(key);
    }

    /**
     * The value, or def when the column is missing or NULL.
     */
    public String get(String key, String def) {
        String value = vars.get(key);
        return value == null ? def : value;
    }

    /**
     * False for a missing, NULL or empty value.
     */
    public boolean has(String key) {
        String value = vars.get(key);
        return value != null && !value.isEmpty();
    }

    public void put(String key, String value) {
        vars.put(key, value);
    }
}
