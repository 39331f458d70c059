/*
 * Renders the rating form: eleven buttons numbered 0 to 10, advice and comment texts styled with a
 * highlight color, a free-text comment field, and cancel and send buttons. Clicking a rating
 * stores it in selectedRating, marks only that button as selected, shows the number in a reused
 * toast and enables send. Send and cancel forward to the Listener set by the owner, if there is
 * one. The comment field shows the keyboard and scrolls into view on click or focus. release
 * detaches the click and editor listeners.
 */
package com.welvelia.android.theme.nps;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.ThemeToast;

public class NpsScreenView extends BaseScreen implements SeekBar.OnSeekBarChangeListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NpsScreenView.class);

    private Listener listener = null;

    private ScrollView scrollView;
    private EditText commentField;
    private Button cancelButton;
    private Button sendButton;
    protected final ViewGroup noteLayout;

    /**
     * -1 means no rating has been chosen. Otherwise the value is both the rating and the child
     * index of its button in noteLayout.
     */
    private int selectedRating = -1;
    protected final LayoutInflater inflater;

    private ThemeToast toast;

    public interface Listener {
        void onCancel();
        void onSend(int nbStar, String comment);
    }

    public NpsScreenView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager helper) {
        super(activity, inflater, container, R.layout.theme_nps_layout,helper);

        this.inflater = inflater;

        scrollView = (ScrollView)view.findViewById(R.id.theme_nps_scroll_view);

        commentField = (EditText)view.findViewById(R.id.theme_nps_additional_information);

        noteLayout = (ViewGroup)view.findViewById(R.id.theme_nps_note_layout);
        // The inflater field is assigned before this call because buildRatingButtons inflates each
        // button with it.
        buildRatingButtons();

        int textHighlightColor = ContextCompat.getColor(activity, R.color.theme_color_nps_text_highlight);
        // SystemBarPadding.toHexColor turns the highlight color into a string, which is then
        // substituted into both HTML format strings.
        String hexColor = SystemBarPadding.toHexColor(textHighlightColor);

        TextView textView = (TextView)view.findViewById(R.id.theme_nps_text_advice);
        textView.setText(Html.fromHtml(activity.getString(R.string.theme_nps_text, hexColor)));

        textView = (TextView)view.findViewById(R.id.theme_nps_text_comment);
        textView.setText(Html.fromHtml(activity.getString(R.string.theme_nps_comment, hexColor)));

        cancelButton = (Button)view.findViewById(R.id.theme_nps_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null ) {
                    listener.onCancel();
                }
            }
        });

        sendButton = (Button)view.findViewById(R.id.theme_nps_send_btn);
        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null ) {
                    // Sends selectedRating as it stands, so the value is -1 if no rating button
                    // was clicked.
                    int noteRating = NpsScreenView.this.selectedRating;
                    String comment = commentField.getText().toString();

                    listener.onSend(noteRating, comment);
                }
            }
        });


        commentField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(v);
                scrollToView(v);
            }
        });

        commentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard; gaining focus only scrolls the field into view.
                if ( !hasFocus ) hideKeyboard();
                else scrollToView(v);
            }
        });

        commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an IME action such as Done. For hardware keys only the
                // key-up acts, so the keyboard is hidden once per press. Returning true consumes
                // every action, so the default editor action never runs.
                if ( event == null || KeyEvent.ACTION_UP == event.getAction()) {
                    InputMethodManager imm =(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });

        // A single toast is created here and reused for every rating message, with its text
        // changed by setText.
        toast = ThemeToast.create(activity, "", Toast.LENGTH_SHORT);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snaps progress to the nearest multiple of 10. For example, 47 becomes rint(4.7) = 5 and
        // progress 50. rint rounds halves to even, so 45 becomes 4 and progress 40.
        int star = (int)Math.rint(seekBar.getProgress()/10f);
        toast.setText(""+star);
        toast.show();
        seekBar.setProgress(star*10);
    }

    @Override
    public void release() {
        super.release();

        // Clears the listeners set in the constructor, so the views no longer call into this
        // object or its Listener.
        sendButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        commentField.setOnTouchListener(null);
        commentField.setOnClickListener(null);
        commentField.setOnEditorActionListener(null);
    }



    protected View.OnClickListener ratingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the Integer index set in buildRatingButtons. The previous button is
            // found by that same index and deselected first, so at most one button stays selected.
            int rating = (Integer)v.getTag();
            if ( selectedRating != -1 ) {
                noteLayout.getChildAt(selectedRating).setSelected(false);
            }
            selectedRating= rating;
            v.setSelected(true);
            toast.setText(""+rating);
            toast.show();
            sendButton.setEnabled(true);
        }
    };

    private void buildRatingButtons() {
        // Clearing first means a rebuild never duplicates buttons. Each item is inflated without
        // being attached, so its layout params come from noteLayout, and is then added. This makes
        // each child's index equal to its tag.
        noteLayout.removeAllViews();
        for ( int i = 0; i < 11; i++ ) {
            TextView v = (TextView)inflater.inflate(R.layout.theme_nps_note_item, noteLayout, false);
            v.setText(""+i);
            v.setTag(i);
            v.setOnClickListener(ratingClickListener);
            noteLayout.addView(v);
        }
    }


    /**
     * Runs 500 ms later and measures positions at that moment. When an extra argument is given,
     * the target line imeTop is imeDetectionTop[0] + content top + 45. The callers here pass none,
     * so imeTop is half the height below the content top, minus 93. For example, with a 1920 px
     * screen and content top 0, imeTop is 960 - 93 = 867, and a field at y 1200 scrolls by 333.
     * Fields above the line do not scroll.
     */
    private void scrollToView(View v, final int...  imeDetectionTop ) {
        final View view = v;
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (view != null) {
                        int[] viewCoords = new int[2];
                        view.getLocationOnScreen(viewCoords);

                        int rootViewTop = activity.getWindow().findViewById(android.R.id.content).getTop();
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        int proportionRatio = metrics.heightPixels;

                        int imeTop;
                        if (imeDetectionTop != null && imeDetectionTop.length > 0) {
                            imeTop = imeDetectionTop[0] + rootViewTop + 35 + 10;
                        } else {
                            imeTop = (proportionRatio - rootViewTop) / 2 - 93;
                        }

                        if (viewCoords[1] > imeTop) {
                            int scrollValue = viewCoords[1] - imeTop;
                            scrollView.scrollBy(0, scrollValue);
                        }
                    }
                }catch(NullPointerException e){
                }
            }
        }, 500);
    }

}
