/*
 * Downloads settings screen showing used and free storage, plus switches for downloading over
 * mobile data, automatic high-quality downloads and storing on an SD card. It also has delete-all
 * and my-downloads buttons, and all actions are reported to a DownloadsListener. setDownloadState
 * applies a full stored state and attaches the switch callbacks only after the values are set. The
 * SD card switch either reports directly or, when the card is flagged unavailable, opens a
 * confirmation panel or a reason message depending on SdcardState. In the panel, Continue reports
 * the new state and Cancel flips the switch back. release removes every callback and the listener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;

public class DownloadsScreen extends LegacyScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DownloadsScreen.class);

    private DownloadsListener listener;

    /**
     * Shared by both buttons and dispatched on the clicked view's id; clicks while no listener is
     * set are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(listener != null) {
                if (v.getId() == R.id.tv_settings_downloads_delete_all_downloads) {
                    listener.onDeleteAllClicked();
                } else if (v.getId() == R.id.tv_settings_downloads_my_downloads) {
                    listener.onMyDownloadsClicked();
                }
            }
        }
    };

    private final TextView spaceDataText = (TextView) view.findViewById(R.id.tv_settings_downloads_space_data);
    private final ProgressBar spaceProgress = (ProgressBar) view.findViewById(R.id.tv_settings_available_space);
    private final SFRSwitch download3g4gSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_downloads_3g4g_download_allowed);
    private final SFRSwitch autoHqSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_downloads_auto_hq_download_enabled);
    private final Button deleteAllButton = (Button) view.findViewById(R.id.tv_settings_downloads_delete_all_downloads);
    private final Button myDownloadsButton;
    private final TextView confirmationText;
    private final SFRSwitch sdcardSwitch;
    private final ViewGroup sdcardConfirmLayout;
    private final Button confirmCancelButton;
    private final Button confirmContinueButton;
    private final ViewGroup confirmButtonsLayout;
    private final ProgressBar storageProgress;
    private final ViewGroup sdcardUnavailableLayout;
    private final SFRTextView unavailabilityText;

    /**
     * Set just before the code itself flips the SD card switch, so the resulting callback is
     * swallowed once and then cleared instead of being treated as a user toggle.
     */
    private boolean ignoreNextToggle = false;

    public DownloadsScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent) {
        super(activity, inflater, parent, R.layout.tv_settings_downloads_screen, ((MainView)activity).getThemeHelper());

        deleteAllButton.setVisibility(View.VISIBLE);
        deleteAllButton.setOnClickListener(clickListener);

        myDownloadsButton = (Button) view.findViewById(R.id.tv_settings_downloads_my_downloads);
        myDownloadsButton.setVisibility(View.VISIBLE);
        myDownloadsButton.setOnClickListener(clickListener);

        confirmationText = (TextView) view.findViewById(R.id.tv_settings_storage_confirmation);
        final LayoutAnimationController animationController = new LayoutAnimationController(AnimationUtils.loadAnimation(activity, R.anim.theme_animator_slide_in_top));
        // ORDER_REVERSE makes the slide-in animation start on the last child of the confirmation
        // layout and run toward the first.
        animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);
        sdcardSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_download_on_sdcard);
        sdcardConfirmLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_on_sdcard_confirm_layout);
        sdcardConfirmLayout.setLayoutAnimation(animationController);
        confirmCancelButton = (Button) view.findViewById(R.id.tv_settings_storage_confirmation_cancel);
        confirmCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // hideSdcardConfirm re-enables the switch so that it can be flipped back to its
                // state before the user's toggle.
                hideSdcardConfirm();
                // this will trigger a check change
                ignoreNextToggle = true;
                sdcardSwitch.setChecked(!sdcardSwitch.isChecked());
            }
        });
        confirmContinueButton = (Button) view.findViewById(R.id.tv_settings_storage_confirmation_continue);
        confirmContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(listener != null) {
                    // Reports the switch's current, already toggled state. The confirmation panel
                    // stays open, and the caller can call setConfirmLoading(true) to swap its
                    // buttons for a progress bar.
                    listener.onSdcardConfirmed(sdcardSwitch.isChecked());
                }
            }
        });

        confirmButtonsLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_confirmation_buttons_layout);
        storageProgress = (ProgressBar) view. findViewById(R.id.tv_settings_storage_progress);

        sdcardUnavailableLayout = (ViewGroup) view.findViewById(R.id.tv_settings_storage_on_sdcard_unavailability_layout);
        unavailabilityText = (SFRTextView) view.findViewById(R.id.tv_settings_storage_unavailability_reason);
    }

    @Override
    public void release() {
        super.release();
        listener = null;
        deleteAllButton.setOnClickListener(null);
        myDownloadsButton.setOnClickListener(null);
        confirmCancelButton.setOnClickListener(null);
        confirmContinueButton.setOnClickListener(null);

        // Switch callbacks are attached outside the constructor, so they are removed here along
        // with the click listeners.
        download3g4gSwitch.setOnCheckedChangeListener(null);
        autoHqSwitch.setOnCheckedChangeListener(null);
        sdcardSwitch.setOnCheckedChangeListener(null);
    }

    public void setDownloadState(String usedSpace, String totalSpace, int percent,
                            boolean downloadAllowed, boolean autoDownloadEnabled,
                            boolean myDownloadsVisible, boolean sdcardEnabled, final boolean sdcardUnavailable,
                            final SdcardState sdcardState, boolean downloadOnMobile) {
        setSpaceData(usedSpace, totalSpace, percent);
        // Applied with no 3G/4G listener attached, so the stored value is not reported through
        // on3g4gChanged.
        download3g4gSwitch.setOnCheckedChangeListener(null);
        // downloadAllowed sets the 3G/4G switch's checked state, and downloadOnMobile sets whether
        // the switch is enabled.
        set3g4gState(downloadAllowed, downloadOnMobile);
        autoHqSwitch.setChecked(autoDownloadEnabled);
        download3g4gSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(listener != null) {
                    listener.on3g4gChanged(isChecked);
                }
            }
        });
        autoHqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(listener != null) {
                    listener.onAutoHqChanged(isChecked);
                }
            }
        });

        // The same myDownloadsVisible flag controls delete-all visibility and, later, whether the
        // confirmation text appears.
        setDeleteAllVisible(myDownloadsVisible);
        setSdcardState(sdcardEnabled, myDownloadsVisible, sdcardUnavailable, sdcardState);
    }

    public void setSpaceData(final String usedData, final String totalData, final int percentUsed) {
        // Formats used space, percent and total into one string. For example, 30 is shown as "30%"
        // and the bar is set to 100 - 30 = 70.
        spaceDataText.setText(activity.getString(R.string.tv_settings_downloads_space_data, usedData, percentUsed + "%", totalData));
        spaceProgress.setProgress(100 - percentUsed);
    }

    public void setDeleteAllVisible(boolean visible) {
        deleteAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(DownloadsListener listener) {
        this.listener = listener;
    }

    private void set3g4gState(final boolean checked, final boolean visible) {
        // The parameter named visible only sets the enabled state; this method never changes the
        // switch's visibility.
        download3g4gSwitch.setChecked(checked);
        download3g4gSwitch.setEnabled(visible);
    }

    public void setSdcardState(final boolean sdcardEnabled, final boolean myDownloadsVisisble, final boolean sdcardUnavailable, final SdcardState sdcardState) {
        // Applied with no listener attached, so the stored value is not treated as a user toggle.
        sdcardSwitch.setOnCheckedChangeListener(null);
        sdcardSwitch.setChecked(sdcardEnabled);
        // The callback captures this call's final arguments, so later toggles are judged against
        // the state given in the most recent setSdcardState call.
        sdcardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // A toggle the code caused itself clears the flag and does nothing else.
                if(ignoreNextToggle) {
                    ignoreNextToggle = false;
                } else {
                    // When the card is flagged unavailable, MEDIA_MOUNTED asks for confirmation
                    // and the other two states show their reason text. Otherwise the new checked
                    // state goes straight to the listener.
                    if(sdcardUnavailable) {
                        switch(sdcardState) {
                            case MEDIA_MOUNTED:
                                showSdcardConfirm(myDownloadsVisisble);
                                break;
                            case MEDIA_REMOVED:
                                showSdcardUnavailable(R.string.tv_settings_storage_media_removed);
                                break;
                            case INSUFFICIENT_ANDROID_VERSION:
                                showSdcardUnavailable(R.string.tv_settings_storage_insufficient_android_version);
                                break;
                        }
                    } else if(listener != null) {
                        listener.onSdcardConfirmed(isChecked);
                    }
                }
            }
        });

        // Each refresh first resets to a closed panel, visible confirmation buttons and no
        // unavailability message; both hide calls also re-enable the switch.
        hideSdcardConfirm();
        setConfirmLoading(false);
        hideSdcardUnavailable();
        // Only MEDIA_REMOVED and INSUFFICIENT_ANDROID_VERSION show a message up front and disable
        // the switch. With MEDIA_MOUNTED the switch stays usable, and the panel opens only on a
        // toggle.
        if(sdcardUnavailable) {
            switch(sdcardState) {
                case MEDIA_REMOVED:
                    showSdcardUnavailable(R.string.tv_settings_storage_media_removed);
                    break;
                case INSUFFICIENT_ANDROID_VERSION:
                    showSdcardUnavailable(R.string.tv_settings_storage_insufficient_android_version);
                    break;
            }
        }
    }

    private void showSdcardConfirm(final boolean myDownloadsVisible) {
        hideSdcardUnavailable();
        // The switch stays locked while the panel is open, until Cancel or the next setSdcardState
        // re-enables it.
        sdcardSwitch.setEnabled(false);
        confirmationText.setVisibility(myDownloadsVisible ? View.VISIBLE : View.GONE);
        // The layout animation is scheduled before the panel becomes visible, so its children
        // slide in on the next layout pass.
        sdcardConfirmLayout.scheduleLayoutAnimation();
        confirmButtonsLayout.setVisibility(View.VISIBLE);
        sdcardConfirmLayout.setVisibility(View.VISIBLE);
    }

    private void hideSdcardConfirm() {
        sdcardSwitch.setEnabled(true);
        sdcardConfirmLayout.setVisibility(View.GONE);
    }

    private void showSdcardUnavailable(final int reasonId) {
        // The panel is hidden first, and since that re-enables the switch, disabling it has to
        // come after.
        hideSdcardConfirm();
        sdcardSwitch.setEnabled(false);
        sdcardUnavailableLayout.setVisibility(View.VISIBLE);
        unavailabilityText.setText(reasonId);
    }

    private void hideSdcardUnavailable() {
        sdcardSwitch.setEnabled(true);
        sdcardUnavailableLayout.setVisibility(View.GONE);
        unavailabilityText.setText("");
    }

    /**
     * Switches between the Cancel/Continue buttons and a progress bar; exactly one of the two is
     * visible afterwards.
     */
    public void setConfirmLoading(final boolean loading) {
        if(loading) {
            confirmButtonsLayout.setVisibility(View.GONE);
            storageProgress.setVisibility(View.VISIBLE);
        } else {
            confirmButtonsLayout.setVisibility(View.VISIBLE);
            storageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Consulted only when the card is flagged unavailable, to choose between a confirmation and a
     * reason message.
     */
    public enum SdcardState {
        MEDIA_MOUNTED,
        MEDIA_REMOVED,
        INSUFFICIENT_ANDROID_VERSION
    }

    /**
     * onSdcardConfirmed carries the switch's new checked state, whether it comes from a direct
     * toggle or from Continue.
     */
    public interface DownloadsListener {
        void on3g4gChanged(boolean enabled);
        void onAutoHqChanged(boolean checked);
        void onDeleteAllClicked();
        void onMyDownloadsClicked();

        void onSdcardConfirmed(boolean newState);
    }
}
