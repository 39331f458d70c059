/*
 * Watch-side remote control that turns swipes, long presses, dialog choices and voice queries into
 * Wearable data items sent to the phone through a GoogleApiClient. The items use the paths
 * /command, /volume_wear_to_stb, /notif and /search_wear_to_stb. Box state relayed by
 * WatchWearableListenerService broadcasts updates the power, volume and box-type fields and the
 * RemoteControl view. onStart registers the receiver and connects. A start notice or voice query
 * produced before the connection completes is held in pendingStart or pendingVoiceQuery and
 * replayed in onConnected once at least one node is found. Every send method silently drops its
 * request while the client is not connected.
 */
package com.welvelia.android.mobiletv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.GestureDetectorCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.WatchViewStub;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.welvelia.android.mobiletv.appmanager.DeviceUtils;
import com.welvelia.android.mobiletv.appmanager.VoiceCommands;
import com.welvelia.android.mobiletv.ui.RemoteControlView;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.model.remote.RemoteCommands;
import com.welvelia.android.tv.model.remote.StbType;

import java.util.List;

/**
 * Activity class for the wear-to-mobile remote controller application.
 */
public class WearableRcActivity extends WearableActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Simple name of this class.
     */
    public static final String TAG = WearableRcActivity.class.getSimpleName();

    // Store a reference on the current activity
    private WearableRcActivity activity;
    /**
     * Built once in onCreate and reused by the receiver, which shows it each time the box reports
     * power off while no power request is outstanding.
     */
    private AlertDialog powerDialog;

    private GoogleApiClient apiClient;

    // UI components
    private RemoteControl remoteControl;
    /**
     * After the WatchViewStub inflates, the rect layout is used when it is found; otherwise the
     * round one is used.
     */
    private RelativeLayout roundLayout, rectLayout;
    private DismissOverlayView dismissOverlay;

    /**
     * Set to true in onCreate; initLayout builds the main screen only when it is passed true.
     */
    private boolean useMainLayout;
    /**
     * powerRequested suppresses the power dialog between the user choosing to switch on and the
     * box reporting that it is on.
     */
    private boolean stbDetected = false, stbPowerOn = false, powerRequested = false;
    /**
     * Stays -1 until the first volume broadcast arrives.
     */
    private int volume = -1;
    private StbType currentStbType = StbType.NONE;
    /**
     * pendingStart marks a WEAR_REMOTE_STARTED notice that onStart could not send. voiceInProgress
     * is true while the speech recognizer is in front, so onStop does not announce
     * WEAR_REMOTE_STOPPED for that pause.
     */
    private boolean pendingStart = false, voiceInProgress = false;
    /**
     * Holds a query recognized while disconnected; onConnected runs it and then clears it.
     */
    private String pendingVoiceQuery = null;

    /**
     * Gesture detector
     */
    private GestureDetectorCompat gestureDetector;

    // OnCreate, called once to initialized the activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the activity stay visible in ambient mode; onEnterAmbient and onExitAmbient forward
        // the change to the remote control view.
        setAmbientEnabled();

        refreshUi();

        activity = this;

        useMainLayout = true;

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        // On round screens a gesture-navigation screen is shown first, and tapping it loads the
        // main layout. Other screens load the main layout directly.
        if (DeviceUtils.isRoundScreen(this)) {
            // Mire
            setContentView(R.layout.rc_gesture_navigation_2);

            // Mire
            ((LinearLayout) findViewById(R.id.mire_gesture_navigation)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initLayout(useMainLayout);
                }
            });

        } else {
            initLayout(useMainLayout);
        }

        // Data API init part
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();


        // Choosing yes sends POWER, sets powerRequested so later "off" reports do not reopen the
        // dialog, and shows the control as unpowered until the box reports on. Choosing quit
        // leaves the remote.
        powerDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher_remote_inverted_34).setMessage(R.string.switch_on_tv_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendKey(RemoteCommands.KeyCode.POWER);
                        powerRequested = true;
                        if (remoteControl != null)
                            remoteControl.setStbPowered(false);
                    }
                }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitRemote();
                    }
                }).create();

    }

    /**
     * Each known extra is checked on its own, so a single intent carrying several keys updates
     * several states in this order.
     */
    private BroadcastReceiver stbStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("stb_power_state")) {
                    stbPowerOn = extras.getBoolean("stb_power_state");

                    if (stbPowerOn) {
                        powerRequested = false;

                        if (remoteControl != null)
                            remoteControl.setStbPowered(true);

                        // A dialog still open from an earlier "off" report is closed once the box
                        // is on.
                        if (powerDialog.isShowing()) powerDialog.dismiss();
                    }

                    else {
                        // The dialog reappears on every "off" report until the user requests
                        // power.
                        if (!powerRequested) powerDialog.show();
                    }
                }

                if (extras.containsKey("volume_stb_to_wear")) {
                    int stbVolume = extras.getInt("volume_stb_to_wear");
                    volume = stbVolume;

                    if (remoteControl != null)
                        remoteControl.setVolume(stbVolume);
                }

                if (extras.containsKey("stb_type")) {
                    // A missing key reads as -1, and any index outside the enum falls to NONE. For
                    // example, both -1 and 99 end in the not-detected dialog.
                    int stbTypeIndex = extras.getInt("stb_type", -1);
                    if (stbTypeIndex >= 0 && stbTypeIndex < StbType.values().length) {
                        currentStbType = StbType.values()[stbTypeIndex];
                    }
                    else currentStbType = StbType.NONE;

                    switch(currentStbType) {
                    // When no box is detected, an alert is shown whose OK button leaves the
                    // remote.
                    case NONE:
                        stbDetected = false;
                        // Alert dialog
                        new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.stb_not_detected))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitRemote();
                                    }
                                }).show();

                        break;


                    default:
                            stbDetected = true;
                            if (remoteControl != null)
                                remoteControl.onStbDetected();
                            break;

                    }

                }

                // Sent by the listener service when the phone disconnects.
                if (extras.containsKey("wear_cnx_lost")) {
                    showPeerLostDialog();
                }
            }
        }
    };

    /**
     * Opens an app on the box by sending GOTO_APP with the key's ordinal as channel_id; a null key
     * sends nothing.
     */
    private void gotoApp(RcKey rcKey) {
        if (rcKey != null)
            sendKeyWithChannel(RemoteCommands.KeyCode.GOTO_APP, rcKey.ordinal());
    }

    private void sendVoiceSearch(final String query) {
        if (apiClient.isConnected()) {
            // Puts the query on the /search_wear_to_stb path. Once the put succeeds, a dialog asks
            // for confirmation: yes sends OK and cancel sends BACK.
            PutDataMapRequest dataMap = PutDataMapRequest.create("/search_wear_to_stb");
            dataMap.getDataMap().putString("search_wear_to_stb", query);
            // Timestamp keeps each data item distinct from the previous one
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            PutDataRequest request = dataMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                        new AlertDialog.Builder(activity).setMessage(getString(R.string.rc_okgoogle_search_dialog, query))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendKey(RemoteCommands.KeyCode.OK);
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendKey(RemoteCommands.KeyCode.BACK);
                                    }
                                })
                                .show();
                    }
                }

            });
        }
    }

    /**
     * An unsigned query that parses as an int is typed digit by digit, e.g. "125" sends KEYBOARD_1,
     * KEYBOARD_2, KEYBOARD_3. Digit strings beyond int range fail parseInt and take the word path.
     */
    private void handleVoiceCommand(String query) {
        try {
            // parseInt accepts a leading sign, so the next check sends signed input such as "-3"
            // or "+5" to the word path instead of typing it.
            Integer.parseInt(query);
            if (query.charAt(0) == '-' || query.charAt(0) == '+') throw new NumberFormatException(query);

            char[] digits = query.toCharArray();
            for (char digit : digits) {
                // For ASCII digits this builds constant names such as KEYBOARD_1.
                sendKey(RemoteCommands.KeyCode.valueOf("KEYBOARD_" + digit));

                try {
                    // This blocks the calling thread for 100 ms between keystrokes.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } catch (NumberFormatException e) {
            // Only the last word is looked up. For "channel five", "five" is tried first as a
            // number word and then as a key word.
            String[] queryWords = query.split("[ ]+");
            String lastQueryWord = queryWords[queryWords.length - 1];
            boolean channel = false;

            lastQueryWord = lastQueryWord.toLowerCase();
            Integer number = null;
            // The fibre box has its own number-word table; all other box types share digitWords.
            switch (currentStbType) {
            case DECODEUR_FIBRE_ONE_BOX:
                number = VoiceCommands.fibreDigitWords.get(lastQueryWord);
                break;

            default:
                number = VoiceCommands.digitWords.get(lastQueryWord);
                break;
            }

            if (number != null) {
                channel = true;
                // The number is fed back as its decimal string, so a non-negative value takes the
                // digit-typing path above.
                handleVoiceCommand(number.toString());
            } else {
                RemoteCommands.KeyCode code = VoiceCommands.keyCodeWords.get(lastQueryWord);
                if (code != null) {
                    channel = true;
                    sendKey(code);
                }
            }

            // If neither lookup matched, the fibre box matches app phrases against the end of the
            // whole query, and the first match in keySet order wins. With no match it opens the
            // search app, waits 100 ms, and sends the whole query as a voice search. Other box
            // types only show a not-understood toast.
            if (!channel) {
                switch (currentStbType) {
                case DECODEUR_FIBRE_ONE_BOX:
                    RcKey targetApp = null;
                    for (String phrase : VoiceCommands.rcKeyPhrases.keySet()) {
                        if (query.endsWith(phrase)) {
                            targetApp = VoiceCommands.rcKeyPhrases.get(phrase);
                            gotoApp(targetApp);
                            break;
                        }
                    }

                    if (targetApp == null) {
                        gotoApp(RcKey.SEARCH);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }

                        sendVoiceSearch(query);
                    }

                    break;

                default:
                    Toast.makeText(this, R.string.vocal_command_not_understood, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    /**
     * The stub inflates its layout asynchronously, so remoteControl stays null until
     * onLayoutInflated runs. This is why every other use of it is null-checked.
     */
    private void initLayout(boolean mainLayout) {
        // Main screen
        if (mainLayout) {
            setContentView(R.layout.main);
            
            dismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
            dismissOverlay.setIntroText(R.string.long_press_intro);
            // The intro text explains the long press, which opens this overlay when the box is
            // off.
            dismissOverlay.showIntroIfNecessary();

            final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

                @Override
                public void onLayoutInflated(WatchViewStub stub) {

                    rectLayout = (RelativeLayout) findViewById(R.id.screen1_rect_layout);
                    roundLayout = (RelativeLayout) findViewById(R.id.screen1_round_layout);

                    RemoteControlView remoteControlView = new RemoteControlView(activity);
                    remoteControl = remoteControlView;
                    if (rectLayout != null) remoteControlView.attachTo(rectLayout);
                    else remoteControlView.attachTo(roundLayout);

                }
            });

        }
    }

    /**
     * Used for a missing peer, a failed connection and a suspended connection; its OK button
     * always leaves the remote.
     */
    private void showPeerLostDialog() {
        // Alert dialog
        new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher_remote_inverted_34).setMessage(R.string.peer_not_detected_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitRemote();
                    }
                }).show();

    }

    /**
     * Tells the phone the remote stopped, then blocks the calling thread for 1 s before setting
     * RESULT_OK and finishing.
     */
    private void exitRemote() {
        // Leave the  app
        sendNotification(RemoteCommands.RemoteNotification.WEAR_REMOTE_STOPPED, null);

        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
        setResult(RESULT_OK);
        finish();
    }

    public void sendVolume(int volume)
    {
        if (apiClient.isConnected()) {
            // Volume changes go on their own path, which is distinct from the phone-to-watch
            // volume path the listener service reads.
            PutDataMapRequest dataMap = PutDataMapRequest.create("/volume_wear_to_stb");
            dataMap.getDataMap().putInt("volume_wear_to_stb", volume);
            // Timestamp keeps each data item distinct from the previous one
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            PutDataRequest request = dataMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                    }
                }

            });
        }
    }

    /**
     * A plain key press carries no channel_id.
     */
    public void sendKey(RemoteCommands.KeyCode keyCode) {
        sendKeyWithChannel(keyCode, null);
    }

    public void sendKeyWithChannel(RemoteCommands.KeyCode keyCode, Integer channelId) {
        if (apiClient.isConnected()) {
            // The key is sent as its enum name. channel_id is added only when given, as it is for
            // GOTO_APP.
            PutDataMapRequest dataMap = PutDataMapRequest.create("/command");
            dataMap.getDataMap().putString("command", keyCode.toString());

            // Timestamp keeps each data item distinct from the previous one
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            if (channelId != null) dataMap.getDataMap().putInt("channel_id", channelId);
            PutDataRequest request = dataMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                    }
                }

            });
        }
    }

    public void sendNotification(RemoteCommands.RemoteNotification notification, String extra) {
        if (apiClient.isConnected()) {
            // notif_text is sent only when extra is non-null, as it is for the recognized voice
            // query.
            PutDataMapRequest dataMap = PutDataMapRequest.create("/notif");
            dataMap.getDataMap().putString("notif", notification.toString());
            if (extra != null)
                dataMap.getDataMap().putString("notif_text", extra);
            // Timestamp keeps each data item distinct from the previous one
            dataMap.getDataMap().putLong("timestamp", System.currentTimeMillis());
            PutDataRequest request = dataMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                    }
                }

            });
        }
    }

    /**
     * Simple gesture detector callbacks for the remote control.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Default constructor.
         */
        GestureListener() {
            super();
        }

        public void sendUp() {
            sendKey(RemoteCommands.KeyCode.UP);
        }

        public void sendDown() {
            sendKey(RemoteCommands.KeyCode.DOWN);
        }

        public void sendRight() {
            sendKey(RemoteCommands.KeyCode.RIGHT);
        }

        public void sendLeft() {
            sendKey(RemoteCommands.KeyCode.LEFT);
        }

        /*
         * (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return super.onDown(event);
        }

        /*
         * (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Nothing is sent and false is returned while setControlsEnabled(false) is in effect.
            boolean result = false;
            if (gesturesEnabled) {
                try {
                    float diffY = event2.getY() - event1.getY();
                    float diffX = event2.getX() - event1.getX();
                    // The larger axis decides the direction, and both distance and velocity on
                    // that axis must exceed 80. For example, diffX=120, diffY=30 and velocityX=200
                    // send RIGHT, while diffX=-50 sends nothing.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 80 && Math.abs(velocityX) > 80) {
                            if (diffX > 0) {
                                sendRight();
                            } else {
                                sendLeft();
                            }
                        }
                    }
                    // Else, handle vertical swipe
                    else if (Math.abs(diffY) > 80 && Math.abs(velocityY) > 80) {
                        // Screen Y grows downward, so a positive diffY is a swipe down.
                        if (diffY > 0) {
                            sendDown();
                        } else {
                            sendUp();
                        }
                    }
                    // True is returned even when the swipe was too short to send a key, so
                    // dispatchTouchEvent does not pass that fling on to the views.
                    result = true;
                } catch (Exception exc) {
                    // Ignore
                }
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent event) {

            // When the box is on, a long press asks whether to switch it off. Yes sends POWER,
            // waits 1 s and exits; no just exits. When the box is off, the dismiss overlay is
            // shown if the main layout has been built.
            if (stbPowerOn) {
                // Alert dialog
                new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                        .setIcon(R.drawable.ic_launcher_remote_inverted_34)
                        .setMessage(R.string.switch_off_tv_question)
                        .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendKey(RemoteCommands.KeyCode.POWER);
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                                exitRemote();
                            }
                        }).setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitRemote();
                            }
                        }).show();
            } else {
                // Quit app
                if (dismissOverlay != null) dismissOverlay.show();
            }
        }
    }

    // UI refresh hook, currently empty.
    public void refreshUi()
    {
    }

    /**
     * Request code 0 is the one onActivityResult checks for.
     */
    public void startVoiceRecognition() {
        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(speechRecognizerIntent, 0);
        voiceInProgress = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        voiceInProgress = false;

        // Only the first (top) result is used, lowercased before matching against the word tables.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            List<String> queries = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String query = queries.get(0).toLowerCase();

            // When connected, the query is run and its text is sent to the phone. Otherwise it is
            // kept for onConnected, which runs it but sends no WEAR_REMOTE_OK_GOOGLE notice.
            if (apiClient.isConnected()) {
                handleVoiceCommand(query);

                sendNotification(RemoteCommands.RemoteNotification.WEAR_REMOTE_OK_GOOGLE, query);

            } else pendingVoiceQuery = query;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Leave the app
    @Override
    protected void onDestroy() {
        // The client is released here, which matches the connect in onStart.
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter stateFromWearListener = new IntentFilter("com.welvelia.android.mobiletv.FROM_WEAR_LISTENER");
        // The receiver exists only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are lost.
        registerReceiver(stbStateReceiver, stateFromWearListener);

        // Attempt to connect to the service
        apiClient.connect();
        // connect returns before the connection completes unless it is already connected, so the
        // start notice is usually deferred through pendingStart to onConnected.
        if (apiClient.isConnected()) {
            sendNotification(RemoteCommands.RemoteNotification.WEAR_REMOTE_STARTED, null);
        } else {
            // Attempt to connect to the service
            apiClient.connect();
            pendingStart = true;
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(stbStateReceiver);

        // No stop notice is sent while the speech recognizer covers this activity.
        if (!voiceInProgress) sendNotification(RemoteCommands.RemoteNotification.WEAR_REMOTE_STOPPED, null);
        refreshUi();

        super.onStop();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        refreshUi();
        if (remoteControl != null)
            remoteControl.enterAmbient(ambientDetails);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        refreshUi();
        if (remoteControl != null)
            remoteControl.exitAmbient();
    }

    public boolean isStbDetected() {
        return stbDetected;
    }

    /**
     * Toggled by setControlsEnabled and read only in onFling.
     */
    private boolean gesturesEnabled = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture detector sees each touch first; when it reports the event consumed, the
        // views do not receive it.
        return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    public int getVolume() {
        return volume;
    }

    public void setControlsEnabled(boolean b) {
        gesturesEnabled = b;
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnected(android.os.Bundle)
     */
    @Override
    public void onConnected(Bundle bundle) {

        // With no connected nodes the peer-lost dialog is shown. Otherwise the deferred start
        // notice and voice query are sent, each once.
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                for (Node node : result.getNodes()) {
                }

                if (result.getNodes().size() == 0) {
                    showPeerLostDialog();
                } else {
                    if (pendingStart) {
                        sendNotification(RemoteCommands.RemoteNotification.WEAR_REMOTE_STARTED, null);
                        pendingStart = false;
                    }

                    if (pendingVoiceQuery != null) {
                        handleVoiceCommand(pendingVoiceQuery);

                        pendingVoiceQuery = null;
                    }

                }

            }

        });

    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is treated the same as a lost phone.
        showPeerLostDialog();
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks#onConnectionSuspended(int)
     */
    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection also shows the peer-lost dialog, whose OK leaves the remote.
        showPeerLostDialog();
    }

}
