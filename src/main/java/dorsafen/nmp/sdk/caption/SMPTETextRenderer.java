/*
 * Shows a parsed SMPTE caption cue set as TextViews placed over the video area inside this
 * RelativeLayout. setData clears the old views and cancels the timer, then builds one TextView per
 * cue: it styles the text and background, sizes the font from the cue's cell resolution and the
 * display height, and places it from the origin and extent percentages. It then arms CaptionTimer
 * with the caption duration. The timer holds mClearRunnable, which removes the views when run.
 * setVideoDisplayArea stores the video rectangle and lays the current cues out again, because both
 * font size and position are derived from it.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class SMPTETextRenderer extends RelativeLayout implements ICaptionRenderer {
	private static final String TAG = "SMPTETextRenderer";
	/**
	 * Share of one cell row's height that the font fills, e.g. 1080 px over 15 rows gives 72 px
	 * per row and a 61.2 px font.
	 */
	static final float TEXT_OCCUPY_LINE_HEIGHT_PERCENTAGE = 0.85f;
	/**
	 * Black at alpha 178 of 255, used when a cue gives no usable background colour.
	 */
	static final int DORSAFEN_DEFAULT_BG_COL = Color.argb(178, 0, 0, 0);
	private SMPTEParser mCaption = null;
	/**
	 * mCurDatas and mCurViews are parallel: index i of each refers to the same cue, and both are
	 * null together after clearText.
	 */
	private SMPTECueData[] mCurDatas = null;
	private TextView[] mCurViews = null;
	/**
	 * Percentage of the display height kept free at the bottom; set only by the videoFormat
	 * constructor, so the XML constructors leave it at 0.
	 */
	private int mBottonSafeAreaPercent = 0;
	protected CaptionTimer mCaptionTimer = null;
	/**
	 * Video rectangle in this layout's pixels; mDisplayHeightBottomSafeArea is the lowest y a
	 * caption box may reach.
	 */
	int mDisplayX = 0, mDisplayY = 0, mDisplayHeight = 0, mDisplayWidth = 0, mDisplayHeightBottomSafeArea = 0;
	/**
	 * Percentage applied to the computed font size, 100 meaning unscaled.
	 */
	float mFontSizeRate = 100f;


	/**
	 * Formats 7 and 8 keep 10% of the video height free at the bottom; every other value keeps
	 * none.
	 */
	public SMPTETextRenderer(Context context, int videoFormat) {
		super(context);
		init();
		switch (videoFormat) {
		case 7:
		case 8:
			mBottonSafeAreaPercent = 10;
			break;
		default:
			mBottonSafeAreaPercent = 0;
			break;
		}
	}

	public SMPTETextRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SMPTETextRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Field initializers run after super() returns and before init(), so mClearRunnable is already
	 * set when it is handed to the timer.
	 */
	private void init() {
		mCaptionTimer = new CaptionTimer(mClearRunnable);
	}

	/**
	 * Values outside 50..200 reset the rate to 100, e.g. 250 becomes 100. Views already shown keep
	 * their size until the next setData or setVideoDisplayArea.
	 */
	public void setTextSizeRate(int rate) {
		if (rate >= 50 && rate <= 200) {
			mFontSizeRate = rate;
		} else {
			mFontSizeRate = 100f;
		}
	}

	@Override
	public void pause() {
		mCaptionTimer.pause();
	}

	@Override
	public void start() {
		mCaptionTimer.start();
	}

	@Override
	public void clean() {
		clearText();
		mCaptionTimer.cancel();
	}

	/**
	 * removeAllViews drops every child of this layout, not only the caption views. The guard skips
	 * that when no cues are shown.
	 */
	private void clearText() {
		if (mCurDatas != null) {
			removeAllViews();
			mCurDatas = null;
			mCurViews = null;
		}
	}

	private Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			clearText();
		}
	};

	@Override
	public void setData(NMPTimedText data) {
		clearText();
		mCaptionTimer.cancel();
		// A non-null argument that is not an SMPTEParser throws ClassCastException here. A null
		// argument leaves mCaption null and the screen cleared.
		mCaption = (SMPTEParser) data;

		if (data == null) {
			return;
		}
        
		mCurDatas = mCaption.getCueDataArray();
		
		if (mCurDatas != null && mCurDatas.length > 0) {
			mCurViews = new TextView[mCurDatas.length];

			int i = 0;

			//go through the data, add textboxes and line up them
			for (SMPTECueData data1 : mCurDatas) {

				TextView textView = new TextView(getContext());
				int textColor = Color.WHITE;
				
				// A missing or unparseable cue colour falls back to white.
				try {
					String color = data1.color.get();
					textColor = Color.parseColor(color);
				} catch (Exception e) {
					textColor = Color.WHITE;
				}
				

				textView.setTextColor(textColor);
				mCurViews[i] = textView;
				// Kept hidden while its size and position are still being worked out.
				textView.setVisibility(View.INVISIBLE); //will displayed when is properly prepared
				formatSubtitleForWebVTTAttributes(textView, data1);
				updateSubtitleTextHeight(textView, data1);
				updateSubtitlePostion(textView, data1);
				addView(textView);
				textView.setVisibility(View.VISIBLE);
				i++;
			}
			
			// The timer is armed only when at least one cue was added, so an empty cue array
			// leaves it cancelled.
			mCaptionTimer.setDuration(mCaption.getDuration(), true);
		}
	}

	@Override
	public void setVideoDisplayArea(int videoX, int videoY, int videoWidth, int videoHeight) {
		mDisplayX = videoX;
		mDisplayY = videoY;
		mDisplayWidth = videoWidth;
		mDisplayHeight = videoHeight;

		// Multiplication comes before integer division, e.g. y 0, height 1080, 10% gives 0 + 1080
		// * 90 / 100 = 972.
		mDisplayHeightBottomSafeArea = mDisplayY + mDisplayHeight * (100 - mBottonSafeAreaPercent) / 100;

		if (mCurDatas != null && mCurDatas.length > 0) {
			// Update position to fit caption into play area
			for (int i = 0; i < mCurDatas.length; i++) {
				// Each view is re-sized before it is re-positioned, because placement measures the
				// text at its new font size.
				mCurViews[i].setVisibility(INVISIBLE);
				updateSubtitleTextHeight(mCurViews[i], mCurDatas[i]);
				updateSubtitlePostion(mCurViews[i], mCurDatas[i]);
				mCurViews[i].setVisibility(VISIBLE);
			}
		}

	}

	/**
	 * Gives the text a black shadow and puts a background colour span over the whole text.
	 */
	private void formatSubtitleForWebVTTAttributes(TextView textBox, SMPTECueData cueData) {
		if (textBox == null || cueData == null) {
			return;
		}
		
		textBox.setTextScaleX(1.0f);
		textBox.setShadowLayer(3, 0, 0, Color.BLACK);
		
		String strippedHtml = null;

		//remove html syntax and white space
		strippedHtml = Html.fromHtml(cueData.getTextHtml().trim()).toString();
		strippedHtml = strippedHtml.replace("\n\n", "\n");
		while (strippedHtml.length() > 0 && strippedHtml.endsWith("\n"))
		{
			strippedHtml = strippedHtml.substring(0, strippedHtml.length() - 1);
		}
		
		// Newlines are turned back into <br> and parsed again. BufferType.SPANNABLE is what makes
		// the Spannable cast on the next line valid.
		textBox.setText(Html.fromHtml(strippedHtml.replace("\n", "<br>").trim()), TextView.BufferType.SPANNABLE);
		Spannable spans = (Spannable)textBox.getText();
		
		// Dorsafen defaults for the background of the caption
		int backgroundColour = DORSAFEN_DEFAULT_BG_COL;
		
		//parse the background color
		try {
			
			// "transparent" and "dorsafenDefault" are keywords. Anything else goes to
			// Color.parseColor, and if that fails the semi-transparent black default stays.
			if (cueData.backgroundColor.get().equalsIgnoreCase("transparent")) {
				backgroundColour = Color.TRANSPARENT;
			} else if (!cueData.backgroundColor.get().equalsIgnoreCase("dorsafenDefault")) {
				backgroundColour = Color.parseColor(cueData.backgroundColor.get());
			}		
			
		} catch (Exception e) {
			NMPLog.e(TAG, "UNABLE TO SET BG COL " + cueData.backgroundColor.get() + " Using Dorsafen Default");
		}
		
		// The span runs from 0 to the full text length, so every character gets the background.
		spans.setSpan(new BackgroundColorSpan(backgroundColour), 0, textBox.getText().length(), 0);

	}

	/**
	 * cellResolution is "columns rows" split on single spaces. Only a two-part value replaces the
	 * default of 15 rows. Example: "32 15" with a 1080 px display and rate 100 gives 1080 / 15 *
	 * 0.85 = 61.2, cast to 61 px. A display height of 0 gives a 0 px font.
	 */
	private void updateSubtitleTextHeight(TextView textView, SMPTECueData cueData) {
		int cellHeight = 15; //default height
		try {
			String arr[] = cueData.cellResolution.get().split("[ ]");
			if (arr.length == 2) {
				cellHeight = Integer.parseInt(arr[1]);
			}

		} catch (Exception e) {
			NMPLog.e(TAG, "Could not extract cell resolution " + cueData.cellResolution.get() + " error=" + e.toString());
		}
		int fontSizePixels = 1;
		float maxFontSize = (float) mDisplayHeight / cellHeight * TEXT_OCCUPY_LINE_HEIGHT_PERCENTAGE;
		fontSizePixels = (int) (maxFontSize * mFontSizeRate / 100f);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePixels);
	}

	/**
	 * Origin and extent are "x%y%" strings: "10%80%" splits into ["10", "80"] because Java drops
	 * the trailing empty part. Values outside 0..100, an unset display size, "auto" or a parse
	 * failure keep the defaults: x 0, y 10, width 100 and height 80 px. Origin is offset by the
	 * display's x/y, while extent is a size only.
	 */
	private void updateSubtitlePostion(TextView textView, SMPTECueData cueData) {
		if (textView == null || cueData == null) {
			return;
		}

		int x_pos = 0, y_pos = 10;
		int width = 100, height = 80;

		// Set the origin
		if (!cueData.origin.get().equalsIgnoreCase("auto")) {
			try {
				String arr[] = cueData.origin.get().split("[%]");
				if (arr.length == 2) {
					float orig_x = Float.parseFloat(arr[0]);
					float orig_y = Float.parseFloat(arr[1]);

					if (mDisplayWidth > 0 && orig_x <= 100f && orig_x >= 0f) {
						x_pos = (int) (mDisplayWidth * orig_x / 100f) + mDisplayX;
					}
					if (mDisplayHeight > 0 && orig_y <= 100f && orig_y >= 0f) {
						y_pos = (int) (mDisplayHeight * orig_y / 100f) + mDisplayY;
					}
				}
			} catch (Exception e) {
				NMPLog.e(TAG, "Could not extract origin values " + cueData.origin.get() + " error=" + e.toString());
			}
		}

		// Set the extent
		if (!cueData.extent.get().equalsIgnoreCase("auto")) {
			try {
				String arr[] = cueData.extent.get().split("[%]");
				if (arr.length == 2) {
					float width_p = Float.parseFloat(arr[0]);
					float height_p = Float.parseFloat(arr[1]);

					if (mDisplayWidth > 0 && width_p <= 100f && width_p >= 0f) {
						width = (int) (mDisplayWidth * width_p / 100f);
					}
					if (mDisplayHeight > 0 && height_p <= 100f && height_p >= 0f) {
						height = (int) (mDisplayHeight * height_p / 100f);
					}
				}
			} catch (Exception e) {
				NMPLog.e(TAG, "Could not extract extent values " + cueData.extent.get() + " error=" + e.toString());
			}
		}

		float nWidth = mDisplayWidth * width / 100f;

		TextView v = textView;
		// Measuring with AT_MOST bounds wraps the text to the box width, so getLineCount reflects
		// the current font.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		v.measure(widthSpec, heightSpec);

        int textHeight = v.getLineCount() * v.getLineHeight();
        
        // When the wrapped lines are taller than the box, the box grows to exactly the text
        // height.
        if (textHeight > height) {
        	NMPLog.d(TAG, "adjusting text height, old height=" + height);
    		int textHeightDiff = (textHeight - height);
        		
    		height += textHeightDiff;
    		
        	NMPLog.d(TAG, "adjusting text height, new height=" + height);
        }
		
		
		
        
        
		// Take into account the safe area. If the text
		// falls within the safe area, move the text up.
		if (y_pos + height > mDisplayHeightBottomSafeArea ) {
			y_pos -= (y_pos + height) - mDisplayHeightBottomSafeArea;
			if (y_pos < mDisplayY) {
				y_pos = mDisplayY;
			}
			NMPLog.d(TAG, "adjusting vertical text position to be within video area y_pos=" + y_pos + " height=" + height);
		}

		// All is set up, apply to layout and gravity

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.width = width;
		params.height = height;
		textView.setLayoutParams(params);

		// setX/setY place the view as a translation from the layout's top-left, so the
		// LayoutParams carry only the size.
		textView.setX(x_pos);
		textView.setY(y_pos);

        // Text always sits at the bottom of its box. An alignment that is not recognised keeps
        // only bottom gravity.
        int gravity = Gravity.BOTTOM;
        String align = cueData.textAlign.get();
        
        if (align.equalsIgnoreCase("start")) {
            gravity = Gravity.START | Gravity.BOTTOM;
        } else if (align.equalsIgnoreCase("left")) {
        	gravity = Gravity.LEFT | Gravity.BOTTOM;
        } else if (align.equalsIgnoreCase("center")) {
        	gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else if (align.equalsIgnoreCase("end")) {
        	gravity = Gravity.END | Gravity.BOTTOM;
        } else if (align.equalsIgnoreCase("right")) {
        	gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        
		textView.setGravity(gravity);
	}

}
