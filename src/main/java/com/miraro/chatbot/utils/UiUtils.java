/*
 * Stateless helpers for the chat screen: building a locale, keyboard handling, speech input, and
 * handing a picked picture to the MessageFragment registered in FragmentHolder.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.miraro.chatbot.view.FragmentHolder;

import java.util.Locale;

public class UiUtils {

    public static Locale getLocale(String language) {
        return new Locale(language);
    }

    public static boolean isTouchOutside(View view, MotionEvent event) {
        // Only an EditText can be touched outside; any other view gives false.
        if (!(view instanceof EditText)) return false;
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        // Both sides are screen coordinates, since getGlobalVisibleRect gives the view's visible
        // area on screen and getRawX/getRawY give the touch there; ChatScreenTest's touch at (1,
        // 1) falls outside the input.
        return !bounds.contains((int) event.getRawX(), (int) event.getRawY());
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the activity's window, so the keyboard closes
        // whichever view has focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static boolean isVoiceSupported(Context context) {
        // True only when at least one installed activity resolves ACTION_RECOGNIZE_SPEECH;
        // DeviceFeaturesTest registers such an activity so the voice button appears.
        return !context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    public static void startVoiceInput(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showTooLongToast(Context context) {
        Toast.makeText(context, ResUtils.getId(context, "string", "ab__input_too_long"), Toast.LENGTH_SHORT).show();
    }

    // Sends the picked picture's URI as the user's picture message.
    public static void handleImageResult(Activity activity, Intent data, int type) {
        if (data != null && data.getData() != null) {
            FragmentHolder.getMessageFragment().sendPicture(data.getData().toString());
        }
    }
}
