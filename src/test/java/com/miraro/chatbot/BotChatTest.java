/*
 * Robolectric tests of the bot chat against a local ChatServer: the greeting, scrolling, FAQ
 * answers and status, typed suggestions, reconnection, and the suggestion and status rules called
 * directly. Server replies arrive on other threads, so each check polls through waitFor.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.data.MessageStore;
import com.miraro.chatbot.faq.model.Suggestion;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.utils.ChatRecord;
import com.miraro.chatbot.utils.CommonUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.ChatServer;

public class BotChatTest extends ChatTest {

    private static final String PASSWORD_ANSWER = "Open Settings, tap Account, then Reset password; a link arrives by e-mail.";

    /**
     * Finds Ann's own bubble by its "Ann: " text, or returns null while the bubble is missing;
     * callers test another condition first, because waitFor lets the NullPointerException through.
     */
    private ChatMessage own(String text) {
        for (ChatMessage message : this.shown()) {
            if (("Ann: " + text).equals(message.toString())) return message;
        }
        return null;
    }

    @Test
    public void startsTheSessionWithAGreeting() {
        this.openAsAnn(0);
        this.waitFor(() -> this.shows("Hello Ann, how can I help you?"));
        assertTrue(ConnectionState.connected);
    }

    @Test
    public void aLongChatScrollsToTheNewestMessage() throws Exception {
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        // Raw JSON lines of type "reply" reach the app unchanged, and each is expected to show as
        // its bare text.
        for (int i = 1; i <= 140; i++) this.server.fromConsole("{\"type\":\"reply\",\"msg\":\"line " + i + "\"}");
        this.waitFor(() -> this.shows("line 140"));
        this.waitFor(() -> this.fragment.messageList.getLastVisiblePosition() == this.shown().size() - 1);
    }

    @Test
    public void answersFromTheFaqAndAcknowledges() {
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        this.send("please reset the password");
        // The server answers a "message" request with a "status" of 1 and then the FAQ reply; the
        // question's bubble is expected to end at status 2.
        this.waitFor(() -> this.shows(PASSWORD_ANSWER) && this.own("please reset the password").getStatus() == 2);
        this.send("banana smoothie");
        // ChatServer falls back to this text when no FAQ question shares a word with the message.
        this.waitFor(() -> this.shows("Sorry, no answer matches your question; try other words, or talk to an agent."));
        this.fragment.sendTextMessage("where is my order");
        this.waitFor(() -> this.shows("Your orders and their delivery state are under Profile, then Orders.")
                && this.own("where is my order").getStatus() == 2);
    }

    @Test
    public void typingListsMatchingQuestionsAndATapFillsTheInput() {
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        EditText input = this.view("ab__input_edit");
        // Upper-case "PASS" still lists the password question, and only that one.
        input.append("PASS");
        ListView list = this.view("ab__suggestion_list");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        Spanned row = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)).getText();
        assertEquals(18, row.getSpanStart(row.getSpans(0, row.length(), StyleSpan.class)[0]));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("How do I reset my password?", input.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void reconnectsAndSendsTheUnansweredQuestion() throws Exception {
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        int port = this.server.getPort();
        this.server.stop();
        this.waitFor(() -> !ConnectionState.connected);
        this.send("where is my order");
        // Reusing the port keeps the Settings address valid, and assigning the field lets
        // stopServer close the new server.
        this.server = ChatServer.start(port);
        // The connectivity broadcast must bring the session back; the question typed offline then
        // arrives as a "message" request, and ConnectionState.lastMessage returns to null.
        this.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        this.waitFor(() -> this.received("message", "msg", "where is my order"));
        this.waitFor(() -> ConnectionState.lastMessage == null);
    }

    @Test
    public void suggestionRules() {
        Suggestion password = new Suggestion("How do I reset my password?", "a");
        Suggestion order = new Suggestion("Where is my order?", "b");
        MessageStore.setFaqs(Arrays.asList(order, password));
        // MessageStore.setFaqs is static, so new instances see these entries; matching ignores
        // case, so "PassWord" finds one question and "my" finds both.
        assertEquals(Arrays.asList(password), new MessageStore().findSuggestions("PassWord"));
        List<Suggestion> both = new MessageStore().findSuggestions("my");
        assertEquals(Arrays.asList(password, order), CommonUtils.sortList(both));
        // filterList drops null and the later entry that repeats a question text with answer "c",
        // keeping first-seen order; sortList above puts "How…" before "Where…".
        assertEquals(Arrays.asList(order, password),
                CommonUtils.filterList(Arrays.asList(order, null, password, new Suggestion("Where is my order?", "c"))));
    }

    @Test
    public void statusAcknowledgesOnlyTheWaitingMessage() {
        this.openAsAnn(0);
        Map<String, String> data = new HashMap<>();
        // Each pair is {status sent first, status expected}; a second update with status 1 and
        // reply "r2" always follows, so {2, 3} ends at 3.
        int[][] statuses = {{1, 2}, {2, 3}, {5, 2}};
        for (int[] status : statuses) {
            data.put("msg", "question " + status[0]);
            this.fragment.addMessage("Ann", "", data, 0);
            // Read right after addMessage, which is expected to leave the new message's id here.
            String id = ChatRecord.lastMessageId;
            this.fragment.updateMessageStatus(id, status[0], "r1");
            this.fragment.updateMessageStatus(id, 1, "r2");
            assertEquals(status[1], this.own("question " + status[0]).getStatus());
        }
    }
}
