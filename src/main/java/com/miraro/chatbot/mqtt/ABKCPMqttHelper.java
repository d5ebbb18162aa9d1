package com.miraro.chatbot.mqtt;

// The project has one connection, ConnectionState's; this keeps the field that the fragment resets.
public class ABKCPMqttHelper {

    public static int connectStatus;
}
