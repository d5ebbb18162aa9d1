package com.miraro.chatbot.request.chat;

import com.miraro.chatbot.request.Request;
import com.miraro.chatbot.utils.ChatRecord;

public class MessageRequest extends Request {

    public MessageRequest(String msg, String imgUrl, boolean stored) {
        super("message");
        this.put("id", ChatRecord.lastMessageId).put("msg", msg).put("imgUrl", imgUrl).put("stored", stored);
    }
}
