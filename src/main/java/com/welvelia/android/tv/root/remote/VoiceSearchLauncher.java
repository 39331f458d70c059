/*
 * Runs voice search: on-device speech recognition produces a phrase that is typed on the set-top
 * box through the remote control. startSearch casts the activity to MainView, registers a subtitle
 * listener that receives recognized phrases, and then launches the recognizer. Each phrase is sent
 * as text, and a non-cancelable dialog then sends a released OK or BACK key to the box, depending
 * on the button pressed. Each startSearch call adds another subtitle listener.
 */
package com.welvelia.android.tv.root.remote;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import com.welvelia.android.common.AppDialog;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceSearchLauncher {

  private static final Logger LOG = LoggerFactory.getLogger(VoiceSearchLauncher.class);

  /**
   * Start search using remote control.
   * Search is launched on STB and request voice activation.
   *
   * @param activity the caller activity
   */
  public static void startSearch(final Activity activity) {

    ((MainView) activity).addSubtitleListener(new MainView.SubtitleListener() {
      @Override
      public void onSubtitleChanged(String recognizedSpeech) {
        VoiceSearchLauncher.showVoiceResult(recognizedSpeech, activity);
      }
    });

    // The listener is registered before recognition starts, so a phrase delivered quickly is not
    // missed.
    launchSpeechRecognition(activity);
  }

  private static void showVoiceResult(
      final String result, final Activity activity) {
    // Null or empty phrases send nothing and show no dialog.
    if (result != null && !result.equals("")) {
      try {
        final RemoteControl remoteControl = ((SFRTvApplication) activity.getApplication()).getServiceProvider().getRemoteControl();
        // If sendText throws, the exception is caught below and no dialog appears.
        remoteControl.sendText(result);
        // The dialog is built and shown on the UI thread, whatever thread delivered the phrase.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final AppDialog dialog = new MessageProgressDialog(activity);
            dialog.setTitle(R.string.rc_shortcut_search);
            dialog.setMessageText(activity.getString(R.string.rc_okgoogle_search_dialog, result));
            // The negative button, labelled continue, confirms the search on the box with a
            // released OK key.
            dialog.setNegativeButton(R.string.init_btn_continue, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
                try{
                  remoteControl.sendCommand(new RcCommand(RcCommand.RcKeyCode.OK, RcCommand.RcPressType.RELEASE));
                } catch (final RemoteControl.RemoteControlException e) {
                  // Ignored
                }
              }
            });
            // The positive button, labelled cancel, backs out on the box with a released BACK key.
            dialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
                try{
                  remoteControl.sendCommand(new RcCommand(RcCommand.RcKeyCode.BACK, RcCommand.RcPressType.RELEASE));
                } catch (final RemoteControl.RemoteControlException e) {
                  // Ignored
                }
              }
            });
            // Back-press and outside touches cannot close the dialog, so one of the two keys is
            // always sent.
            dialog.setCancelable(false);
            dialog.show();
          }
        });
      } catch(RemoteControl.RemoteControlException remoteControlException) {
        // Ignored
      }
    }
  }

  /**
   * Launch voice activation on device
   *
   * @param activity the used context
   */
  private static void launchSpeechRecognition(Activity activity) {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getClass().getPackage().getName());
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.search_mic_prompt));
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    // The recognizer's own result comes back to the activity's onActivityResult with this request
    // code.
    activity.startActivityForResult(intent, 1234);
  }

}
