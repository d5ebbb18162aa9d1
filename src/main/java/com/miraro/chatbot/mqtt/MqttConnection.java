package com.miraro.chatbot.mqtt;

import com.miraro.chatbot.net.conn.ConnectionState;

// The project has one connection, ConnectionState's; this keeps the fields that the fragment reads and resets.
public class MqttConnection {

    public static boolean connected;

    public static boolean isRewardEnabled() {
        return ConnectionState.isRewardEnabled();
    }
}
