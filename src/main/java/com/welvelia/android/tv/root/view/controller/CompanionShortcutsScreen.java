/*
 * Runs the shortcuts tab of the companion remote. On first inflate it builds a ShortcutsView and
 * fills its adapter with the Shortcut list for the decoder type; for NcBox keys the list also
 * depends on the box's interface version. A tap on an item goes from the ShortcutViewHolder to
 * shortcutListener, which either opens a home section or sends a key command through the
 * RemoteControl service. Text typed into the view sends only its newest character to the decoder,
 * and the IME search action sends OK. shortcutsVisible records whether the keyboard was shown,
 * which decides whether a back key is also sent to the decoder.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.model.remote.RcCommand.RcKeyCode;
import com.welvelia.android.tv.model.remote.RcCommand.RcPressType;
import com.welvelia.android.tv.model.remote.RcKey;
import com.welvelia.android.tv.remote.ncbox.NcBoxInfos;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.remote.VoiceSearchLauncher;
import com.welvelia.android.tv.root.view.content.adapter.SelectableAdapter;
import com.welvelia.android.tv.root.view.screen.ShortcutsView;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.RemoteControl.RemoteControlException;

import java.util.ArrayList;

public class CompanionShortcutsScreen extends BaseTvScreen {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionShortcutsScreen.class);

    /**
     * Fetched again on every inflateScreen. The listeners below are attached only during
     * inflateScreen, so it is always set before they can run.
     */
    private RemoteControl remoteService;

    /**
     * Set only by showShortcuts and hideShortcuts. Both do nothing while no view exists, so the
     * flag keeps its last value then.
     */
    private boolean shortcutsVisible = false;

    public CompanionShortcutsScreen(ActivityHost host, Bundle savedState) {
        super(host, savedState);
    }

    @Override
    public ShortcutsView inflateScreen(LayoutInflater inflater, ViewGroup container, String title, Bundle params) {

        // This is refreshed even when the cached view is reused, so commands go through the
        // service the application currently provides.
        remoteService = ((SFRTvApplication) app).getServiceProvider().getRemoteControl();

        // The adapter and listeners are built only once per view lifetime. On reuse the items are
        // not recomputed, even if params carry another decoder type; onTitleChanged clears the
        // view so the next inflate rebuilds them.
        if (screen == null) {
            screen = new ShortcutsView(inflater, container, activity);
            final ShortcutAdapter adapter = new ShortcutAdapter();

            // params must be non-null. If the decoder type key is absent, setItems is never called
            // and the adapter keeps no items.
            final String stbTypeString = params.getString("bundle_key_stb_type", null);
            if (stbTypeString != null) {
                final DecoderType stbType = DecoderType.valueOf(stbTypeString);
                final RcKey key = remoteService.getRcKey();
                // The interface version is read only when the current key is an NcBoxInfos. Any
                // other key passes null, which shortcutsFor treats like version 4.0 or later, so
                // EMPTY takes the place of APPS.
                if ((key != null) & (key instanceof NcBoxInfos)) {
                    adapter.setItems(Shortcut.shortcutsFor(stbType, ((NcBoxInfos) key).uiVersion));
                } else {
                    adapter.setItems(Shortcut.shortcutsFor(stbType, null));
                }
            }

            ((ShortcutsView) screen).setAdapter(adapter);

            ((ShortcutsView) screen).addTextWatcher(textWatcher);
            ((ShortcutsView) screen).setEditorActionListener(editorActionListener);
        }

        return (ShortcutsView) screen;
    }

    @Override
    protected void applyDefaultBackground() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onTitleChanged(final String newTitle) {
        super.onTitleChanged(newTitle);
        if (screen != null) {
            ((ShortcutsView) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {"/companion/shortcuts"};
    }

    /**
     * Shows the view's keyboard and records that the text input is in use; see onKeyUp.
     */
    private void showShortcuts() {
        if (screen != null) {
            ((ShortcutsView) screen).showKeyboard();
            shortcutsVisible = true;
        }
    }

    private void hideShortcuts() {
        if (screen != null) {
            ((ShortcutsView) screen).hideKeyboard();
            shortcutsVisible = false;
        }
    }

    /**
     * While the keyboard is shown, a BACK key-up is also sent to the decoder as a RELEASE, and any
     * failure is ignored. Every key then reaches super.onKeyUp, so this screen never consumes the
     * event itself.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (shortcutsVisible) {
                    // Le retour est aussi transmis au décodeur, sans consommer l'événement.
                    try {
                        remoteService.sendCommand(new RcCommand(RcKeyCode.BACK, RcPressType.RELEASE));
                    } catch (RemoteControlException e) {
                    }
                }
            default:
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Detects typed characters by comparing text lengths. beforeTextChanged stores the old text,
     * and onTextChanged acts only when the text grew. For example, "ab" becoming "abc" sends 'c'
     * through pressChar. A deletion, or a change that keeps the length, sends nothing. A paste
     * that turns "ab" into "abxyz" sends only 'z'.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        private String previousText = "";

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The new text is longer than previousText, whose length is at least zero, so it
                // has at least one character to take.
                if (s.length() > previousText.length() && s != null) {
                    // Seul le dernier caractère saisi est envoyé au décodeur.
                    final String text = s.toString();
                    CharSequence last;
                    try {
                        last = text.subSequence(text.length() - 1, text.length());
                        if (last != null) {
                            String lastString = last.toString();
                            // A typed space does not press a character: it calls
                            // remoteService.reset() instead.
                            if (lastString.equals(" ")) {
                                remoteService.reset();
                            } else {
                                remoteService.pressChar(lastString.charAt(0));
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            } catch (RemoteControlException e) {
            }
        }
    };

    /**
     * Only IME_ACTION_SEARCH is handled: it sends OK to the decoder and returns true to consume
     * the action. Every other action returns false, so the TextView keeps its default handling.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                try {
                    remoteService.sendCommand(new RcCommand(RcKeyCode.OK, RcPressType.RELEASE));
                } catch (RemoteControlException e) {
                }
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Callback used by ShortcutViewHolder when an item is clicked.
     */
    public interface ShortcutListener {
        public void onShortcutSelected(Shortcut shortcut);
    }

    private final ShortcutListener shortcutListener = new ShortcutListener() {
        @Override
        public void onShortcutSelected(Shortcut shortcut) {
            // GOTO_APP shortcuts open their HomeSection with openSection. Any other action, such
            // as OPTION from OPTIONS, is sent as a RELEASE key command.
            RcKeyCode action = shortcut.getAction();
            switch (action) {
                case GOTO_APP:
                    try {
                        remoteService.openSection(shortcut.getTarget());
                    } catch (RemoteControlException e) {
                    }
                    break;
                default:
                    try {
                        remoteService.sendCommand(new RcCommand(action, RcPressType.RELEASE));
                    } catch (RemoteControlException e) {
                    }
                    break;
            }
            // KEYBOARD and SEARCH both target HomeSection.SEARCH, so they show the keyboard. Every
            // other shortcut hides it, including OPTIONS, whose target is null.
            if (shortcut.getTarget() == HomeSection.SEARCH)
                showShortcuts();
            else
                hideShortcuts();
            // SEARCH also starts voice search, after the keyboard has been shown.
            if (shortcut == Shortcut.SEARCH) {
                VoiceSearchLauncher.startSearch(activity);
            }
        }
    };

    /**
     * Binds Shortcut values to items inflated from companion_shortcut_item and sends their clicks
     * to shortcutListener. updateSelection is empty, so selection changes do not alter an item's
     * look.
     */
    public class ShortcutAdapter extends SelectableAdapter<Shortcut, ShortcutAdapter.ShortcutViewHolder> {

        /**
         * S'occupe d'afficher un raccourci et de transmettre sa sélection.
         */
        public class ShortcutViewHolder extends SelectableAdapter<Shortcut, ShortcutViewHolder>.SelectableViewHolder {

            public ShortcutViewHolder(View view) {
                super(view);
            }

            @Override
            public void updateSelection(int first, Shortcut second) {
            }

            @Override
            public void onPostBind(int first, Shortcut shortcut) {
                super.onPostBind(first, shortcut);
                // INVISIBLE keeps the EMPTY placeholder's slot in the layout, so the items after
                // it, such as SETTINGS, stay where they are. EMPTY's resource ids are zero, so
                // they are never set on the views.
                if (shortcut == Shortcut.EMPTY) {
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    image.setImageResource(shortcut.iconRes);
                    title.setText(shortcut.labelRes);
                }
            }

            @Override
            public void onItemClicked(int first, Shortcut second) {
                // The base click handling runs before the shortcut is sent to the listener.
                super.onItemClicked(first, second);

                shortcutListener.onShortcutSelected(second);
            }
        }

        @Override
        public ShortcutViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.companion_shortcut_item, parent, false);
            return new ShortcutViewHolder(v);
        }
    }

    /**
     * Each value holds an icon resource, a label resource, the key code to send and an optional
     * home section to open. EMPTY has zero resources and a null action and target, and only fills
     * a slot.
     */
    public enum Shortcut {
        VOD(R.drawable.icn_rc_shortcut_vod_enabled, R.string.rc_shortcut_vod, RcKeyCode.GOTO_APP, HomeSection.VOD),
        TV(R.drawable.icn_rc_shortcut_tv_enabled, R.string.rc_shortcut_tv, RcKeyCode.GOTO_APP, HomeSection.LIVE),
        KEYBOARD(R.drawable.icn_rc_shortcut_keyboard_enabled, R.string.rc_shortcut_keyboard, RcKeyCode.GOTO_APP,
                HomeSection.SEARCH),
        RECORD(R.drawable.icn_rc_shortcut_records_enabled, R.string.rc_shortcut_record, RcKeyCode.GOTO_APP,
                HomeSection.RECORDS),
        GUIDE(R.drawable.icn_rc_shortcut_guide_enabled, R.string.rc_shortcut_guide, RcKeyCode.GOTO_APP, HomeSection.EPG),
        REPLAY(R.drawable.icn_rc_shortcut_replay_enabled, R.string.rc_shortcut_replay, RcKeyCode.GOTO_APP,
                HomeSection.REPLAY),
        APPS(R.drawable.icn_rc_shortcut_apps_enabled, R.string.rc_shortcut_apps, RcKeyCode.GOTO_APP,
                HomeSection.APPLICATIONS),
        MEDIA_CENTER(R.drawable.icn_rc_shortcut_mediacenter_enabled, R.string.rc_shortcut_mediacenter, RcKeyCode.GOTO_APP,
                HomeSection.MEDIA_CENTER),
        MOSAIC(R.drawable.icn_rc_shortcut_mosaic_enabled, R.string.rc_shortcut_mosaic, RcKeyCode.GOTO_APP,
                HomeSection.NOW_ON_TV),
        SETTINGS(R.drawable.icn_rc_shortcut_settings_enabled, R.string.rc_shortcut_settings, RcKeyCode.GOTO_APP,
                HomeSection.SETTINGS),
        OPTIONS(R.drawable.icn_rc_shortcut_options_enabled, R.string.rc_shortcut_options, RcKeyCode.OPTION, null),
        SEARCH(R.drawable.icn_rc_shortcut_gogoogle, R.string.rc_shortcut_search, RcKeyCode.GOTO_APP, HomeSection.SEARCH),
        EMPTY(0, 0, null, null);

        private final int iconRes;
        private final int labelRes;
        private final RcKeyCode action;
        private final HomeSection target;

        Shortcut(int iconRes, int labelRes, RcKeyCode action, HomeSection target) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.action = action;
            this.target = target;
        }

        public RcKeyCode getAction() {
            return action;
        }

        public HomeSection getTarget() {
            return target;
        }

        /**
         * Only DECODEUR_FIBRE_ONE_BOX gets a list; every other type returns null. The list always
         * has 12 entries in a fixed order. Slot 10 holds APPS when uiVersion is non-null and
         * before 4, and EMPTY otherwise. For example, "3.2" gives APPS, while "4.1" or null gives
         * EMPTY.
         */
        public static ArrayList<Shortcut> shortcutsFor(DecoderType decoderType, String uiVersion) {
            ArrayList<Shortcut> shortcuts = null;
            switch (decoderType) {
                case DECODEUR_FIBRE_ONE_BOX:
                    shortcuts = new ArrayList<CompanionShortcutsScreen.Shortcut>();
                    shortcuts.add(TV);
                    shortcuts.add(MOSAIC);
                    shortcuts.add(GUIDE);
                    shortcuts.add(VOD);
                    shortcuts.add(REPLAY);
                    shortcuts.add(RECORD);
                    shortcuts.add(MEDIA_CENTER);
                    shortcuts.add(SEARCH);
                    shortcuts.add(KEYBOARD);
                    shortcuts.add(OPTIONS);
                    // Le raccourci applications n'existe que pour les versions d'interface antérieures à 4.0.
                    if (uiVersion != null && isBeforeVersion4(uiVersion)) {
                        shortcuts.add(APPS);
                    } else {
                        shortcuts.add(EMPTY);
                    }
                    shortcuts.add(SETTINGS);
                    break;
                default:
                    shortcuts = null;
            }
            return shortcuts;
        }

        /**
         * Counts the leading digits of the version. With none, the whole string is compared to
         * "4.0" in lexical order; for "v3", 'v' sorts after '4', so the result is false. With
         * exactly one, the result is whether that digit is below '4': "3.2" gives true and "4.1"
         * gives false. With two or more, as in "10.0", the result is false.
         */
        private static boolean isBeforeVersion4(String version) {
            int end = 0;
            while (end < version.length() && Character.isDigit(version.charAt(end))) {
                end++;
            }
            if (end == 0) {
                return version.compareTo("4.0") < 0;
            }
            return end == 1 && version.charAt(0) < '4';
        }
    }
}
