package com.miraro.chatbot.core;

import android.os.Handler;
import android.os.Looper;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.data.MessageStore;
import com.miraro.chatbot.data.Settings;
import com.miraro.chatbot.faq.model.Suggestion;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.request.Request;
import com.miraro.chatbot.reward.RewardManager;
import com.miraro.chatbot.utils.NetUtils;
import com.miraro.chatbot.view.FragmentHolder;
import com.miraro.chatbot.view.UnreadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The one connection to the chat server: a socket carrying one JSON object a line each way.
public class RequestManager {

    private static RequestManager instance;

    private ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;

    public static synchronized RequestManager getInstance() {
        if (instance == null) instance = new RequestManager();
        return instance;
    }

    public synchronized void send(final Request request) {
        this.writer.execute(new Runnable() {
            @Override
            public void run() {
                RequestManager.this.write(request.toString());
            }
        });
    }

    public synchronized void reset() {
        this.writer.shutdownNow();
        this.writer = Executors.newSingleThreadExecutor();
        this.close(this.socket);
    }

    private void write(String line) {
        Socket current = null;
        try {
            synchronized (this) {
                if (this.socket == null) this.connect();
                current = this.socket;
            }
            current.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException exp) {
            exp.printStackTrace();
            this.close(current);
        }
    }

    private void connect() throws IOException {
        final Socket connection = new Socket(Settings.getInstance().getHost(), Settings.getInstance().getPort());
        this.socket = connection;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager.this.read(connection);
            }
        }, "chat-reader").start();
    }

    private synchronized void close(Socket connection) {
        if (connection == null) return;
        try {
            connection.close();
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        if (this.socket == connection) this.socket = null;
    }

    private void read(final Socket connection) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final JSONObject message = new JSONObject(line);
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        RequestManager.this.handle(message);
                    }
                });
            }
        } catch (IOException | JSONException exp) {
            exp.printStackTrace();
        }
        this.close(connection);
        this.post(new Runnable() {
            @Override
            public void run() {
                if (RequestManager.this.socket == null) NetUtils.setConnected(false);
            }
        });
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void handle(JSONObject message) {
        MessageFragment fragment = FragmentHolder.getMessageFragment();
        if (fragment == null) return;
        try {
            Map<String, String> data = new HashMap<>();
            Iterator<String> keys = message.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, message.getString(key));
            }
            switch (message.getString("type")) {
                case "init":
                    NetUtils.setConnected(true);
                    ConnectionState.rewardEnabled = message.optBoolean("rewardEnabled");
                    RewardManager.getInstance().serviceId = message.optInt("serviceId");
                    ChatData.getInstance().getAppInfo().setAppTitle(message.optString("title"));
                    List<Suggestion> faqs = new ArrayList<>();
                    JSONArray entries = message.optJSONArray("faqs");
                    for (int i = 0; entries != null && i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        faqs.add(new Suggestion(entry.getString("text"), entry.getString("answer")));
                    }
                    MessageStore.setFaqs(faqs);
                    fragment.hideLoading();
                    if (fragment.getShowType() == 3) {
                        fragment.restoreConversation();
                    } else {
                        fragment.setChatState(message.optInt("state"));
                        if (message.has("msg")) fragment.addRemoteMessages(data, null);
                    }
                    if (ConnectionState.lastMessage != null) fragment.sendStoredMessage(ConnectionState.lastMessage);
                    break;
                case "reply":
                    fragment.setKeywords(message.optString("keywords"), message.optString("tags"));
                    fragment.addRemoteMessages(data, null);
                    break;
                case "status":
                    ConnectionState.lastMessage = null;
                    fragment.updateMessageStatus(message.getString("id"), message.getInt("status"), message.optString("reply"));
                    break;
                case "sent":
                    ConnectionState.lastMessage = null;
                    fragment.markMessagesSent(message.optString("id"), message.optString("url"));
                    break;
                case "agent":
                    fragment.sendNicknameMessage(data);
                    if (!fragment.isAgentModeActive()) {
                        UnreadState.hasUnread = true;
                        UnreadState.count++;
                        MessageFragment.unreadCount++;
                        fragment.setChatState(1);
                    }
                    break;
                case "echo":
                    if (fragment.isAgentModeActive()) fragment.sendAgentMessage(0, data);
                    else fragment.sendWithDefaults(data);
                    break;
                case "welcome":
                    fragment.showWelcome();
                    break;
                case "session":
                    fragment.onSessionEnd();
                    break;
                case "state":
                    fragment.setChatState(message.getInt("state"));
                    break;
                case "input":
                    fragment.setInputVisible(message.getBoolean("visible"));
                    break;
                case "faq":
                    fragment.setFaqVisible(message.getBoolean("visible"));
                    break;
                case "close":
                    fragment.finishChat();
                    break;
                default:
                    break;
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }
}
