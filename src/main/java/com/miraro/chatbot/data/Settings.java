package com.miraro.chatbot.data;

import java.util.Locale;

public class Settings {

    private static Settings instance;

    private String host = "localhost";
    private int port = 8765;
    private long lastReadTime;

    public static synchronized Settings getInstance() {
        if (instance == null) instance = new Settings();
        return instance;
    }

    public static int getMaxInputLength() {
        return 800;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
