/*
 * Wires three share buttons inflated from sharing_view. Each share entry point builds the texts
 * for Twitter, Facebook and mail and installs click listeners that hold them, so sharing happens
 * only when a button is pressed. setShareContext supplies the activity, application and dialog
 * host that these listeners and entry points use, so it must be called first. A later share call
 * replaces the listeners on all three buttons.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.data.helper.EpgHelper.ScheduleItem;
import com.welvelia.android.mobiletv.data.model.ChannelInfo;
import com.welvelia.android.mobiletv.data.model.TimeFormatter;
import com.welvelia.android.mobiletv.data.model.VodItem;
import com.welvelia.android.mobiletv.enabler.social.FacebookShareDialog;
import com.welvelia.android.mobiletv.enabler.social.FacebookShareListener;
import com.welvelia.android.mobiletv.enabler.social.TwitterShare;
import com.welvelia.android.mobiletv.enabler.social.TwitterShareListener;
import com.welvelia.android.mobiletv.view.vod.screen.DialogHost;
import com.welvelia.android.sharing.api.error.ShareError;
import com.welvelia.android.sharing.mail.MailSender;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SharingView extends LinearLayout {
	private MobileTV activity;
	private SFRTVApplication app;
	/**
	 * Receives each Facebook dialog once it has been opened.
	 */
	private DialogHost shareListener;
	
	private View mailButton;
	private View facebookButton;
	private View twitterButton;

	public SharingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		LayoutInflater.from(context).inflate(R.layout.sharing_view, this);
		twitterButton = findViewById(R.id.sharing_twitter);
		facebookButton = findViewById(R.id.sharing_facebook);
		mailButton = findViewById(R.id.sharing_mail);
	}
	
	/**
	 * Partage sur Twitter
	 */
	private void shareTwitter(final String post, final String origin) {
		// Only installs a listener: every call replaces the previous one, and the post is fixed
		// when the listener is created.
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each click logs event 20 with the network action name and the given origin,
				// before the share request is made.
				app.trackEvent(20, "sharing_twitt", origin);
				// Demande de partage
				TwitterShare.share(activity, app.getTwitterClient(), new TwitterShareListener(app, activity), post);
			}
		});
	}
	
	/**
	 * Partage par mail
	 */
	private void shareMail(final String subject, final String body, final String origin) {
		mailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				app.trackEvent(20, "sharing_mail", origin);
				// Demande de partage
				MailSender.send(activity, subject, body);
			}
		});
	}
	
	/**
	 * Partage par Facebook
	 */
	private void shareFacebook(final String title, final String description, final String url, final String image, final String origin) {
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				app.trackEvent(20, "sharing_fb", origin);
				
				// The anonymous listener keeps the base behaviour through super, then re-enables
				// the button on cancel, completion or error.
				final FacebookShareDialog shareDialog = FacebookShareDialog.create(activity, app.getFacebookClient(), new FacebookShareListener(app, activity) {
					@Override
					public void onCancel() {
						super.onCancel();
						facebookButton.setEnabled(true);
					}
					
					@Override
					public void onComplete(final Bundle bundle) {
						super.onComplete(bundle);
						facebookButton.setEnabled(true);
					}
					
					@Override
					public void onError(final ShareError value) {
						super.onError(value);
						facebookButton.setEnabled(true);
					}
				}, title, description, image, url);
				
				// Also re-enables the button when the dialog itself is cancelled.
				shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						facebookButton.setEnabled(true);
					}
				});
				
				shareDialog.open();
				// The opened dialog is handed to the DialogHost given in setShareContext.
				shareListener.addDialog(shareDialog);
			}
		});
	}
	
	/**
	 * Partage d'un programme
	 */
	private void shareEpg(final String title, final String description, final Date startTime, final String credits, final String imageUrl, final String channelName, final String origin) {
		// The post format receives title and credits; in both callers, credits is a share URL.
		final String twitterPost = activity.getString(R.string.epg_sharing_twitter_post, title, credits);
		shareTwitter(twitterPost, origin);
		
		// Credits is passed as the url here.
		shareFacebook(title, description, credits, imageUrl, origin);
		
		// Both formats use the default locale. H gives hours 0 to 23 with no leading zero, so a
		// start at 9:05 in the evening gives 21:05 and one in the morning gives 9:05.
		final String shortDateString = new SimpleDateFormat("d MMM").format(startTime);
		final String timeString = new SimpleDateFormat("H:mm").format(startTime);
		final String mailSubject = activity.getString(R.string.epg_sharing_mail_subject, title);
		// The argument order is credits, title, date, time, channel name, then description.
		final String mailBody = activity.getString(R.string.epg_sharing_mail_body, credits, title, shortDateString, timeString, channelName, description);
		shareMail(mailSubject, mailBody, origin);
	}
	
	/**
	 * Programme d'une chaîne (direct ou guide TV)
	 */
	public final void shareChannel(final ScheduleItem si, final boolean fromLive) {
		// channelName receives the share URL built from channel, title and subtitle; it reaches
		// shareEpg as credits, while si.channelName is passed as the channel name.
		final String channelName = app.getEpgHelper().getShareUrl(si.channelName, si.title, si.subtitle);
		final String imageUrl = app.getEpgHelper().getImageUrl(si.summary);
		final String description;
		
		final JSONObject json = ScheduleItem.parseDetails(si.detailsId);
		// When the details do not parse, the item is shared without a description.
		if (json != null) {
			// A missing description key gives null rather than an empty string.
			description = json.optString("description", null);
		} else {
			description = null;
		}
		
		// The origin is tv_live when fromLive is true and epg otherwise; startTime is taken by
		// Date as milliseconds.
		shareEpg(si.title, description, new Date(si.startTime), channelName, imageUrl, si.channelName, fromLive ? "tv_live" : "epg");
	}
	
	/**
	 * Vidéo à la demande
	 */
	public final void shareVod(final VodItem vod) {
		// Returns without touching the buttons unless setShareContext has supplied both, so any
		// earlier listeners stay in place.
		if (activity == null || app == null) {
			return;
		}
		
		// This value may be null: Facebook receives it unchanged, while the mail body swaps null
		// for an empty string so that the format does not print null.
		final String relativeReleaseDate = app.getVodTextFormatter().format(vod);
		
		// Twitter
		final String twitterPost = activity.getString(R.string.vod_sharing_twitter_post, app.getVodHelper().getShareUrl(vod));
		shareTwitter(twitterPost, "vod");
		
		// Facebook
		shareFacebook(vod.title, relativeReleaseDate, app.getVodHelper().getShareUrl(vod), app.getVodHelper().getImageUrl(vod), "vod");
		
		// Mail
		final String mailSubject = activity.getString(R.string.vod_sharing_mail_subject, vod.title);
		final String mailBody = activity.getString(R.string.vod_sharing_mail_body, app.getVodHelper().getShareUrl(vod), vod.title, relativeReleaseDate != null ? relativeReleaseDate : "");
		shareMail(mailSubject, mailBody, "vod");
	}
	
	/**
	 * Programmes de la TV
	 */
	public final void shareEpgProgram(final ChannelInfo channel, final TimeFormatter program) {
		final String channelName = app.getEpgHelper().getShareUrl(channel.name, program.title, program.subtitle);
		final String imageUrl = app.getEpgHelper().getImageUrl(program.summary);
		// The formatted program text is passed to shareEpg as the description.
		final String relativeReleaseDate = app.getProgramTextFormatter().format(program);
				
		shareEpg(program.title, relativeReleaseDate, new Date(program.startTime), channelName, imageUrl, channel.name, "epg");
	}
	
	/**
	 * Stores references only and touches no button; it must precede any share call.
	 */
	public final void setShareContext(final DialogHost shareListener, final MobileTV activity, final SFRTVApplication app) {
		this.activity = activity;
		this.app = app;
		this.shareListener = shareListener;
	}
}
