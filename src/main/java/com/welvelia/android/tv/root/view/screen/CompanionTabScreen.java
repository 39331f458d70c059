/*
 * Builds the companion tab's placeholder view and updates its message, picture and progress
 * spinner from the set-top box state and decoder type. The constructor inflates the layout once
 * and keeps the three child views. Each showState call then rewrites their text and visibility in
 * place, so one screen object serves every state change. The decoder type is checked before the
 * state: a DECODEUR_DSL_STB7 decoder gets a fixed message and picture whatever the state.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.source.StbController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanionTabScreen implements ViewProvider {
    private static final Logger LOG = LoggerFactory.getLogger(CompanionTabScreen.class);


    private final View view;
    private final TextView messageView;
    private final ImageView imageView;
    private final ProgressBar progressBar;


    /**
     * The layout is inflated without being attached to container (false), leaving the caller to
     * add getView() to its parent.
     */
    public CompanionTabScreen(LayoutInflater inflater, ViewGroup container) {
        this.view = inflater.inflate(R.layout.companion_tab_default, container, false);
        this.messageView = (TextView) view.findViewById(R.id.companion_stb_teasing_message);
        this.imageView = (ImageView) view.findViewById(R.id.companion_stb_teasing_image);
        this.progressBar = (ProgressBar) view.findViewById(R.id.companion_stb_search_progress);
    }



    public void destroy() {

    }

    @Override
    public View getView() {
        return this.view;
    }


    /**
     * Visibility is applied first, then the state-specific text and picture. state must not be
     * null, because switching on a null enum throws NullPointerException.
     */
    public void showState(StbController.StbState state, DecoderType decoderType) {

        // If STB7, display a specific message
        if (decoderType == DecoderType.DECODEUR_DSL_STB7) {
            // Picto
            imageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.companion_stb7_not_supported_yet_message);
            // Drawable displayed for all STB7 devices
            int drawableId = R.drawable.picto_compagnon_no_box;
            imageView.setImageResource(drawableId);
            // Progress
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }


        // The first pass sets only baseline visibility. SEARCHING_STB shows the spinner and hides
        // the picture. Every other state shows message and picture and keeps the spinner
        // INVISIBLE, so it still holds its space.
        switch (state) {
            case SEARCHING_STB:
                imageView.setVisibility(View.GONE);
                messageView.setText(R.string.companion_searching_stb);
                messageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                messageView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
        }

        // The second pass fills in text and picture. SEARCHING_STB has no case here because its
        // text was set above. Any state without a case keeps the text and picture left by an
        // earlier call.
        switch (state) {
            case NO_STB:
                imageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.companion_teasing_message);
                int drawableId = R.drawable.picto_compagnon_no_box;
                imageView.setImageResource(drawableId);
                break;
            case STB_OFF:
                // Picto
                imageView.setVisibility(View.VISIBLE);
                // Drawable displayed by STB type
                switch (decoderType) {
                    // Only these decoder types pick a picture and message. For any other type,
                    // STB_OFF leaves both as an earlier call set them.
                    case DECODEUR_FIBRE_ONE_BOX:
                        imageView.setImageResource(R.drawable.labox_big);
                        messageView.setText(R.string.companion_stb_nc_is_off);
                        break;
                    case DECODEUR_DSL_EVOLUTION:
                    case DECODEUR_DSL_NETGEM:
                        imageView.setImageResource(R.drawable.boxevo_big);
                        messageView.setText(R.string.companion_stb_evo_or_netgem_is_off);
                        break;
                }
                break;
            case STB_ON_NO_SESSION:
                messageView.setText(view.getContext().getString(R.string.companion_no_live_program));
                // Hiding the picture here overrides the VISIBLE set by the first pass.
                imageView.setVisibility(View.GONE);
                break;
            case STB_IN_ERROR_STATE:
                messageView.setText(R.string.companion_box_in_error_state);
                imageView.setVisibility(View.GONE);
                break;
        }
    }


}
