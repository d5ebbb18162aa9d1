/*
 * Restarts the chat session on a worker thread when a broadcast arrives, if a MessageFragment is
 * registered, ConnectionState shows no connection and NetUtils reports a usable network.
 */
package com.miraro.chatbot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.net.task.StartupTask;
import com.miraro.chatbot.view.FragmentHolder;

// The network is back: start the session again when the app is not connected.
public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MessageFragment fragment = FragmentHolder.getMessageFragment();
        // isInitialStickyBroadcast skips the sticky intent replayed when the receiver registers,
        // so registering alone never starts a session.
        if (fragment != null && !this.isInitialStickyBroadcast() && !ConnectionState.connected
                && NetUtils.isNetworkAvailable(context)) {
            new Thread(new StartupTask(fragment.getShowType()), "").start();
        }
    }
}
