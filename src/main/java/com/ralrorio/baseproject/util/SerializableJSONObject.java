/*
 * Lets a JSONObject go through Java serialization by writing its JSON text and, on reading,
 * parsing that text and copying each key into this object.
 */
package com.ralrorio.baseproject.util;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializableJSONObject extends JSONObject implements Serializable {
    public SerializableJSONObject(String json) throws JSONException {
        super(json);
    }

    // JSONObject itself is not serializable: its content travels as its JSON text
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialization runs the no-argument constructor of JSONObject, the first
        // non-serializable superclass, so this object starts empty and the loop fills it.
        try {
            JSONObject json = new JSONObject((String) in.readObject());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Malformed text becomes an InvalidObjectException, an IOException this method may
            // throw.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
