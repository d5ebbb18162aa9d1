package com.miraro.chatbot.net.task;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.core.RequestManager;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.request.Request;
import com.miraro.chatbot.view.FragmentHolder;

public class StartupTask implements Runnable {

    private final int showType;

    public StartupTask(int showType) {
        this.showType = showType;
    }

    @Override
    public void run() {
        MessageFragment fragment = FragmentHolder.getMessageFragment();
        if (fragment != null) fragment.showLoading();
        UserInfo user = ChatData.getInstance().getUserInfo();
        RequestManager.getInstance().send(new Request("startup").put("showType", this.showType)
                .put("userId", user.getUserId()).put("userName", user.getUserName())
                .put("serverId", user.getServerId()).put("customData", user.getCustomData())
                .put("parseId", user.getParseId()).put("showConversationFlag", user.getShowConversationFlag()));
    }
}
