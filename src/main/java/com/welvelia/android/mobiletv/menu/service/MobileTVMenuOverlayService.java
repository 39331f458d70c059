/*
 * Runs a floating menu bar whose controls open the TV screen, open the radio screen via its logo,
 * and toggle radio playback. On create it binds to RadioService through radioCallback. On destroy
 * it unbinds and broadcasts an overlay STOP action. When the service connects, the callback picks
 * the station to show, either the one playing or the last one saved in preferences, and sets the
 * play or stop icon from the playback state. currentChannel and lastRadioStation are shared by
 * that callback, the toggle button and updateRadioLogo.
 */
package com.welvelia.android.mobiletv.menu.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvelia.android.common.event.listener.EventListener2;
import com.welvelia.android.mobiletv.AppPreferences;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.background.radio.RadioService;
import com.welvelia.android.mobiletv.background.radio.RadioServiceCallback;
import com.welvelia.android.mobiletv.data.manager.ChannelManager;
import com.welvelia.android.mobiletv.data.model.Channel;
import com.welvelia.android.mobiletv.view.image.ImageLoadPriority;

public class MobileTVMenuOverlayService extends AbstractMenuOverlayService {
    /**
     * Carries no methods, so a bound client gains only the connection; the same instance is
     * returned for every bind.
     */
    public final class LocalBinder extends Binder {

    }

    IBinder binder = new LocalBinder();

    /**
     * Station whose logo the bar shows; set from the playing station or a lookup of
     * lastRadioStation, and kept across reconnections.
     */
    Channel currentChannel;
    /**
     * Filled only when the service connects with nothing playing and no currentChannel; otherwise
     * it stays null.
     */
    String lastRadioStation;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        radioCallback.bind(context);
    }

    @Override
    public void onDestroy() {
        radioCallback.unbind(context);

        super.onDestroy();

        Intent intent = new Intent("com.welvelia.android.mobiletv.overlay.STOP");
        sendBroadcast(intent);
    }

    @Override
    protected final LinearLayout createMenuBar() {
        LinearLayout overlay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.menu_overlay_service, null);

        overlay.findViewById(R.id.link_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/tv"));
                // Needed because the activity is started from a Service context. The menu closes
                // only when the launch succeeds; otherwise a toast shows and it stays open.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                    closeMenu();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getBaseContext(), "SFR TV activity not found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        overlay.findViewById(R.id.link_radio_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://main/radio"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                    closeMenu();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getBaseContext(), "SFR TV activity not found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        overlay.findViewById(R.id.link_radio_toogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the service connects there is no RadioService, so the click does nothing.
                final RadioService service = radioCallback.getService();
                if (service == null) {
                    return;
                }
                final ChannelManager channelManager = ((SFRTVApplication) service.getApplication()).getChannelManager();
                Channel currentRadio = service.getCurrentStation();

                // With a current station, playback is toggled by an intent to RadioService; with
                // none, lastRadioStation is played if ChannelManager knows it.
                if (currentRadio != null) {
                    Intent intent = new Intent(context, RadioService.class);
                    intent.setAction("com.welvelia.android.mobiletv.radio.action.TOGGLE_PLAYBACK");
                    context.startService(intent);
                } else {
                    if (channelManager.findChannel(lastRadioStation) != null) {
                        service.playStation(channelManager.findChannel(lastRadioStation));
                    }
                }
            }
        });

        return overlay;
    }

    private final RadioServiceCallback radioCallback = new RadioServiceCallback() {
        @Override
        protected void onServiceConnected(final RadioService service) {
            // Assumes the superclass has built menuBar before the service connects, since the
            // button and logo are looked up in it.
            final ImageView playButton = (ImageView) menuBar.findViewById(R.id.link_radio_toogle);
            Channel station = service.getCurrentStation();
            final SFRTVApplication application = (SFRTVApplication) service.getApplication();
            final ChannelManager channelManager = application.getChannelManager();

            if (station != null) {
                currentChannel = station;
            } else {
                // Nothing playing and no station known: fall back to the saved last_radio_played
                // name or a hard-coded default, and show it idle with a play icon. This branch
                // returns early and skips the playback-state check below.
                if (currentChannel == null) {
                    AppPreferences preferences = new AppPreferences(application);
                    lastRadioStation = preferences.getString("last_radio_played", null);

                    if (lastRadioStation == null) {
                        lastRadioStation = "FranceInter";
                    }

                    // An empty channel list is loaded first and the lookup runs in the completion
                    // listener; an unknown name leaves logo and button unchanged.
                    if (channelManager.channels.size() == 0) {
                        channelManager.loadChannels(new EventListener2() {
                            @Override
                            public void onEvent(final Object source, final Object... params) {
                                currentChannel = channelManager.findChannel(lastRadioStation);
                                if (currentChannel != null) {
                                    updateRadioLogo(application, currentChannel, false, null);
                                    playButton.setImageResource(R.drawable.sfr_ic_media_play_enabled);
                                }
                            }
                        });
                    } else {
                        currentChannel = channelManager.findChannel(lastRadioStation);
                        if (currentChannel != null) {
                            updateRadioLogo(application, currentChannel, false, null);
                            playButton.setImageResource(R.drawable.sfr_ic_media_play_enabled);
                        }
                    }

                    return;
                }
            }

            // Reached when a station is playing or an earlier connection set currentChannel.
            // PAUSED and STOPPED show play and the idle logo; any other state shows stop.
            if (service.getPlaybackState() == RadioService.PlaybackState.PAUSED || service.getPlaybackState() == RadioService.PlaybackState.STOPPED) {
                playButton.setImageResource(R.drawable.sfr_ic_media_play_enabled);
                updateRadioLogo(application, currentChannel, false, null);
            } else {
                playButton.setImageResource(R.drawable.sfr_ic_media_stop_enabled);
                // LOADING dims the logo to alpha 100 of 255, about 39 percent; null makes
                // updateRadioLogo restore full opacity.
                Integer alpha = service.getPlaybackState() == RadioService.PlaybackState.LOADING ? 100 : null;
                updateRadioLogo(application, currentChannel, true, alpha);
            }
        }

        @Override
        protected void onServiceDisconnected(RadioService service) {
        }
    };

    // Shows the radio logo, loading it in the background when it is not available yet
    private void updateRadioLogo(SFRTVApplication application, final Channel station, final boolean playing, Integer alpha) {
        // Every caller passes currentChannel as station, so the cache lookup and the background
        // load address the same channel.
        final ImageView view = (ImageView) menuBar.findViewById(R.id.link_radio_logo);
        final ChannelManager manager = application.getChannelManager();

        if (alpha != null) {
            view.setAlpha(alpha.intValue());
        } else {
            view.setAlpha(255);
        }

        Bitmap bitmap = manager.getCachedLogo(currentChannel, playing);

        if (bitmap == null) {
            // On a cache miss the logo loads on the task queue at BACKGROUND priority and is set
            // via view.post, so setImageBitmap runs on the UI thread.
            application.getTaskQueue().post(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = manager.loadLogo(station, playing, true);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }, ImageLoadPriority.BACKGROUND, 0);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    protected final Bitmap createIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.btn_tirette);
    }
}
