package com.ralrorio.baseproject.util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SerializableJSONObject extends JSONObject implements Serializable {
    public SerializableJSONObject(String json) throws JSONException {
        super(json);
    }
}
