package com.miraro.chatbot.model;

public class ChatMessage implements Comparable<ChatMessage> {

    private String messageId;
    private String senderName;
    private String msg;
    private String imgFlag;
    private int fromType;
    private int status;
    private int messageType;
    private long timeStamp = System.currentTimeMillis();
    private int replyFlag;
    private String reply;
    private String replyExtra;

    public ChatMessage() {
    }

    public ChatMessage(String messageId, String senderName, String msg, String imgFlag, int fromType, int status) {
        this.messageId = messageId;
        this.senderName = senderName;
        this.msg = msg;
        this.imgFlag = imgFlag;
        this.fromType = fromType;
        this.status = status;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public String getMsg() {
        return this.msg;
    }

    public boolean hasImage() {
        return "1".equals(this.imgFlag);
    }

    public int getFromType() {
        return this.fromType;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMessageType() {
        return this.messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setReplyFlag(int replyFlag) {
        this.replyFlag = replyFlag;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setReplyExtra(String replyExtra) {
        this.replyExtra = replyExtra;
    }

    @Override
    public int compareTo(ChatMessage other) {
        return Long.compare(this.timeStamp, other.timeStamp);
    }

    @Override
    public String toString() {
        return this.senderName == null || this.senderName.isEmpty() ? this.msg : this.senderName + ": " + this.msg;
    }
}
