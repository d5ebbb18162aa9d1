package com.miraro.chatbot.bot;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.data.MessageStore;
import com.miraro.chatbot.faq.model.Suggestion;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.FragmentHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The bot on the device: answers from the FAQ entries that the server sent.
public class LocalBot {

    public static boolean enabled;
    public static boolean started;

    public static void init() {
        started = true;
    }

    public static void ask(String question) {
        MessageFragment fragment = FragmentHolder.getMessageFragment();
        if (fragment == null || fragment.getActivity() == null) return;
        List<Suggestion> found = new MessageStore().findSuggestions(question);
        Map<String, String> data = new HashMap<>();
        data.put("msg", found.isEmpty()
                ? fragment.getActivity().getString(ResUtils.getId(fragment.getActivity(), "string", "ab__no_match"))
                : found.get(0).getAnswer());
        fragment.addRemoteMessages(data, null);
    }
}
