package com.miraro.chatbot.net.conn;

public class ConnectionState {

    public static boolean connected;
    public static boolean rewardEnabled;

    // The last message sent, kept until the server acknowledges it.
    public static String lastMessage;
    public static String attachment;
    public static boolean isStored;

    public static boolean isRewardEnabled() {
        return rewardEnabled;
    }
}
