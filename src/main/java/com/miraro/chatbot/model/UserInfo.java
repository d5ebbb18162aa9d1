package com.miraro.chatbot.model;

public class UserInfo {

    private String userId;
    private String userName;
    private String serverId;
    private String customData;
    private String parseId;
    private String showConversationFlag;
    private String playerTag;
    private String avatar;

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCustomData() {
        return this.customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getParseId() {
        return this.parseId;
    }

    public void setParseId(String parseId) {
        this.parseId = parseId;
    }

    public String getShowConversationFlag() {
        return this.showConversationFlag;
    }

    public void setShowConversationFlag(String showConversationFlag) {
        this.showConversationFlag = showConversationFlag;
    }

    public void setPlayerTag(String playerTag) {
        this.playerTag = playerTag;
    }

    public String getAvatar() {
        return this.avatar;
    }
}
