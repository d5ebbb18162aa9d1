package com.miraro.chatbot.core;

import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.view.UnreadState;

import java.util.UUID;

public class ChatData {

    private static ChatData instance;

    private final UserInfo userInfo = new UserInfo();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final AppInfo appInfo = new AppInfo();
    private int alertCount;
    private boolean waitingForAgent;

    public static synchronized ChatData getInstance() {
        if (instance == null) instance = new ChatData();
        return instance;
    }

    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public int getAlertCount() {
        return this.alertCount;
    }

    public void setAlertCount(int alertCount) {
        this.alertCount = alertCount;
    }

    public boolean isWaitingForAgent() {
        return this.waitingForAgent;
    }

    public void setWaitingForAgent(boolean waitingForAgent) {
        this.waitingForAgent = waitingForAgent;
    }

    public boolean hasUnreadConversation() {
        return UnreadState.hasUnread;
    }

    public static class DeviceInfo {

        private final String deviceId = UUID.randomUUID().toString();

        public String getDeviceId() {
            return this.deviceId;
        }
    }

    public static class AppInfo {

        private String appTitle;
        private String appName;

        public String getAppTitle() {
            return this.appTitle;
        }

        public void setAppTitle(String appTitle) {
            this.appTitle = appTitle;
        }

        public String getAppName() {
            return this.appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }
}
