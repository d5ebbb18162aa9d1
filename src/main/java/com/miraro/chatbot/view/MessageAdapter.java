/*
 * Adapts the caller's list of ChatMessage objects to a ListView and builds each row in code. A
 * picture row loads its image with Universal Image Loader, and a click on it opens the image full
 * screen in the MessageFragment registered in FragmentHolder.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.MessageFragment;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChatMessage> messages;

    public MessageAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        // The list is kept, not copied, so changes the caller makes appear on the next redraw.
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // A row per message: its text, a waiting line for type 10, or the sender and the picture.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage message = this.messages.get(position);
        // convertView is not reused, so each call builds a fresh row: the text is child 0 and, for
        // a picture, the image is child 1, which DeviceFeaturesTest reads.
        LinearLayout row = new LinearLayout(this.context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(24, 16, 24, 16);
        TextView text = new TextView(this.context);
        row.addView(text);
        if (message.getMessageType() == 10) {
            text.setText(ResUtils.getId(this.context, "string", "ab__waiting_agent"));
        } else if (message.hasImage()) {
            text.setText(message.getSenderName());
            ImageView picture = new ImageView(this.context);
            row.addView(picture, new LinearLayout.LayoutParams(240, 240));
            // For a picture message, getMsg holds the image URI, such as the file: URI that comes
            // back from the album picker.
            ImageLoader.getInstance().displayImage(message.getMsg(), picture);
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is looked up at click time, so the one registered at that
                    // moment receives the full-screen view.
                    MessageFragment fragment = FragmentHolder.getMessageFragment();
                    ImageLoader.getInstance().displayImage(message.getMsg(), fragment.photoView);
                    fragment.mainLayout.setVisibility(View.GONE);
                    fragment.overlayLayout.setVisibility(View.VISIBLE);
                    fragment.photoView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            text.setText(message.toString());
        }
        return row;
    }
}
