/*
 * Keeps one MessageFragment in a static field; readers get null until it is set, and each set
 * replaces the last.
 */
package com.miraro.chatbot.view;

import com.miraro.chatbot.MessageFragment;

public class FragmentHolder {

    private static MessageFragment messageFragment;

    public static MessageFragment getMessageFragment() {
        return messageFragment;
    }

    public static void setMessageFragment(MessageFragment fragment) {
        messageFragment = fragment;
    }
}
