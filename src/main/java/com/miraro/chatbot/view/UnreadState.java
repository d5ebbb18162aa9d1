/*
 * Process-wide static unread flag and count; ChatTest clears hasUnread before each test.
 */
package com.miraro.chatbot.view;

public class UnreadState {

    public static boolean hasUnread;

    public static int count;
}
