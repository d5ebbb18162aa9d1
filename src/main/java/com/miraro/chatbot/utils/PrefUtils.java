/*
 * Writes an int to the private "ab__chat" preferences through the registered MessageFragment's
 * activity, so FragmentHolder must already hold an attached fragment.
 */
package com.miraro.chatbot.utils;

import android.content.Context;

import com.miraro.chatbot.view.FragmentHolder;

public class PrefUtils {

    public static void putInt(String key, int value) {
        FragmentHolder.getMessageFragment().getActivity()
                .getSharedPreferences("ab__chat", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
