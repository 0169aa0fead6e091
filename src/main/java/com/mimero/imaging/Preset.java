/*
 * Named preset that stores its settings as JSON text; toJson parses a new JSONObject from that
 * text on each call and, when parsing fails, prints the trace and returns null.
 */
package com.mimero.imaging;

import java.io.Serializable;

import org.json.JSONObject;

public class Preset implements Serializable {
    
    public String name;
    private String jsonText;
    
    public Preset(String name, JSONObject json) {
        this.name = name;
        if (json != null) {
            jsonText = json.toString();
        }
    }
    
    public JSONObject toJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
