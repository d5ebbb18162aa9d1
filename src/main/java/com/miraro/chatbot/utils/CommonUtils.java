package com.miraro.chatbot.utils;

import android.view.View;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.view.UnreadState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CommonUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static <T extends Comparable<T>> List<T> sortList(List<T> list) {
        List<T> sorted = new ArrayList<>(list);
        Collections.sort(sorted);
        return sorted;
    }

    public static <T> List<T> filterList(List<T> list) {
        List<T> filtered = new ArrayList<>();
        for (T item : list) {
            if (item != null && !filtered.contains(item)) filtered.add(item);
        }
        return filtered;
    }

    // fromType 0 is the user's own message, sent and waiting (status 1); any other is received (status 2).
    public static ChatMessage createMessage(String name, String avatar, Map<String, String> data, int fromType) {
        ChatRecord.lastMessageId = UUID.randomUUID().toString();
        return new ChatMessage(ChatRecord.lastMessageId, name, data.get("msg"), data.get("imgFlag"),
                fromType, fromType == 0 ? 1 : 2);
    }

    public static ChatMessage createAgentMessage(String name, String avatar, Map<String, String> data, int fromType) {
        return createMessage(name, avatar, data, fromType);
    }

    public static boolean canShowConversation() {
        return "1".equals(ChatData.getInstance().getUserInfo().getShowConversationFlag());
    }

    // The conversation is opened: nothing in it is unread any more.
    public static void handleViewClick(View view) {
        UnreadState.hasUnread = false;
        UnreadState.count = 0;
        MessageFragment.unreadCount = 0;
    }
}
