/*
 * Turns typing in a zero-size, non-focusable EditText into remote-control commands sent through
 * the application's RCService. A TextWatcher forwards each newly added character. An editor-action
 * listener sends OK when the keyboard reports done or enter, and a key listener relays backspace
 * press and release as separate commands. Every send path catches RemoteException, so a failed
 * send does not disturb typing.
 */
package com.welvelia.android.mobiletv.rc.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.background.rc.RCService;
import com.welvelia.android.mobiletv.data.Model;
import com.welvelia.android.tv.remote.error.RemoteException;
import com.welvelia.android.tv.remote.protocol.command.RemoteCommand;

public class InputField extends EditText {
   public InputField(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      // Zero width and height keep the field out of sight; it exists only to receive keyboard
      // input.
      this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

      // Ignore autocomplete & disable predictive text...
      this.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      this.setFocusable(false);
      // Requesting the done action gives the keyboard a done key, which the editor-action listener
      // below turns into an OK release command.
      this.setImeOptions(EditorInfo.IME_ACTION_DONE);

      this.addTextChangedListener(new TextWatcher() {
         private String previousText = "";

         @Override
         public void afterTextChanged(final Editable s) {
            // Ignored
         }

         @Override
         public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // This snapshot is taken before every edit so that onTextChanged can tell insertions
            // from deletions by comparing lengths.
            previousText = s.toString();
         }

         @Override
         public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Only growth sends anything. Going from "ab" to "abc" sends 'c', the last character
            // of the whole text. Shrinking text sends nothing here because the key listener relays
            // backspace.
            if (s.length() > previousText.length() && s != null) {
               try {
                  final String text = s.toString();
                  final CharSequence keycharCs = text.subSequence(text.length() - 1, text.length());
                  if (keycharCs != null) {
                     final String keychar = keycharCs.toString();

                     // A space has its own remote call; any other character goes out as a single
                     // char.
                     if (keychar.equals(" ")) {
                        ((SFRTVApplication) context.getApplicationContext()).getRemoteService().sendSpace();
                     } else {
                        ((SFRTVApplication) context.getApplicationContext()).getRemoteService().sendChar(keychar.charAt(0));
                     }
                  }
               } catch (final IndexOutOfBoundsException iobe) {
                  // ignore
               } catch (final RemoteException re) {
                  // ignore
               }
            }

         }
      });

      this.setOnEditorActionListener(new OnEditorActionListener() {
         @Override
         public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            // IME_NULL covers the enter key arriving without an IME action. Returning false when
            // the send fails leaves the event to default handling.
            switch (actionId) {
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_DONE:
               try {
                  SFRTVApplication.getInstance().getRemoteService()
                     .sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.OK, RemoteCommand.RemoteAction.RELEASE));
               } catch (final RemoteException pe) {
                  return false;
               }
               return true;
            default:
               break;
            }
            return false;
         }
      });

      this.setOnKeyListener(new View.OnKeyListener() {

         @Override
         public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
               switch (keyCode) {
               case KeyEvent.KEYCODE_DEL:
                  try {

                     final RCService rcService = SFRTVApplication.getInstance().getRemoteService();
                     // The DSL evolution decoder gets GO_LEFT instead of DELETE for backspace. The
                     // up branch below makes the same choice, so press and release stay paired.
                     if (rcService.getDecoderType() == Model.DecoderType.DECODEUR_DSL_EVOLUTION) {
                        rcService.sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.GO_LEFT, RemoteCommand.RemoteAction.PRESS));
                     } else {
                        rcService.sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.DELETE, RemoteCommand.RemoteAction.PRESS));
                     }

                  } catch (final RemoteException pe) {
                     // Ignore
                  }
                  break;

               default:
                  break;
               }
            } else if (1 == event.getAction()) {
               // This branch handles action value 1, which is KeyEvent.ACTION_UP, and sends the
               // release half of the backspace pair.
               switch (keyCode) {
               case KeyEvent.KEYCODE_DEL:
                  try {
                     final RCService rcService = SFRTVApplication.getInstance().getRemoteService();
                     if (rcService.getDecoderType() == Model.DecoderType.DECODEUR_DSL_EVOLUTION) {
                        rcService.sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.GO_LEFT, RemoteCommand.RemoteAction.RELEASE));
                     } else {
                        rcService.sendCommand(new RemoteCommand(RemoteCommand.RemoteKey.DELETE, RemoteCommand.RemoteAction.RELEASE));
                     }
                  } catch (final RemoteException pe) {
                     // Ignore
                  }
                  break;
               default:
                  break;
               }
            }

            // Returning false lets EditText still process the key, so the local text also loses a
            // character and stays in step with later length comparisons.
            return false;
         }
      });
   }
}
