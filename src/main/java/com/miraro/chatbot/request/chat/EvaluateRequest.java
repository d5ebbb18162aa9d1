package com.miraro.chatbot.request.chat;

import com.miraro.chatbot.request.Request;

import org.json.JSONArray;

public class EvaluateRequest extends Request {

    public EvaluateRequest(int serviceId, JSONArray replies, String msg) {
        super("evaluate");
        this.put("serviceId", serviceId).put("replies", replies).put("msg", msg);
    }
}
