/*
 * Agent-mode tests against ChatServer: agent lines both ways, the unread mark, a kept
 * conversation, rating, back, server messages that drive the screen, and setChatState. In
 * fromConsole, plain text becomes an agent message from "Agent", and a line starting with { is
 * sent unchanged.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.core.RequestManager;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.reward.RewardRequest;
import com.miraro.chatbot.view.UnreadState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConversationTest extends ChatTest {

    /**
     * The button can still be hidden right after openAsAnn, because the server answers on its own
     * thread.
     */
    private void openConversation() {
        this.openAsAnn(0);
        this.waitFor(() -> this.view("ab__btn_conversation_op").getVisibility() == View.VISIBLE);
        this.view("ab__btn_conversation_op").performClick();
    }

    /**
     * Int form of ChatTest.received; optInt's default of -1 keeps a missing key from matching
     * values such as kind 2 or serviceId 7.
     */
    private boolean received(String type, String key, int value) {
        for (JSONObject request : this.server.getRequests()) {
            if (type.equals(request.optString("type")) && request.optInt(key, -1) == value) return true;
        }
        return false;
    }

    @Test
    public void talksWithTheAgent() throws Exception {
        this.openConversation();
        assertTrue(this.fragment.isAgentModeActive());
        assertEquals(View.VISIBLE, this.view("ab__open_album").getVisibility());
        this.send("hi");
        // The server logs the "agent" request, keeps it as a "You" line and answers "sent"; the
        // "hi" bubble, the only row so far, is expected at status 2, and the two console lines
        // then follow as "Agent: " rows in order.
        this.waitFor(() -> this.received("agent", "msg", "hi") && this.shown().get(0).getStatus() == 2);
        this.server.fromConsole("first");
        this.server.fromConsole("second");
        this.waitFor(() -> this.shown().size() == 3);
        assertEquals("Agent: first", this.shown().get(1).toString());
        assertEquals("Agent: second", this.shown().get(2).toString());
    }

    @Test
    public void anAgentLineInTheBotChatIsUnreadUntilTheConversationOpens() throws Exception {
        this.openAsAnn(0);
        this.waitFor(() -> this.view("ab__btn_conversation_op").getVisibility() == View.VISIBLE);
        this.server.fromConsole("are you there?");
        // An agent line that reaches the bot chat is expected to raise the red dot; opening the
        // conversation shows the line and clears both the dot and UnreadState.hasUnread.
        this.waitFor(() -> this.view("iv_reddot_alert_op").getVisibility() == View.VISIBLE);
        this.view("ab__btn_conversation_op").performClick();
        assertTrue(this.shows("Agent: are you there?"));
        assertEquals(View.GONE, this.view("iv_reddot_alert_op").getVisibility());
        assertFalse(UnreadState.hasUnread);
    }

    @Test
    public void reopensTheKeptConversationAndBackLeaves() throws Exception {
        this.openConversation();
        this.send("hi");
        this.server.fromConsole("hello Ann");
        this.waitFor(() -> this.shows("Agent: hello Ann"));
        // showType 3 makes the server replay the user's kept conversation after its greeting: the
        // "You" line from the agent request and the console's agent line.
        this.openAsAnn(3);
        this.waitFor(() -> this.shows("You: hi") && this.shows("Agent: hello Ann"));
        this.activity.onBackPressed();
        assertTrue(this.activity.isFinishing());
        // Leaving with back is expected to send a "close" request with kind 2.
        this.waitFor(() -> this.received("close", "kind", 2));
    }

    @Test
    public void ratesTheAgentButNotTheSystem() throws Exception {
        this.openConversation();
        this.send("hi");
        // A line from nickname "System" must not offer a rating; the agent's next plain line does.
        this.server.fromConsole("{\"type\":\"agent\",\"nickname\":\"System\",\"msg\":\"queued\"}");
        this.waitFor(() -> this.shown().size() == 2);
        assertEquals(View.GONE, this.view("iv_conversation_reward").getVisibility());
        this.server.fromConsole("I can help");
        this.waitFor(() -> this.view("iv_conversation_reward").getVisibility() == View.VISIBLE);
        this.view("iv_conversation_reward").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the RatingBar at index 0 and the comment field at index 1.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        ((RatingBar) content.getChildAt(0)).setRating(4);
        ((EditText) content.getChildAt(1)).setText("quick");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.waitFor(() -> this.received("evaluate", "msg", "quick") && this.received("reward", "type", "reward"));
        // optString turns the replies array into its JSON text, so "[4]" is the rating of 4;
        // serviceId 7 is the id the server's init reply sent.
        assertTrue(this.received("evaluate", "replies", "[4]"));
        assertTrue(this.received("evaluate", "serviceId", 7));
        assertEquals(View.GONE, this.view("iv_conversation_reward").getVisibility());
    }

    @Test
    public void backReturnsToTheBotChatThenLeaves() {
        this.openConversation();
        this.activity.onBackPressed();
        assertFalse(this.fragment.isAgentModeActive());
        assertTrue(this.shows("Hello Ann, how can I help you?"));
        this.activity.onBackPressed();
        assertTrue(this.activity.isFinishing());
        // The second back sends "close" with the transcript, which here is only the greeting and a
        // newline.
        this.waitFor(() -> this.received("close", "history", "Hello Ann, how can I help you?\n"));
        this.controller.pause().stop().destroy();
        // A reward request sent after the activity is destroyed must still reach the server; once
        // it has, exactly one "close" is logged, so destroying did not send another.
        RequestManager.getInstance().send(new RewardRequest());
        this.waitFor(() -> this.received("reward", "type", "reward"));
        assertEquals(1, this.server.getRequests().stream().filter(
                request -> "close".equals(request.optString("type"))).count());
    }

    @Test
    public void theServerDrivesTheScreen() throws Exception {
        this.openConversation();
        this.server.fromConsole("{\"type\":\"input\",\"visible\":false}");
        this.server.fromConsole("{\"type\":\"faq\",\"visible\":true}");
        this.server.fromConsole("{\"type\":\"welcome\"}");
        // "input" and "faq" set the visibility of the input and of the FAQ button, and "welcome"
        // is expected to add a single row of message type 10.
        this.waitFor(() -> this.shown().size() == 1 && this.shown().get(0).getMessageType() == 10);
        assertEquals(View.GONE, this.view("ab__input_edit").getVisibility());
        assertEquals(View.VISIBLE, this.view("ab__btn_faqlist").getVisibility());
        // State 1 leaves agent mode, "session" enters it again, and "close" leaves it.
        this.server.fromConsole("{\"type\":\"state\",\"state\":1}");
        this.waitFor(() -> !this.fragment.isAgentModeActive());
        this.server.fromConsole("{\"type\":\"session\"}");
        this.waitFor(() -> this.fragment.isAgentModeActive());
        this.server.fromConsole("{\"type\":\"close\"}");
        this.waitFor(() -> !this.fragment.isAgentModeActive());
    }

    @Test
    public void chatStates() {
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        View button = this.view("ab__btn_conversation_op");
        // Traced as the test expects: 0 hides the conversation button; 1 shows it, and raises the
        // red dot and one alert only while UnreadState.hasUnread holds; 2 enters agent mode,
        // zeroes the alert count and hides the button.
        this.fragment.setChatState(0);
        this.waitFor(() -> button.getVisibility() == View.GONE);
        this.fragment.setChatState(1);
        this.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, this.view("iv_reddot_alert_op").getVisibility());
        UnreadState.hasUnread = true;
        this.fragment.setChatState(1);
        this.waitFor(() -> this.view("iv_reddot_alert_op").getVisibility() == View.VISIBLE);
        assertEquals(1, ChatData.getInstance().getAlertCount());
        this.fragment.setChatState(2);
        assertTrue(this.fragment.isAgentModeActive());
        assertEquals(0, ChatData.getInstance().getAlertCount());
        assertEquals(View.GONE, button.getVisibility());
    }
}
