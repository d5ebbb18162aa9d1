package com.miraro.chatbot.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.faq.model.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestionAdapter extends BaseAdapter {

    public static String keyword;

    private final Context context;
    private List<Suggestion> data = new ArrayList<>();

    public SuggestionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Suggestion> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Suggestion getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(this.context);
        String text = this.data.get(position).getText();
        SpannableString marked = new SpannableString(text);
        int start = keyword == null ? -1 : text.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
        if (start >= 0) marked.setSpan(new StyleSpan(Typeface.BOLD), start, start + keyword.length(), 0);
        row.setText(marked);
        row.setPadding(24, 24, 24, 24);
        return row;
    }
}
