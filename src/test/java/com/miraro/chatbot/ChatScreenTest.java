/*
 * Checks the screen OPActivity builds from the launch extras: the user data stored in ChatData,
 * the title, the keyboard closing on an outside touch, and the send button and length rules of the
 * input.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.model.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatScreenTest extends ChatTest {

    @Test
    public void opensWithTheHostsExtras() {
        this.openAsAnn(0);
        UserInfo user = ChatData.getInstance().getUserInfo();
        assertEquals("Ann", user.getUserName());
        assertEquals("u1", user.getUserId());
        assertEquals("7", user.getServerId());
        assertEquals("Support Chat", ((TextView) this.view("ab__main_title_op")).getText().toString());
        EditText input = this.view("ab__input_edit");
        // The input is made the focused view and the keyboard is shown, so the touch at raw (1,
        // 1), outside the input, has something to hide.
        shadowOf(this.activity).setCurrentFocus(input);
        InputMethodManager keyboard = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(input, 0);
        this.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void sendFollowsTheInputRules() {
        this.openAsAnn(0);
        EditText input = this.view("ab__input_edit");
        assertFalse(this.view("ab__input_send_btn").isEnabled());
        input.setText("hello");
        assertTrue(this.view("ab__input_send_btn").isEnabled());
        input.setText("");
        // 801 characters is one over the 800 the toast names; the send button is expected off, the
        // text red (0xFFFF0000 is opaque red), and the toast shown.
        input.append("x".repeat(801));
        assertFalse(this.view("ab__input_send_btn").isEnabled());
        assertEquals(0xFFFF0000, input.getCurrentTextColor());
        assertEquals("Your message is too long: 800 characters at most.", ShadowToast.getTextOfLatestToast());
    }
}
