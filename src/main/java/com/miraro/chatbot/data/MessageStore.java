package com.miraro.chatbot.data;

import com.miraro.chatbot.faq.model.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageStore {

    private static List<Suggestion> faqs = new ArrayList<>();

    public static void setFaqs(List<Suggestion> entries) {
        faqs = entries;
    }

    public List<Suggestion> findSuggestions(String query) {
        String lower = query.toLowerCase(Locale.ROOT);
        List<Suggestion> found = new ArrayList<>();
        for (Suggestion faq : faqs) {
            if (faq.getText().toLowerCase(Locale.ROOT).contains(lower)) found.add(faq);
        }
        return found;
    }
}
