/*
 * Tests of device-bound features: the on-device LocalBot answering without server messages, a
 * picked picture shown in the list and full screen, and voice input that appears only when a
 * speech recognizer is installed.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.miraro.chatbot.bot.LocalBot;
import com.miraro.chatbot.net.conn.ConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DeviceFeaturesTest extends ChatTest {

    private static final String ORDER_ANSWER = "Your orders and their delivery state are under Profile, then Orders.";

    @Test
    public void theLocalBotAnswersOnTheDevice() {
        // Set before opening, so the screen starts with the local bot on.
        LocalBot.enabled = true;
        this.openAsAnn(0);
        this.waitFor(() -> ConnectionState.connected);
        this.send("reset my PASSWORD");
        this.waitFor(() -> this.shows("Open Settings, tap Account, then Reset password; a link arrives by e-mail."));
        this.send("banana");
        // The local bot's fallback differs from the server's, which tells the two apart.
        this.waitFor(() -> this.shows("Sorry, I have no answer to that yet."));
        this.fragment.sendQuickReply("Where is my order?");
        this.waitFor(() -> this.shows(ORDER_ANSWER));
        // No request of type "message" reached the server, even though the startup still
        // connected.
        assertFalse(this.received("message", "type", "message"));
    }

    @Test
    public void aPickedPictureShowsInTheListAndFullScreen() {
        this.openAsAnn(0);
        this.waitFor(() -> this.view("ab__btn_conversation_op").getVisibility() == View.VISIBLE);
        this.view("ab__btn_conversation_op").performClick();
        this.view("ab__open_album").performClick();
        ShadowActivity shadow = shadowOf(this.activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked picture is a PNG from the app's resources, found relative to the working
        // directory and passed as a file: URI.
        Uri png = Uri.fromFile(new File("src/main/res/drawable/ab__send.png").getAbsoluteFile());
        // ChatServer echoes file: URIs sent in agent mode back as pictures with imgFlag "1".
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png));
        // Child 1 of the first row is MessageAdapter's ImageView, and its drawable appears once
        // the image loader finishes.
        this.waitFor(() -> this.fragment.messageList.getChildCount() == 1
                && ((ImageView) ((ViewGroup) this.fragment.messageList.getChildAt(0)).getChildAt(1)).getDrawable() != null);
        ((ViewGroup) this.fragment.messageList.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the picture hides the main layout and shows the overlay, as MessageAdapter's
        // listener does; clicking the photo is expected to undo this.
        assertEquals(View.GONE, this.fragment.mainLayout.getVisibility());
        assertEquals(View.VISIBLE, this.fragment.overlayLayout.getVisibility());
        this.waitFor(() -> this.fragment.photoView.getDrawable() != null);
        this.fragment.photoView.performClick();
        assertEquals(View.VISIBLE, this.fragment.mainLayout.getVisibility());
        assertEquals(View.GONE, this.fragment.overlayLayout.getVisibility());
    }

    @Test
    public void voiceInputNeedsARecognizerAndFillsTheInput() {
        this.openAsAnn(0);
        // No activity handles speech recognition yet, so the voice button is expected to be
        // hidden.
        assertEquals(View.GONE, this.view("ab__chat_word_voice").getVisibility());
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(this.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // The screen is opened again after the recognizer is registered, since the button's
        // visibility is expected to be set when the screen opens.
        this.openAsAnn(0);
        this.view("ab__chat_word_voice").performClick();
        ShadowActivity shadow = shadowOf(this.activity);
        Intent voice = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        shadow.receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello there"))));
        // The first recognized phrase is expected in the input.
        assertEquals("hello there", ((EditText) this.view("ab__input_edit")).getText().toString());
    }
}
