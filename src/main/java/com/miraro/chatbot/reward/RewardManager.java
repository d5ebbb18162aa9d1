package com.miraro.chatbot.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.FragmentHolder;

import org.json.JSONArray;

public class RewardManager {

    private static RewardManager instance;

    // The service that the server gave at startup.
    public int serviceId;

    public static synchronized RewardManager getInstance() {
        if (instance == null) instance = new RewardManager();
        return instance;
    }

    // The rating dialog: stars and a comment; its OK sends them.
    public void show(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final RatingBar stars = new RatingBar(activity);
        stars.setNumStars(5);
        stars.setStepSize(1);
        final EditText comment = new EditText(activity);
        comment.setHint(ResUtils.getId(activity, "string", "ab__reward_comment"));
        content.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(comment);
        new AlertDialog.Builder(activity)
                .setTitle(ResUtils.getId(activity, "string", "ab__reward_title"))
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentHolder.getMessageFragment().sendJsonMessage(RewardManager.this.serviceId,
                                new JSONArray().put((int) stars.getRating()), comment.getText().toString());
                    }
                })
                .show();
    }
}
