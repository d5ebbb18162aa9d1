package com.miraro.chatbot.request.chat;

import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.request.Request;

import org.json.JSONArray;

import java.util.List;

public class CloseChatRequest extends Request {

    public CloseChatRequest(int kind, String history, List<ChatMessage> messages, List<ChatMessage> records) {
        super("close");
        this.put("kind", kind).put("history", history).put("messages", toArray(messages)).put("records", toArray(records));
    }

    private static JSONArray toArray(List<ChatMessage> messages) {
        if (messages == null) return null;
        JSONArray array = new JSONArray();
        for (ChatMessage message : messages) array.put(message.toString());
        return array;
    }
}
