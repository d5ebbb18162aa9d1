package com.miraro.chatbot.faq.model;

public class Suggestion implements Comparable<Suggestion> {

    private String text;
    private String answer;

    public Suggestion(String text, String answer) {
        this.text = text;
        this.answer = answer;
    }

    public String getText() {
        return this.text;
    }

    public String getAnswer() {
        return this.answer;
    }

    @Override
    public int compareTo(Suggestion other) {
        return this.text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Suggestion && this.text.equals(((Suggestion) other).text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
}
