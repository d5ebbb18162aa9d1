package com.miraro.chatbot.reward;

import com.miraro.chatbot.request.Request;

public class RewardRequest extends Request {

    public RewardRequest() {
        super("reward");
    }
}
