/*
 * Extends the action row into a download control with an expandable options panel. Outside code
 * drives it through three observers: content updates rebind the title and subtitle, expand changes
 * show or hide the panel, and in-progress changes toggle the inherited loading state. Clicks in
 * the panel are relayed to the registered DownloadActionListener, with a quality choice relayed
 * only when storage allows it. Clicks on the row itself go to the inner action layout.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.StorageHelper;
import com.welvelia.android.tv.root.view.content.adapter.ValueObserver;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DownloadContentActionView extends ContentActionView {

    private static final org.slf4j.Logger LOGGER2 = org.slf4j.LoggerFactory.getLogger(DownloadContentActionView.class);

    /**
     * Assigned in initViews, which the superclass constructor calls before this class's field
     * initializers run; these fields must keep having no initializer or the bound views would be
     * reset to null.
     */
    private View actionLayout;
    private DownloadView expandableLayout;
    private DownloadActionListener downloadListener;

    public DownloadContentActionView(Context context) {
        super(context);
    }

    public DownloadContentActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadContentActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Holds the latest content, which onExpand, onCollapse and the quality check read back through
     * getValue.
     */
    protected final ValueObserver<OTGContent> otgContentObserver = new ValueObserver<OTGContent>() {
        @Override
        public void onValueChanged(OTGContent otgContent) {
            bindContent(otgContent);
        }
    };

    protected final ValueObserver<Boolean> expandObserver = new ValueObserver<Boolean>() {
        @Override
        public void onValueChanged(Boolean status) {
            if (status) {
                onExpand();
            } else {
                onCollapse();
            }
        }
    };

    /**
     * Maps a pending download action onto startLoading and stopLoading, so the row stays disabled
     * while the action runs.
     */
    protected final ValueObserver<Boolean> dlActionInProgressObserver = new ValueObserver<Boolean>() {
        @Override
        public void onValueChanged(Boolean inProgress) {
            if (inProgress) {
                startLoading();
            } else {
                stopLoading();
            }
        }
    };

    public ValueObserver<OTGContent> getOTGContentObserver() {
        return otgContentObserver;
    }

    public ValueObserver<Boolean> getExpandObserver() {
        return expandObserver;
    }

    public ValueObserver<Boolean> getDlActionInProgressObserver() {
        return dlActionInProgressObserver;
    }

    public void setOnDownloadContentActionListener(DownloadActionListener downloadActionListener) {
        this.downloadListener = downloadActionListener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_download_content_action_view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        actionLayout = findViewById(R.id.action_layout);
        expandableLayout = (DownloadView) findViewById(R.id.action_expandable_layout);

        // Slides in from the top in reverse order, so the last child animates first; onExpand
        // schedules the animation each time.
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.theme_animator_slide_in_top));
        controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
        expandableLayout.setLayoutAnimation(controller);

        // Replaces any title or icon the superclass already applied from XML attributes, and
        // starts with the subtitle collapsed.
        setTitle(R.string.tv_detailed_content_action_download);
        setIcon(R.drawable.picto_fiche_download);
        setSubtitle("");

        expandableLayout.setDownloadAction(null);
        // downloadListener is read at click time, so it can be registered after construction, and
        // clicks before that are dropped. Settings maps to onStart and delete maps to onCancel.
        expandableLayout.setOnDownloadContentActionListener(new DownloadView.OnDownloadContentActionListener() {

            @Override
            public void onSettingsClick() {
                if (downloadListener != null) {
                    downloadListener.onStart();
                }
            }

            @Override
            public void onPauseClick() {
                if (downloadListener != null) {
                    downloadListener.onPause();
                }
            }

            @Override
            public void onResumeClick() {
                if (downloadListener != null) {
                    downloadListener.onResume();
                }
            }

            @Override
            public void onDeleteClick() {
                if (downloadListener != null) {
                    downloadListener.onCancel();
                }
            }

            @Override
            public void onQualitySelected(OTGQuality oTGQuality) {
                if (downloadListener != null && otgContentObserver.getValue() != null) {
                    // Wrapping the choice in a one-element list reuses the storage check: the
                    // quality is relayed only if the free bytes at the content's local location
                    // exceed its bitrate value.
                    if (hasQualityWithinStorage(Arrays.asList(new OTGQuality[]{oTGQuality}), StorageHelper.getAvailableBytes(Uri.parse(otgContentObserver.getValue().getLocalUri())))) {
                        downloadListener.onQualitySelected(oTGQuality);
                    }
                }
            }

        });

    }

    /**
     * Sends click listeners to the inner action layout instead of this whole view, so taps inside
     * the expanded panel do not trigger them.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        actionLayout.setOnClickListener(listener);
    }

    /**
     * The animation is scheduled before the panel is shown, so it plays on the next layout. Only a
     * prepared download changes the subtitle: with 5000 bytes free and bitrate values 3000 and
     * 8000 it shows the available-storage text. Otherwise it shows the insufficient text, and an
     * unreadable size stays -1 and takes that branch.
     */
    public void onExpand() {
        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(View.VISIBLE);
        OTGContent otgContent = otgContentObserver.getValue();
        if (otgContent != null) {
            switch (otgContent.getDownloadState()) {
                case STATE_PREPARED:
                    double availableStorage = -1;
                    try {
                        availableStorage = StorageHelper.getAvailableBytes(Uri.parse(otgContentObserver.getValue().getLocalUri()));
                    } catch (Exception ex) {
                        // storage size unknown, keep -1
                    }

                    if (availableStorage >= 0 && hasQualityWithinStorage(otgContent.getQualities(), availableStorage)) {
                        setSubtitle(getContext().getString(R.string.tv_detailed_content_available_storage) + StorageHelper.formatSizeLong((long) availableStorage));
                    } else {
                        setSubtitle(getContext().getString(R.string.tv_detailed_content_insufficient_storage) + StorageHelper.formatSizeLong((long) availableStorage));
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the subtitle only for a prepared download, which undoes what onExpand wrote; other
     * states keep their progress subtitle.
     */
    public void onCollapse() {
        expandableLayout.setVisibility(View.GONE);
        OTGContent otgContent = otgContentObserver.getValue();
        if (otgContent != null) {
            switch(otgContent.getDownloadState()) {
                case STATE_PREPARED:
                    setSubtitle(null);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The panel always receives the content, null included. Paused, running and complete states
     * show progress as a percentage, e.g. 42 as "42%". Prepared, waiting and blocked change only
     * the title and keep the earlier subtitle, and unknown states clear it.
     */
    public void bindContent(OTGContent otgContent) {
        expandableLayout.setDownloadAction(otgContent);

        if (otgContent == null) {
            setTitle(R.string.tv_detailed_content_action_download);
            setSubtitle(null);
            expandableLayout.setVisibility(View.GONE);
        } else {
            switch (otgContent.getDownloadState()) {
                case STATE_PREPARED:
                    setTitle(R.string.tv_detailed_content_action_download);
                    break;
                case STATE_PAUSED:
                    setTitle(R.string.vod_my_download_list_waiting);
                    setSubtitle(otgContent.getProgress() + "%");
                    break;
                case STATE_RUNNING:
                    setTitle(R.string.vod_my_download_list_pre_progress);
                    setSubtitle(otgContent.getProgress() + "%");
                    break;
                case STATE_COMPLETE:
                    setTitle(R.string.vod_my_download_list_complete);
                    setSubtitle(otgContent.getProgress() + "%");
                    break;
                case STATE_WAITING:
                    setTitle(R.string.vod_my_download_list_waiting);
                    break;
                case STATE_BLOCKED:
                    setTitle(R.string.vod_my_download_list_blocked);
                    break;
                default:
                    setTitle(R.string.tv_detailed_content_action_download);
                    setSubtitle("");
                    break;
            }
        }

    }

    /**
     * Returns true at the first quality whose bitrate value is strictly below the available bytes;
     * a null or empty list gives false.
     */
    private boolean hasQualityWithinStorage(List<OTGQuality> otgQualities, double availableBytes) {
        if (otgQualities != null) {
            Iterator<OTGQuality> iterator = otgQualities.iterator();
            while (iterator.hasNext()) {
                if (availableBytes > iterator.next().getBitrate()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Receives the panel actions relayed by the listener installed in initViews.
     */
    public interface DownloadActionListener {

        void onStart();

        void onResume();

        void onPause();

        void onQualitySelected(OTGQuality quality);

        void onCancel();

    }
}
