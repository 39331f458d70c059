/*
 * Shows one tutorial page with a foreground image and a full-window background, each loaded from a
 * URL or a resource id read from the fragment arguments. The foreground request goes straight into
 * the ImageView. The background request targets the fragment itself as an ImageTarget, so
 * onPlaceholder and onResourceReady apply it to the container view. onCreateView binds both views
 * before starting either request, and onDestroyView clears both images when the view goes away.
 */
package com.welvelia.android.theme.common.view.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.api.ImageRequest;
import com.welvelia.android.imageloader.api.ImageTarget;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.DisplayMetricsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialPageFragment extends Fragment implements ImageTarget {

    private static final Logger LOG = LoggerFactory.getLogger(TutorialPageFragment.class);

    /**
     * Zero and null mean no source; a URL takes priority over a resource id when both are set.
     */
    protected int imageResId = 0;
    protected int backgroundResId = 0;
    protected String imageUrl = null;
    protected String backgroundUrl = null;
    protected ImageView pageImage;
    protected View pageContainer;
    protected Object tag;
	
	/**
	 * Sets only the two URL keys; the resource-id keys read in onCreate stay absent and default to
	 * 0.
	 */
	public static TutorialPageFragment newInstance(String imageUrl, String backgroundUrl) {
        final TutorialPageFragment fragment = new TutorialPageFragment();
        final Bundle args = new Bundle();
        args.putString("bdu", imageUrl);
        args.putString("bbu", backgroundUrl);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
        // Without arguments the fields keep their defaults, so onCreateView requests no image at
        // all.
        if (args != null) {
            imageResId = args.getInt("bdr", 0);
            backgroundResId = args.getInt("bbr", 0);
            imageUrl = args.getString("bdu");
            backgroundUrl = args.getString("bbu");

        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.theme_tutorial_page, container, false);
		this.pageContainer = v.findViewById(R.id.theme_tutorial_page);
		this.pageImage = (ImageView) v.findViewById(R.id.theme_tutorial_page_image);
		final Context context = inflater.getContext();
        final ImageRequest imageRequest;
        // A null imageUrl with imageResId 0 gives no request, and pageImage is left untouched.
        if(imageUrl != null) {
            imageRequest = ImageLoaderFactory.getInstance(context).load(imageUrl);
        } else if( imageResId != 0) {
            imageRequest = ImageLoaderFactory.getInstance(context).load(imageResId);
        } else {
            imageRequest = null;
        }
        if(imageRequest != null) {
            imageRequest.skipCache().into(pageImage);
        }
        final ImageRequest backgroundRequest;
        if(backgroundUrl != null) {
            backgroundRequest = ImageLoaderFactory.getInstance(context).load(backgroundUrl);
        } else if( backgroundResId != 0) {
            backgroundRequest = ImageLoaderFactory.getInstance(context).load(backgroundResId);
        } else {
            backgroundRequest = null;
        }
        if(backgroundRequest != null) {
            // The background is resized to the window's pixel size; a 1080 by 1920 window asks the
            // loader for a 1080 by 1920 image.
            DisplayMetrics metrics = DisplayMetricsUtil.getWindowMetrics(context);
            backgroundRequest.resize(metrics.widthPixels, metrics.heightPixels)
                    .memoryOnly().skipCache().intoTarget(TutorialPageFragment.this);
        }
		return v;
	}

	@Override
	public void onDestroyView() {
        // Release the page images
        super.onDestroyView();
		// Both views are only assigned once onCreateView has run, hence the null checks.
		if(this.pageImage != null) {
		    this.pageImage.setImageBitmap(null);
		}
		if (this.pageContainer != null) {
		    this.pageContainer.setBackground(null);
		}
	}

    @Override
    public void onResourceReady(Bitmap bitmap, LoadSource source) {
        // A null bitmap is ignored, leaving any placeholder background in place.
        if(bitmap != null) {
            FadeInDrawable.applyFadeTo(this.pageContainer, getContext(), bitmap, LoadSource.DISK, false);
        }
    }

    @Override
    public void onPlaceholder(Drawable placeHolderDrawable) {
        if (placeHolderDrawable != null) {
                this.pageContainer.setBackground(placeHolderDrawable);
        }
    }

    @Override
    public void onError(Drawable errorDrawable) {
    }

    /**
     * Stores whatever the loader sets and hands it back unchanged from getTargetTag; the fragment
     * never reads it itself.
     */
    @Override
    public void setTargetTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getTargetTag() {
        return this.tag;
    }
}
