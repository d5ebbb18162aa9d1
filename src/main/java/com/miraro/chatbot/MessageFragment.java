/*
 * Runs a chat screen that keeps two message lists, the bot chat in allMessages and the agent
 * conversation in agentMessages, and draws only one of them in messageList, chosen by isAgentMode
 * through setChatState. Typed text goes from inputEdit through onSendClicked to one of three send
 * paths: an agent request, the local bot, or a server MessageRequest, and each echoes the user's
 * text into the active list first. Network and bot components call the public methods from other
 * threads, and those methods move view work onto the UI thread with runOnUiThread. On first view
 * creation the fragment registers itself in FragmentHolder, resets shared connection state and
 * starts a StartupTask chosen by showType. finishChat and onDestroy end the chat by sending a
 * CloseChatRequest.
 */
package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.SuggestionAdapter;
import com.miraro.chatbot.bot.LocalBot;
import com.miraro.chatbot.core.ChatData;
import com.miraro.chatbot.core.RequestManager;
import com.miraro.chatbot.data.MessageStore;
import com.miraro.chatbot.data.Settings;
import com.miraro.chatbot.faq.model.Suggestion;
import com.miraro.chatbot.model.ChatMessage;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttConnection;
import com.miraro.chatbot.net.conn.ConnectionState;
import com.miraro.chatbot.net.task.StartupTask;
import com.miraro.chatbot.request.chat.AgentMessageRequest;
import com.miraro.chatbot.request.chat.CloseChatRequest;
import com.miraro.chatbot.request.chat.EvaluateRequest;
import com.miraro.chatbot.request.chat.MessageRequest;
import com.miraro.chatbot.reward.RewardManager;
import com.miraro.chatbot.reward.RewardRequest;
import com.miraro.chatbot.utils.ChatRecord;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.NetUtils;
import com.miraro.chatbot.utils.NetWorkStateReceiver;
import com.miraro.chatbot.utils.PrefUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.UiUtils;
import com.miraro.chatbot.view.BaseFragment;
import com.miraro.chatbot.view.FragmentHolder;
import com.miraro.chatbot.view.MessageAdapter;
import com.miraro.chatbot.view.UnreadState;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The hosting activity must be an OPActivity, because onCreateView casts it to install a touch
 * listener.
 */
public class MessageFragment extends BaseFragment {


    /**
     * Set once in onViewCreated. onCreateView hands this view back on later calls, and the null
     * check in onViewCreated then skips all setup, so views and listeners are bound only once.
     */
    private View rootView;

    /**
     * Source of input suggestions, queried in searchSuggestions.
     */
    private MessageStore messageStore;


    private LinearLayout albumParent;

    private TextView conversationButton;
    private ImageView redDotAlert;
    private ImageView rewardIcon;

    private ImageButton sendButton;
    private ImageButton albumButton;
    private ImageButton voiceButton;
    private ImageButton faqButton;

    private EditText inputEdit;
    private ProgressBar loadingBar;


    /**
     * Shown again, with overlayLayout hidden, when the user taps the full-screen photoView.
     */
    public RelativeLayout mainLayout;

    public RelativeLayout overlayLayout;

    public PhotoView photoView;
    private TextView titleText;


    /**
     * 0 starts a new session and 3 opens the agent conversation or an unread sync.
     * dispatchShowType does nothing for other values.
     */
    private int showType;
    public ListView messageList;
    /**
     * Bot chat history, drawn only outside agent mode. finishChat turns it into the history text
     * of the close request.
     */
    private ArrayList<ChatMessage> allMessages = new ArrayList<>();
    /**
     * Collects the message lists passed to addRemoteMessages. A filtered copy goes out with each
     * CloseChatRequest, and the list is emptied in initComponents and onDestroy.
     */
    private ArrayList<ChatMessage> sentRecords = new ArrayList<>();


    /**
     * Written only by setChatState. It picks which of refreshMessageList and refreshAgentList
     * draws and which send path onSendClicked uses.
     */
    public boolean isAgentMode;
    private ArrayList<ChatMessage> agentMessages = new ArrayList<>();
    /**
     * Set by showWelcome. markMessagesSent then switches back to the bot chat once the agent is no
     * longer awaited, and finishChat clears it.
     */
    public boolean resendPending;
    /**
     * Decides whether finishChat in agent mode returns to the bot chat or closes the activity.
     */
    public boolean returnToChat;
    /**
     * True only in chat states 1 and 3. updateToolbar and onResume require it before showing the
     * conversation button.
     */
    public boolean isOnline;


    /**
     * Last value passed to setChatState. scheduleRefresh hides the conversation button while it is
     * 2.
     */
    private int chatState;


    /**
     * Size of agentMessages when sendJsonMessage last ran. updateRewardVisibility only inspects
     * messages from this index onward.
     */
    private int previousAgentCount;
    private boolean allMessagesShown;
    /**
     * Result of the most recent checkSystemMessage that matched. It is a field, so it keeps its
     * value across calls when a scan finds no matching message.
     */
    private boolean hasNonSystemMessage;
    /**
     * Set when state 3 is entered and cleared on entering the conversation. Together with a
     * positive alert count it allows the red dot.
     */
    private boolean conversationPending;
    /**
     * Captures LocalBot.enabled in enterConversationMode so restoreConversation can later decide
     * returnToChat. It is reset after one use.
     */
    private boolean wasBotConnected;
    private boolean conversationShown;
    /**
     * Set by the first markMessagesSent. After that the conversation button also needs
     * CommonUtils.canShowConversation.
     */
    private boolean hasReceivedReply;
    /**
     * Static, so it is shared across instances. restoreConversation does nothing while it is true.
     */
    public static boolean isClosing;

    private NetWorkStateReceiver networkReceiver;


    /**
     * Static and created in setupListeners on the main thread. Any message posted to it makes the
     * conversation button visible.
     */
    public static Handler uiHandler;

    /**
     * Written to preferences under "unreadCount" when an unread sync starts and when the
     * conversation opens.
     */
    public static int unreadCount;

    /**
     * Both lists are filled by setKeywords from pipe-separated text and emptied after every send.
     */
    private ArrayList<String> keywords = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();


    /**
     * Length of the text last placed by a suggestion tap. searchSuggestions ignores a query of
     * exactly this length, so filling in a picked suggestion does not reopen the list.
     */
    private int lastInputLength;
    /**
     * Remembers whether speech input is supported, so setInputVisible shows the voice button again
     * only in that case.
     */
    private boolean voiceEnabled;
    private ListView suggestionList;

    private SuggestionAdapter suggestionAdapter;
    private List<Suggestion> suggestions = new ArrayList<>();


    /**
     * Arguments are read here, before any view exists, so UserInfo is already filled when
     * dispatchShowType later starts the startup task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    /**
     * Copies launch arguments into the shared UserInfo, and does so only for showType 0 or 3 and
     * only when UserInfo exists. A missing userName, userId or serverId falls back to the current
     * non-blank value, or to "anonymous", the device id or "1". For example, arguments
     * {showType:3, userName:"Kim"} with a blank stored userId give userName "Kim", userId set to
     * the device id, and customData and parseId set to "".
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (getActivity() != null) {
                ResUtils.setLocale(getActivity(), UiUtils.getLocale(Settings.getInstance().getLanguage()));
            }

            // With no showType argument the fragment behaves as a new session start.
            if (args.containsKey("showType")) {
                this.showType = args.getInt("showType");
            } else {
                this.showType = 0;
            }

            // The defaults are read from the current player data before anything is overwritten.
            // An absent argument therefore keeps an existing non-blank value instead of resetting
            // it.
            UserInfo playerData = ChatData.getInstance().getUserInfo();
            String defaultUserId;
            if (playerData != null && playerData.getUserId() != null && !playerData.getUserId().equals(""))
                defaultUserId = playerData.getUserId();
            else
                defaultUserId = ChatData.getInstance().getDeviceInfo().getDeviceId();

            String defaultServerId = "1";
            if (playerData != null && playerData.getServerId() != null && !playerData.getServerId().equals(""))
                defaultServerId = playerData.getServerId();

            String defaultUserName = "anonymous";
            if (playerData != null && playerData.getUserName() != null && !playerData.getUserName().equals(""))
                defaultUserName = playerData.getUserName();

            // Same value that dispatchShowType maps to startSession.
            int FLAG_START_SESSION = 0;

            if ((3 == showType || FLAG_START_SESSION == showType) && playerData != null) {
                playerData.setPlayerTag("default_player_elva");



                if (args.containsKey("userName")) {
                    playerData.setUserName(args.getString("userName"));
                } else {
                    playerData.setUserName(defaultUserName);
                }




                if (args.containsKey("userId")) {
                    playerData.setUserId(args.getString("userId"));
                } else {
                    playerData.setUserId(defaultUserId);
                }

                if (args.containsKey("serverId")) {
                    playerData.setServerId(args.getString("serverId"));
                } else {
                    playerData.setServerId(defaultServerId);
                }

                // Unlike the identity fields, customData and parseId are cleared when absent
                // rather than kept.
                if (args.containsKey("customData")) {
                    playerData.setCustomData(args.getString("customData"));
                } else {
                    playerData.setCustomData("");
                }

                if (args.containsKey("parseId")) {
                    playerData.setParseId(args.getString("parseId"));
                } else {
                    playerData.setParseId("");
                }



                // Only a session start touches this flag, with a default of "0". For showType 3
                // the previous flag stays.
                if (FLAG_START_SESSION == this.showType) {
                    if (args.containsKey("showConversationFlag")) {
                        playerData.setShowConversationFlag(args.getString("showConversationFlag"));
                    } else {
                        playerData.setShowConversationFlag("0");
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // On every ACTION_DOWN outside the currently focused view the soft keyboard is hidden, so
        // tapping the chat area dismisses typing.
        OPActivity.OnTouchEventListener listener = new OPActivity.OnTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && MessageFragment.this
                        .getActivity() != null) {
                    View v = MessageFragment.this.getActivity().getCurrentFocus();
                    if (UiUtils.isTouchOutside(v, event)) {
                        UiUtils.hideKeyboard(MessageFragment.this.getActivity());
                    }
                }

            }
        };

        if (getActivity() != null) ((OPActivity) this.getActivity()).setTouchListener(listener);


        // The container only supplies layout parameters. attachToRoot is false because the
        // fragment manager attaches the view.
        return rootView == null ? inflater.inflate(ResUtils.getId(
                getActivity(), "layout", "ab__main_message_fragment"),
                container,
                false) : rootView;
    }

    /**
     * The order matters. initComponents creates messageStore and suggestionAdapter, which the
     * listeners use. bindViews must fill the view fields before setupListeners dereferences them.
     * dispatchShowType comes last because the startup task it launches calls back into the bound
     * views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (rootView == null) {
            this.rootView = view;


            this.initComponents();


            this.bindViews();


            this.setupListeners();


            this.dispatchShowType();

        }
    }

    /**
     * Resets the shared static connection state so a new screen starts unconnected: the request
     * queue, MQTT connectStatus -1, the NetUtils flag and LocalBot.started. It also registers this
     * instance in FragmentHolder for callers elsewhere.
     */
    private void initComponents() {
        if (getActivity() != null)
            this.getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));


        FragmentHolder.setMessageFragment(this);
        RequestManager.getInstance().reset();
        ABKCPMqttHelper.connectStatus = -1;

        this.sentRecords.clear();
        NetUtils.setConnected(false);
        LocalBot.started = false;
        this.messageStore = new MessageStore();
        suggestionAdapter = new SuggestionAdapter(getActivity());

    }

    /**
     * The title, conversation button, red dot, reward icon, FAQ button and loading bar are found
     * in the activity's layout, and only while attached, so without an activity they stay null.
     * The remaining views are found inside rootView.
     */
    private void bindViews() {
        if (getActivity() != null) {
            this.titleText = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "",
                            "ab__main_title_op"));

            this.conversationButton = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "", "ab__btn_conversation_op"));

            this.redDotAlert = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "", "iv_reddot_alert_op"));

            this.rewardIcon = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "", "iv_conversation_reward"));

            this.faqButton = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "", "ab__btn_faqlist"));




            this.loadingBar = this.getActivity().findViewById(
                    ResUtils.getId(this.getActivity(), "", "pb_loading_op"));
        }






        this.albumParent = this.rootView.findViewById(
                ResUtils.getId(this.getActivity(), "", "ab__open_albumParent"));

        this.messageList = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__msg_list"));

        this.sendButton = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__input_send_btn"));

        this.albumButton = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__open_album"));

        this.voiceButton = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__chat_word_voice"));


        this.inputEdit = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__input_edit"));

        this.mainLayout = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__main_layout"));

        this.overlayLayout = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__overlay_layout"));

        this.photoView = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "imageViewFull"));

        this.suggestionList = this.rootView.findViewById(ResUtils.getId(
                this.getActivity(), "", "ab__suggestion_list"));
    }

    private void setupListeners() {

        // Falls back to the app name when no title is configured.
        if (ChatData.getInstance().getAppInfo().getAppTitle() != null) {
            this.titleText.setText(ChatData.getInstance().getAppInfo().getAppTitle());
        } else {
            this.titleText.setText(ChatData.getInstance().getAppInfo().getAppName());
        }

        boolean voiceSupported = false;
        if (getActivity() != null)
            voiceSupported = UiUtils.isVoiceSupported(getActivity());
        // The voice button appears only when speech recognition is available on the device.
        if (voiceSupported) {
            this.voiceEnabled = true;
            this.voiceButton.setVisibility(View.VISIBLE);
        } else {
            this.voiceButton.setVisibility(View.GONE);
        }
        this.voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is the voice branch in onActivityResult.
                UiUtils.startVoiceInput(MessageFragment.this.getActivity(), 2);
            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageFragment.this.onSendClicked();
            }
        });


        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 1 routes the picked image to UiUtils.handleImageResult in
                // onActivityResult.
                MessageFragment.this.startActivityForResult(intent, 1);
            }
        });


        rewardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap both notifies the server with a RewardRequest and opens the local reward
                // UI.
                RequestManager.getInstance().send(new RewardRequest());
                RewardManager.getInstance().show(MessageFragment.this.getActivity());
            }
        });


        photoView.enableZoom();
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoView.getVisibility() == View.VISIBLE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    overlayLayout.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                }
            }
        });


        // Picking a suggestion fills the input and closes the list. lastInputLength is set before
        // setText, so the search fired by that change sees the same length and hides the list
        // instead of reopening it.
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // An empty list ignores the click, which guards the get(position) call.
                if (suggestions != null) {
                    if (suggestions.size() > 0) {
                        String str = suggestions.get(position).getText();
                        lastInputLength = str.length();
                        inputEdit.setText(str);
                        inputEdit.setSelection(lastInputLength);
                        suggestionList.setVisibility(View.GONE);
                        suggestions.clear();
                    }
                }
            }
        });


        // Warns once each time the text length rises above Settings.getMaxInputLength. With a
        // maximum of 200, typing a 201st character shows the toast and turns the text red, and a
        // 202nd character shows nothing more. Deleting down to 199 restores black and rearms the
        // warning. At exactly 200 neither branch runs, so the colour stays as it was.
        this.inputEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence lastText;
            private boolean textTooLong;

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // textTooLong keeps the toast from repeating on every keystroke above the
                    // limit.
                    if (this.lastText.length() > Settings.getMaxInputLength() && !this.textTooLong) {
                        UiUtils.showTooLongToast(MessageFragment.this.getActivity());
                        MessageFragment.this.inputEdit.setTextColor(Color.RED);
                        this.textTooLong = true;
                    }

                    if (this.lastText.length() < Settings.getMaxInputLength()) {
                        this.textTooLong = false;
                        MessageFragment.this.inputEdit.setTextColor(Color.BLACK);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.lastText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is re-evaluated on every edit, so it reflects the current
                // trimmed length.
                MessageFragment.this.updateSendButton();



                // Suggestions are offered only in the bot chat, never while talking to an agent.
                if (!"".equals(s) && !MessageFragment.this.isAgentMode)
                    MessageFragment.this.searchSuggestions(this.lastText.toString());
            }
        });




        // Both showGotoButton and scheduleRefresh post an empty message here with a 1 ms delay.
        // The callback shows the conversation button, and also the red dot when the conversation
        // is pending with a positive alert count. Returning false leaves the message unconsumed.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                conversationButton.setVisibility(View.VISIBLE);
                if (conversationPending && ChatData.getInstance().getAlertCount() > 0) {
                    redDotAlert.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });


        // Input is empty at this point, so this starts the send button in its disabled state.
        this.updateSendButton();
    }

    /**
     * Runs on the UI thread. It skips an empty query, or one whose length equals lastInputLength,
     * by hiding the list. Otherwise it stores the keyword statically for the adapter, looks up
     * matches, then sorts, filters and shows them, or hides the list when nothing matches.
     */
    private void searchSuggestions(final String query) {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!CommonUtils.isEmpty(query) && query.length() != lastInputLength) {
                            SuggestionAdapter.keyword = query;
                            suggestions = messageStore.findSuggestions(query);

                            if (suggestions != null && suggestions.size() > 0) {
                                suggestionList.setVisibility(View.VISIBLE);

                                suggestions = CommonUtils.sortList(suggestions);
                                suggestions = CommonUtils.filterList(suggestions);

                                suggestionAdapter.setData(suggestions);
                                suggestionList.setAdapter(suggestionAdapter);
                            } else {
                                suggestionList.setVisibility(View.GONE);
                            }
                        } else {
                            suggestionList.setVisibility(View.GONE);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Uses the trimmed length, so "   " counts as 0 and disables sending, as does text over the
     * maximum. The button is touched only when its state changes: alpha 80 when disabled and 255
     * when enabled.
     */
    private void updateSendButton() {
        int length = this.inputEdit.getText().toString().trim().length();
        if (length == 0 || length > Settings.getMaxInputLength()) {
            if (this.sendButton.isEnabled()) {
                this.sendButton.setEnabled(false);
                this.sendButton.getBackground().setAlpha(80);
            }
        } else if (!this.sendButton.isEnabled()) {
            this.sendButton.setEnabled(true);
            this.sendButton.getBackground().setAlpha(255);
        }

    }

    /**
     * Runs once, after the views are bound, on the showType taken from the arguments.
     */
    private void dispatchShowType() {
        switch (this.showType) {
            case 0:
                this.startSession();
                break;
            case 3:
                this.startUnreadSync();
                break;
            default:
                break;
        }
    }

    /**
     * The local bot is initialised before StartupTask(0) runs on its own thread, keeping the
     * startup work off the UI thread.
     */
    public void startSession() {
        if (LocalBot.enabled)
            LocalBot.init();
        new Thread(new StartupTask(0), "").start();
    }

    /**
     * Shows the album bar and saves the static unreadCount before StartupTask(3) runs on a
     * background thread.
     */
    public void startUnreadSync() {
        this.showInputBar();
        PrefUtils.putInt("unreadCount", unreadCount);
        new Thread(new StartupTask(3), "").start();
    }

    /**
     * Agent mode takes priority, then the local bot, then the server bot. Each call passes isImage
     * false, so the text is read from inputEdit and the empty string argument is replaced.
     */
    private void onSendClicked() {
        if (this.sendButton.isEnabled()) {
            if (this.isAgentMode) {
                this.sendUserMessage(false, "");
            } else if (LocalBot.enabled) {
                this.sendMessageLocal(false, "");
            } else {
                this.sendRecordedMessage(false, "");
            }
        }

    }

    /**
     * Does nothing without a network connection, so the typed text stays in the box. For text, the
     * input is read and cleared and the message is echoed into the agent list. For an image, the
     * given string is sent as msg with imgFlag "1" and is not echoed locally.
     */
    public void sendUserMessage(boolean isImage, String image) {
        if (NetUtils.isNetworkAvailable(this.getActivity())) {
            String imgUrl;
            UserInfo userInfo = ChatData.getInstance().getUserInfo();
            Map<String, String> datas = new HashMap<>();
            if (!isImage) {
                if (this.inputEdit == null) return;

                image = this.inputEdit.getText().toString();
                this.inputEdit.setText("");
                this.keywords.clear();
                this.tags.clear();
                imgUrl = "";
            } else {
                datas.put("imgFlag", "1");
                imgUrl = "";
            }

            datas.put("msg", image);
            if (!isImage) {
                this.addAgentMessage(
                        userInfo.getUserName(), userInfo.getAvatar(), datas, 0);
            }

            if (getActivity() != null)
                UiUtils.hideKeyboard(this.getActivity());



            // The outgoing text is recorded in ConnectionState as a non-stored message with an
            // empty attachment before the AgentMessageRequest goes out.
            ConnectionState.attachment = imgUrl;
            ConnectionState.isStored = false;
            ConnectionState.lastMessage = image;

            RequestManager.getInstance().send(new AgentMessageRequest(image, imgUrl));

        }
    }

    /**
     * Goes to the local bot with no network check. The user's text is still echoed into the bot
     * list before LocalBot.ask.
     */
    private void sendMessageLocal(boolean isImage, String image) {
        UserInfo userInfo = ChatData.getInstance().getUserInfo();
        Map<String, String> datas = new HashMap<>();
        if (!isImage) {
            if (this.inputEdit == null) return;

            image = this.inputEdit.getText().toString();
            this.inputEdit.setText("");
            if (this.suggestionList != null)
                this.suggestionList.setVisibility(View.GONE);
            this.keywords.clear();
            this.tags.clear();
        } else {
            datas.put("imgFlag", "1");
        }

        datas.put("msg", image);
        if (!isImage) {
            this.addMessage(
                    userInfo.getUserName(), userInfo.getAvatar(), datas, 0);
        }

        if (getActivity() != null)
            UiUtils.hideKeyboard(this.getActivity());

        LocalBot.ask(image);
    }

    /**
     * Sends text given by the caller rather than the input box. The attachment is recorded as "0",
     * and the user's message is echoed into the bot list before the MessageRequest. The input is
     * cleared through the UI thread afterwards.
     */
    public void sendTextMessage(String text) {
        if (NetUtils.isNetworkAvailable(this.getActivity())) {
            ConnectionState.isStored = false;
            ConnectionState.attachment = "0";
            ConnectionState.lastMessage = text;

            Map<String, String> datas = new HashMap<>();
            datas.put("msg", text);
            this.addMessage(
                    ChatData.getInstance().getUserInfo().getUserName(),
                    ChatData.getInstance().getUserInfo().getAvatar(), datas, 0);

            RequestManager.getInstance().send(new MessageRequest(text, "0", false));

            this.clearInput();

            this.keywords.clear();
            this.tags.clear();
        }
    }

    /**
     * Also empties and hides the suggestion list, so an old suggestion cannot stay on screen after
     * a send.
     */
    private void clearInput() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        inputEdit.setText("");
                        suggestionList.setVisibility(View.GONE);
                        suggestions.clear();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Always answered by the local bot, with no network check and no check of the chat mode.
     */
    public void sendQuickReply(String reply) {
        Map<String, String> datas = new HashMap<>();
        datas.put("msg", reply);
        this.addMessage(
                ChatData.getInstance().getUserInfo().getUserName(), ChatData.getInstance().getUserInfo().getAvatar(), datas, 0);
        LocalBot.ask(reply);
        this.keywords.clear();
        this.tags.clear();
    }

    /**
     * Marks the message as stored and sends it without echoing it into any list. It requires both
     * a network connection and a bound input box.
     */
    public void sendStoredMessage(String msg) {
        if (NetUtils.isNetworkAvailable(this.getActivity()) && this.inputEdit != null) {
            ConnectionState.isStored = true;
            ConnectionState.attachment = "0";
            ConnectionState.lastMessage = msg;
            this.inputEdit.setText("");
            this.keywords.clear();
            this.tags.clear();

            if (getActivity() != null)
                UiUtils.hideKeyboard(this.getActivity());

            RequestManager.getInstance().send(new MessageRequest(msg, "0", true));
        }

    }

    /**
     * Server bot path. Text is echoed into allMessages, while images travel only as the msg string
     * with imgFlag "1". ConnectionState gets the text before the MessageRequest is sent.
     */
    public void sendRecordedMessage(boolean isImage, String image) {
        if (NetUtils.isNetworkAvailable(this.getActivity())) {
            String imgUrl;
            UserInfo userInfo = ChatData.getInstance().getUserInfo();
            Map<String, String> datas = new HashMap<>();
            if (!isImage) {
                if (this.inputEdit == null) return;

                image = this.inputEdit.getText().toString();
                this.inputEdit.setText("");
                if (this.suggestionList != null)
                    this.suggestionList.setVisibility(View.GONE);
                this.keywords.clear();
                this.tags.clear();
                imgUrl = "";
            } else {
                datas.put("imgFlag", "1");
                imgUrl = "";
            }

            ConnectionState.attachment = imgUrl;
            ConnectionState.isStored = false;
            ConnectionState.lastMessage = image;
            datas.put("msg", image);
            if (!isImage) {
                this.addMessage(userInfo.getUserName(), userInfo.getAvatar(), datas, 0);
            }

            if (this.getActivity() != null)
                UiUtils.hideKeyboard(this.getActivity());

            RequestManager.getInstance().send(new MessageRequest(image, imgUrl, false));
        }
    }

    /**
     * Only messages with this id that are still in status 1 change. An incoming status 2 gives 3,
     * and any other status gives 2. A non-empty reply is attached. For example, id "42" in status
     * 1 with status 2 becomes 3. messageId must not be null, and the list is redrawn even when
     * nothing matched.
     */
    public void updateMessageStatus(String messageId, int status, String reply) {
        for (int i = 0; i < this.allMessages.size(); ++i) {
            ChatMessage message = this.allMessages.get(i);
            if (messageId.equals(message.getMessageId()) && 1 == message.getStatus()) {
                if (1 == status) {
                    message.setStatus(2);
                } else if (2 == status) {
                    message.setStatus(3);
                } else {
                    message.setStatus(2);
                }

                if (reply != null && !reply.equals("")) {
                    message.setReplyFlag(1);
                    message.setReply(reply);
                }
            }
        }

        this.refreshMessageList();
    }

    /**
     * Every agent message still in status 1 moves to 2. A non-empty newId becomes its reply, and
     * triggerUrl is attached only together with newId.
     */
    public void markMessagesSent(String newId, String triggerUrl) {
        this.hasReceivedReply = true;

        for (int i = 0; i < this.agentMessages.size(); ++i) {
            ChatMessage message = this.agentMessages.get(i);
            if (1 == message.getStatus()) {
                message.setStatus(2);
                if (newId != null && !newId.equals("")) {
                    message.setReplyFlag(1);
                    message.setReply(newId);

                    if (triggerUrl != null && !triggerUrl.equals(""))
                        message.setReplyExtra(triggerUrl);
                }
            }

        }

        this.refreshAgentList();

        // After showWelcome, once the agent is no longer awaited, the screen goes back to the bot
        // chat in state 1 with the input bar visible.
        if (this.resendPending && !ChatData.getInstance().isWaitingForAgent()) {
            this.resendPending = false;
            this.setChatState(1);
            this.refreshMessageList();
            this.setInputVisible(true);
        }
    }

    /**
     * Records go into sentRecords on the calling thread. The data map becomes a bot-side message
     * (fromType 1) with no name or avatar, added on the UI thread.
     */
    public void addRemoteMessages(Map<String, String> data, ArrayList<ChatMessage> msgs) {
        if (msgs != null && msgs.size() > 0) sentRecords.addAll(msgs);
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageFragment.this.addMessage("", "", data, 1);
                }
            });
    }

    /**
     * Name and avatar are read on the calling thread when the call is made. The message is added
     * later on the UI thread as the user's own (fromType 0).
     */
    public void sendWithDefaults(final Map<String, String> data) {
        final String name = ChatData.getInstance().getUserInfo().getUserName();
        final String avatar = ChatData.getInstance().getUserInfo().getAvatar();
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addMessage(name, avatar, data, 0);
                }
            });
    }

    /**
     * The message joins allMessages even in agent mode. The refresh is then skipped, and it
     * appears the next time the bot list is drawn.
     */
    public void addMessage(String name, String avatar, Map<String, String> data, int fromType) {
        ChatMessage message = CommonUtils.createMessage(name, avatar, data, fromType);
        this.allMessages.add(message);
        this.refreshMessageList();
    }

    /**
     * Builds a new adapter over the whole list each time and scrolls to the last entry. The reward
     * icon is hidden while the bot chat is shown.
     */
    private void refreshMessageList() {
        if (!this.isAgentMode && this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rewardIcon.setVisibility(View.GONE);
                        messageList.setAdapter(new MessageAdapter(getActivity(), allMessages));
                        messageList.setSelection(allMessages.size() - 1);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });

    }

    /**
     * Adds an agent-side message named by the "nickname" key, or by an empty name when the key is
     * absent.
     */
    public void sendNicknameMessage(final Map<String, String> data) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String nickname = "";
                    if (data.containsKey("nickname"))
                        nickname = data.get("nickname");

                    addAgentMessage(nickname, "", data, 1);
                }
            });
    }

    /**
     * The message is added to the agent list as sent by the current user.
     */
    public void sendAgentMessage(int showLoading, final Map<String, String> data) {
        final String name = ChatData.getInstance().getUserInfo().getUserName();
        final String avatar = ChatData.getInstance().getUserInfo().getAvatar();
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addAgentMessage(name, avatar, data, 0);
                }
            });
    }

    /**
     * Appends to agentMessages. Outside agent mode the refresh does nothing, so the message shows
     * up once the conversation opens.
     */
    public void addAgentMessage(String name, String avatar, Map<String, String> data, int fromType) {
        ChatMessage message = CommonUtils.createAgentMessage(name, avatar, data, fromType);
        this.agentMessages.add(message);
        this.refreshAgentList();
    }

    /**
     * Only draws in agent mode. The reward check runs first when either connection enables
     * rewards. An empty list leaves the previous adapter in place.
     */
    private void refreshAgentList() {
        if (this.isAgentMode && this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MqttConnection.isRewardEnabled() || ConnectionState.isRewardEnabled()) {
                            updateRewardVisibility();
                        }
                        if (agentMessages != null && agentMessages.size() > 0) {
                            messageList
                                    .setAdapter(new MessageAdapter(getActivity(), agentMessages));
                            messageList.setSelection(agentMessages.size() - 1);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Needs at least two messages. If none arrived since sendJsonMessage recorded
     * previousAgentCount, the icon is hidden. Otherwise only the new messages are checked. For
     * example, with previousAgentCount 3 and 5 messages, indexes 3 and 4 are scanned, and the last
     * agent-side one decides: "Support" then "System" leaves the flag false. The icon is not
     * shown, but it is not hidden either.
     */
    private void updateRewardVisibility() {
        int total = agentMessages.size();
        if (total > 1) {
            if (total == previousAgentCount) {
                allMessagesShown = true;
            } else {
                allMessagesShown = false;
            }

            if (allMessagesShown) {
                rewardIcon.setVisibility(View.GONE);
            } else {
                if (previousAgentCount > 0) {
                    for (int i = previousAgentCount; i < total; i++) {
                        checkSystemMessage(i);
                    }
                } else {
                    for (int i = 0; i < total; i++) {
                        checkSystemMessage(i);
                    }
                }

                if (hasNonSystemMessage) {
                    rewardIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Index 0 and messages not from the other side (fromType 1) are ignored. A null sender name
     * counts as empty, and the match with "System" ignores case.
     */
    private void checkSystemMessage(int index) {
        ChatMessage message = this.agentMessages.get(index);
        if (message != null && 1 == message.getFromType() && index != 0) {
            String name = message.getSenderName();
            if (name == null) {
                name = "";
            }


            if (name.equalsIgnoreCase("System")) {
                hasNonSystemMessage = false;
            } else {
                hasNonSystemMessage = true;
            }
        }
    }

    /**
     * Marks the agent as awaited and sets resendPending, so a later markMessagesSent can return to
     * the bot chat. The placeholder of type 10 starts in status 1, which markMessagesSent later
     * moves to 2.
     */
    public void showWelcome() {
        ChatData.getInstance().setWaitingForAgent(true);
        this.resendPending = true;
        if (this.getActivity() != null) this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMessage message = new ChatMessage();
                message.setMessageType(10);
                message.setStatus(1);


                agentMessages.add(message);
                refreshAgentList();
            }
        });
    }

    /**
     * Splits on "|". Null or empty text leaves that list unchanged. "a|b||c" gives four entries
     * including an empty one, and trailing empty parts are dropped by String.split.
     */
    public void setKeywords(String keywordText, String tagText) {
        int i;
        String[] parts;
        if (keywordText != null && !keywordText.equals("")) {
            parts = keywordText.split("\\|");
            this.keywords.clear();

            for (i = 0; i < parts.length; ++i) {
                this.keywords.add(parts[i]);
            }
        }

        if (tagText != null && !tagText.equals("")) {
            parts = tagText.split("\\|");
            this.tags.clear();

            for (i = 0; i < parts.length; ++i) {
                this.tags.add(parts[i]);
            }
        }

    }

    // States 0, 1 and 3 keep the bot chat; any other state switches to the agent conversation.
    public void setChatState(int state) {
        // The chosen language is reapplied on every state change.
        if (this.getActivity() != null)
            ResUtils.setLocale(this.getActivity(), UiUtils.getLocale(Settings.getInstance().getLanguage()));

        this.chatState = state;
        if (state == 0) {
            this.isAgentMode = false;
            isOnline = false;
        } else if (state == 1) {
            // State 1 with an unread conversation becomes state 3, forcing the alert count to at
            // least 1 so the red dot can appear. The recursive call updates the toolbar, so this
            // call returns early.
            if (ChatData.getInstance().hasUnreadConversation()) {
                if (ChatData.getInstance().getAlertCount() == 0) {
                    ChatData.getInstance().setAlertCount(1);
                }

                this.setChatState(3);
                return;
            } else {
                this.isAgentMode = false;
                isOnline = true;
            }
        } else if (state == 3) {
            this.isAgentMode = false;
            isOnline = true;
            conversationPending = true;
        } else {
            this.isAgentMode = true;
            isOnline = false;
            // Opening the agent conversation counts as reading it, so the alert count drops to 0.
            ChatData.getInstance().setAlertCount(0);
        }

        this.updateToolbar(state);
    }

    /**
     * The red dot shows only in state 3 while the conversation button is visible. The button needs
     * an online state, a hidden FAQ button and either connection up. After the first reply,
     * CommonUtils.canShowConversation also has to agree.
     */
    private void updateToolbar(final int state) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (state == 3 && conversationButton.getVisibility() == View.VISIBLE) {
                            redDotAlert.setVisibility(View.VISIBLE);
                        } else {
                            redDotAlert.setVisibility(View.GONE);
                        }

                        if (isOnline && faqButton.getVisibility() != View.VISIBLE && (MqttConnection.connected || ConnectionState.connected)) {
                            if (hasReceivedReply) {
                                if (CommonUtils.canShowConversation())
                                    showGotoButton();
                                else
                                    hideGotoButton();
                            } else {
                                showGotoButton();
                            }
                        } else {
                            hideGotoButton();
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Visibility is changed by the handler after 1 ms, so the check below sees the button as it
     * was before. On the first show it is still hidden, and the handler callback sets the red dot
     * itself.
     */
    private void showGotoButton() {
        uiHandler.sendEmptyMessageDelayed(0, 1L);

        conversationButton.setText(ResUtils.getId(getContext(), "string", "goto_Elva"));

        if (conversationPending && ChatData.getInstance()
                .getAlertCount() > 0 && conversationButton.getAnimation() == null && conversationButton
                .getVisibility() == View.VISIBLE) {
            redDotAlert.setVisibility(View.VISIBLE);
        }

    }

    private void hideGotoButton() {
        conversationButton.setVisibility(View.GONE);
        redDotAlert.setVisibility(View.GONE);
    }

    /**
     * Uses the same gating as updateToolbar, but with the caller's flag and chatState other than 2
     * in place of the online and FAQ checks. The button is shown only through uiHandler.
     */
    public void scheduleRefresh(final boolean visible) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (visible && chatState != 2 && (MqttConnection.connected || ConnectionState.connected)) {
                            if (hasReceivedReply) {
                                if (CommonUtils.canShowConversation()) {
                                    uiHandler.sendEmptyMessageDelayed(0, 1L);
                                } else {
                                    hideGotoButton();
                                }
                            } else {
                                uiHandler.sendEmptyMessageDelayed(0, 1L);
                            }
                        } else {
                            hideGotoButton();
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Switches to the agent conversation and stores the newest agent timestamp as the last read
     * time.
     */
    public void onSessionEnd() {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageFragment.this.enterConversationMode();
                        if (agentMessages.size() > 0) {
                            Settings.getInstance().setLastReadTime(
                                    agentMessages.get(agentMessages.size() - 1).getTimeStamp());
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * The view may be null. The read time is then not updated, but the conversation still opens
     * and the suggestions close.
     */
    public void onConversationShowClick(View view) {
        this.showType = 3;
        this.enterConversationMode();
        CommonUtils.handleViewClick(view);
        this.suggestionList.setVisibility(View.GONE);
        this.conversationShown = true;
        if (view != null && this.agentMessages.size() > 0) {
            Settings.getInstance().setLastReadTime(
                    this.agentMessages.get(this.agentMessages.size() - 1).getTimeStamp());
        }
    }

    /**
     * The order matters: setChatState(2) must turn agent mode on before refreshAgentList, or the
     * refresh draws nothing. returnToChat is set so the back key returns to the bot chat instead
     * of closing.
     */
    private void enterConversationMode() {
        PrefUtils.putInt("unreadCount", unreadCount);

        if (LocalBot.enabled) {
            this.wasBotConnected = true;
        } else {
            this.wasBotConnected = false;
        }
        this.showType = 3;
        this.showInputBar();
        this.setChatState(2);
        this.refreshAgentList();
        this.returnToChat = true;
        this.conversationPending = false;
    }

    /**
     * In agent mode with returnToChat set, the screen goes back to the bot chat in state 1. In
     * agent mode otherwise, a type 2 close goes out and the activity finishes. In the bot chat, a
     * type 1 close carries the history, adds the sorted messages only when the local bot is on,
     * and then finishes. FragmentHolder is emptied before each finish.
     */
    public void finishChat() {
        if (this.getActivity() != null) {
            if (this.isAgentMode) {
                isClosing = false;
                this.resendPending = false;
                if (this.returnToChat) {
                    this.conversationShown = false;
                    this.inputEdit.setText("");
                    this.setChatState(1);
                    this.refreshMessageList();
                    this.setInputVisible(true);
                    this.showType = 0;
                    this.showGotoButton();
                } else {
                    RequestManager.getInstance().send(new CloseChatRequest(2, "",
                            null, CommonUtils.filterList(this.sentRecords)));
                    FragmentHolder.setMessageFragment(null);
                    this.getActivity().finish();
                }
            } else {
                this.resendPending = false;
                String history = ChatRecord.toHistory(this.allMessages);
                CloseChatRequest closeRequest;
                if (LocalBot.enabled) {
                    closeRequest = new CloseChatRequest(1, history,
                            CommonUtils.sortList(this.allMessages),
                            CommonUtils.filterList(this.sentRecords));
                } else {
                    closeRequest = new CloseChatRequest(1, history, null,
                            CommonUtils.filterList(this.sentRecords));
                }

                RequestManager.getInstance().send(closeRequest);
                FragmentHolder.setMessageFragment(null);
                this.getActivity().finish();
            }
        }

    }

    /**
     * When shown, the album bar appears only in agent mode and is hidden for the bot chat, and the
     * voice button returns only if supported. When hidden, the keyboard is closed first. Each view
     * is changed only if its visibility differs.
     */
    public void setInputVisible(final boolean visible) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        if (isAgentMode) {
                            showInputBar();
                        } else {
                            hideInputBar();
                        }

                        if (inputEdit.getVisibility() != View.VISIBLE) {
                            inputEdit.setVisibility(View.VISIBLE);
                        }

                        if (sendButton.getVisibility() != View.VISIBLE) {
                            sendButton.setVisibility(View.VISIBLE);
                        }

                        if (voiceEnabled && voiceButton.getVisibility() != View.VISIBLE) {
                            voiceButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        UiUtils.hideKeyboard(getActivity());
                        if (inputEdit.getVisibility() != View.GONE) {
                            inputEdit.setVisibility(View.GONE);
                        }

                        hideInputBar();

                        if (sendButton.getVisibility() != View.GONE) {
                            sendButton.setVisibility(View.GONE);
                        }

                        if (voiceButton.getVisibility() != View.GONE) {
                            voiceButton.setVisibility(View.GONE);
                        }
                    }

                }
            });
    }

    /**
     * Does nothing while isClosing is set. Otherwise it marks the conversation as read, enters
     * agent state 2, and lets wasBotConnected decide returnToChat once before resetting it.
     */
    public void restoreConversation() {
        if (!isClosing) {
            if (this.agentMessages.size() > 0) {
                Settings.getInstance().setLastReadTime(this.agentMessages.get(this.agentMessages.size() - 1).getTimeStamp());
            }

            this.setChatState(2);
            this.refreshAgentList();
            if (this.wasBotConnected) {
                this.returnToChat = true;
                this.wasBotConnected = false;
            } else
                this.returnToChat = false;

            this.conversationPending = false;
        }
    }

    /**
     * Requires a network connection. It snapshots the agent list size so updateRewardVisibility
     * only reacts to later messages, hides the reward icon and stops waiting for an agent.
     */
    public void sendJsonMessage(int serviceId, JSONArray replies,
                                String originalMessage) {
        if (NetUtils.isNetworkAvailable(this.getActivity())) {
            RequestManager.getInstance().send(new EvaluateRequest(serviceId, replies, originalMessage));
            previousAgentCount = agentMessages.size();
            rewardIcon.setVisibility(View.GONE);
            ChatData.getInstance().setWaitingForAgent(false);
        }
    }

    /**
     * Runs on the UI thread. The uri is the message body, sent to the agent or the server bot
     * depending on the mode.
     */
    public void sendPicture(final String uri) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (MessageFragment.this.isAgentMode) {
                            MessageFragment.this.sendUserMessage(true, uri);
                        } else {
                            MessageFragment.this.sendRecordedMessage(true, uri);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A visible FAQ button also keeps updateToolbar from showing the conversation button.
     */
    public void setFaqVisible(final boolean visible) {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (visible) {
                            faqButton.setVisibility(View.VISIBLE);
                        } else {
                            faqButton.setVisibility(View.GONE);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    public int getShowType() {
        return this.showType;
    }

    /**
     * Only empties the list. Nothing is redrawn until the next refresh.
     */
    public void clearAgentMessages() {
        if (this.agentMessages != null) this.agentMessages.clear();

    }

    public boolean isAgentModeActive() {
        return this.isAgentMode;
    }

    /**
     * Shows the album bar. It is used for the agent conversation and the unread sync.
     */
    private void showInputBar() {
        albumParent.setVisibility(View.VISIBLE);
        if (albumButton.getVisibility() != View.VISIBLE) {
            albumButton.setVisibility(View.VISIBLE);
        }

    }

    private void hideInputBar() {
        albumParent.setVisibility(View.GONE);
        if (albumButton.getVisibility() != View.GONE) {
            albumButton.setVisibility(View.GONE);
        }

    }

    public void showLoading() {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingBar.setVisibility(View.VISIBLE);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    public void hideLoading() {
        if (this.getActivity() != null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingBar.setVisibility(View.GONE);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
    }

    /**
     * Reapplies the chosen language locale after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getActivity() != null)
            ResUtils.setLocale(this.getActivity(), UiUtils.getLocale(Settings.getInstance().getLanguage()));
    }

    /**
     * Always consumes the back key. finishChat decides whether to leave the conversation or close
     * the screen.
     */
    @Override
    public boolean onBackPressed() {
        this.finishChat();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The first recognition result is appended to the existing text with the cursor at
                // the end. For example, "hi " plus "there" gives "hi there" with the cursor at 8.
                case 2:
                    ArrayList<String> results = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    StringBuffer sb = new StringBuffer();

                    if (results != null && results.size() > 0) {
                        sb.append(inputEdit.getText().toString());
                        sb.append(results.get(0));
                        inputEdit.setText(sb.toString());
                        inputEdit.setSelection(sb.length());
                    }
                    break;
                case 1:
                    UiUtils.handleImageResult(this.getActivity(), data,
                            3);
                    break;
            }
        }

    }

    /**
     * Registers this instance again in FragmentHolder. The conversation button is refreshed only
     * with unread messages, a connection and either an online state or permission to show the
     * conversation, and the unread count is reset in that case.
     */
    @Override
    public void onResume() {
        super.onResume();


        FragmentHolder.setMessageFragment(this);


        if (UnreadState.hasUnread) {
            if ((isOnline || CommonUtils.canShowConversation()) && (MqttConnection.connected || ConnectionState.connected)) {
                UnreadState.count = 0;
                this.scheduleRefresh(true);
            } else {
                this.scheduleRefresh(false);
            }
        } else {
            this.scheduleRefresh(false);
        }


        // The receiver is created once and reused. It is registered on the application context on
        // each resume and unregistered in onPause, so the two calls stay paired.
        if (networkReceiver == null) {
            networkReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (getActivity() != null)
            getActivity().getApplicationContext().registerReceiver(networkReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null)
            getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
    }


    /**
     * Resets the shared ChatRecord ids to "0" whenever the view is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ChatRecord.lastMessageId = "0";
        ChatRecord.lastQuestionId = "0";
        ChatRecord.lastAnswerId = "0";
    }

    /**
     * Clears the static connection flags and the local lists so the next screen starts
     * unconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        MqttConnection.connected = false;
        ConnectionState.connected = false;
        NetUtils.setConnected(false);
        LocalBot.started = false;
        this.sentRecords.clear();
        this.agentMessages.clear();
        ChatRecord.lastMessageId = "0";
        ChatRecord.lastQuestionId = "0";
        ChatRecord.lastAnswerId = "0";

        // finishChat has sent the close already when it let go of this fragment
        if (FragmentHolder.getMessageFragment() == this) {
            RequestManager.getInstance().send(new CloseChatRequest(2, "", null, CommonUtils.filterList(allMessages)));
        }
    }

}
