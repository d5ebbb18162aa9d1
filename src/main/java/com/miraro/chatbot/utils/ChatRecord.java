package com.miraro.chatbot.utils;

import com.miraro.chatbot.model.ChatMessage;

import java.util.List;

public class ChatRecord {

    public static String lastMessageId = "0";
    public static String lastQuestionId = "0";
    public static String lastAnswerId = "0";

    // A text transcript: a line a message.
    public static String toHistory(List<ChatMessage> messages) {
        StringBuilder history = new StringBuilder();
        for (ChatMessage message : messages) {
            history.append(message).append('\n');
        }
        return history.toString();
    }
}
