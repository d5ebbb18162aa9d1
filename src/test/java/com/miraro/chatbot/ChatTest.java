/*
 * Base of the Robolectric tests. Before each test it clears static chat state, starts a ChatServer
 * on a free loopback port unless chat.port names one, and points Settings at it. Helpers then open
 * OPActivity, poll until a condition holds, find views by name, and read the shown messages and
 * the requests the server logged.
 */
package com.miraro.chatbot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.miraro.chatbot.bot.LocalBot;
import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.data.Settings;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.FragmentHolder;
import com.miraro.chatbot.view.MessageAdapter;
import com.miraro.chatbot.view.UnreadState;
import stubs.ChatServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Opens OPActivity against the stand-in server of stubs/ on a free port.
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTest {

    protected ChatServer server;
    protected ActivityController<OPActivity> controller;
    protected OPActivity activity;
    protected MessageFragment fragment;

    @Before
    public void startServer() throws Exception {
        // These singletons and static fields outlive a single test in the same run, so each is
        // reset before any activity opens.
        ChatData.getInstance().getAppInfo().setAppTitle(null);
        ChatData.getInstance().setAlertCount(0);
        UnreadState.hasUnread = false;
        MessageFragment.unreadCount = 0;
        LocalBot.enabled = false;
        ConnectionState.lastMessage = null;
        // -Dchat.port=N: against a stand-in already running there, as the README tries it
        String port = System.getProperty("chat.port");
        if (port == null) {
            // Port 0 lets the system pick a free port, and getPort then reads the port actually
            // bound.
            this.server = ChatServer.start(0);
            port = String.valueOf(this.server.getPort());
        }
        // The activity is opened only after this, so Settings already points at the server when it
        // opens.
        Settings.getInstance().setServer("localhost", Integer.parseInt(port));
    }

    @After
    public void stopServer() throws Exception {
        // server stays null when chat.port was given, so an outside server is left running.
        if (this.server != null) this.server.stop();
    }

    protected void open(Bundle extras) {
        Intent intent = new Intent().putExtras(extras);
        this.controller = Robolectric.buildActivity(OPActivity.class, intent).setup();
        this.activity = this.controller.get();
        // Read after setup, so this is whatever FragmentHolder holds by then; a second open
        // replaces the activity, the controller and the fragment.
        this.fragment = FragmentHolder.getMessageFragment();
    }

    protected void openAsAnn(int showType) {
        Bundle extras = new Bundle();
        extras.putInt("showType", showType);
        extras.putString("userName", "Ann");
        extras.putString("userId", "u1");
        extras.putString("serverId", "7");
        extras.putString("showConversationFlag", "1");
        this.open(extras);
    }

    /**
     * Each of up to 250 rounds runs the main looper for 20 ms of Robolectric time, checks the
     * condition, and then sleeps 20 ms of real time so the server and network threads can
     * progress. A condition that never holds therefore fails after about 5 s of real sleep, and
     * even a true one is checked only after one idle round.
     */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException exp) {
                throw new AssertionError(exp);
            }
        }
        fail("timed out");
    }

    protected <T extends View> T view(String name) {
        return this.activity.findViewById(ResUtils.getId(this.activity, "", name));
    }

    protected void send(String text) {
        EditText input = this.view("ab__input_edit");
        input.setText(text);
        this.view("ab__input_send_btn").performClick();
    }

    protected List<ChatMessage> shown() {
        List<ChatMessage> messages = new ArrayList<>();
        MessageAdapter adapter = (MessageAdapter) this.fragment.messageList.getAdapter();
        // A missing adapter gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) messages.add(adapter.getItem(i));
        return messages;
    }

    protected boolean shows(String text) {
        for (ChatMessage message : this.shown()) {
            if (text.equals(message.toString())) return true;
        }
        return false;
    }

    /**
     * Scans a copy of the logged requests, matching on the type and one string field; optString
     * gives "" for a missing key.
     */
    protected boolean received(String type, String key, String value) {
        for (JSONObject request : this.server.getRequests()) {
            if (type.equals(request.optString("type")) && value.equals(request.optString(key))) return true;
        }
        return false;
    }
}
