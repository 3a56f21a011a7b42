/*
 * Copies an experiment's JSON object into a string map at construction, so later lookups are plain
 * map reads. getString turns non-string values into text, so {"cap": 3} reads back as "3".
 */
package com.meldelix.sdk.mobileads.eos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The variables that EOS assigned to the player for one experiment, each a string.
 */
public class EOSAssignment {

    private final Map<String, String> mVariables = new HashMap<>();

    /**
     * @param variables the experiment's object of the EOS answer, {variable: value, ...}
     */
    public EOSAssignment(JSONObject variables) throws JSONException {
        Iterator<String> names = variables.keys();
        while (names.hasNext()) {
            String name = names.next();
            // A value getString cannot supply makes the constructor throw, and no partial
            // assignment is kept.
            mVariables.put(name, variables.getString(name));
        }
    }

    public String getVariable(String name, String defaultValue) {
        String value = mVariables.get(name);
        // With a default, getVariable cannot tell a missing name from a stored one; variableExists
        // is what tells them apart.
        return value != null ? value : defaultValue;
    }

    public boolean variableExists(String name) {
        return mVariables.containsKey(name);
    }

    @Override
    public String toString() {
        return mVariables.toString();
    }
}
