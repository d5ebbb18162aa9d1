package com.miraro.chatbot.request.chat;

import com.miraro.chatbot.request.Request;

public class AgentMessageRequest extends Request {

    public AgentMessageRequest(String msg, String imgUrl) {
        super("agent");
        this.put("msg", msg).put("imgUrl", imgUrl);
    }
}
