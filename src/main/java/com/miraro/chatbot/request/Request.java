package com.miraro.chatbot.request;

import org.json.JSONException;
import org.json.JSONObject;

// One line of the wire: a JSON object whose "type" names the request.
public class Request {

    private final JSONObject json = new JSONObject();

    public Request(String type) {
        this.put("type", type);
    }

    public Request put(String key, Object value) {
        try {
            this.json.put(key, value);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return this.json.toString();
    }
}
