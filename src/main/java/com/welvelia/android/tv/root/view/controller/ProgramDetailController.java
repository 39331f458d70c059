package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.view.content.adapter.EpgProgramActions;
import com.welvelia.android.tv.root.view.screen.GenericScreen;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlleur de l'écran des informations sur une épisode/film
 */
public class ProgramDetailController extends BaseTvScreen {

    private static final Logger logger = LoggerFactory.getLogger(ProgramDetailController.class);

    /**
     * Le programme affiché
     */
    protected SFREpgProgram program;

    /**
     * La VOD ou null si c'est une EPG
     */
    protected VodNCItem vodItem;

    /**
     * Le panneau des actions sur l'EPG
     */
    protected Disposable<SFREpgProgram> panel;

    /**
     * Le canal associé au programme
     */
    protected SFRChannel channel = null;

    /**
     * Lecture de l'émission sur l'appareil
     */
    private boolean watchOnDevice = false;

    /**
     * Doit on afficher la télécommande
     */
    private boolean showRemote = false;

    /**
     * Programme ouvert après l'appui sur une alerte
     */
    private boolean fromAlert = false;

    /**
     * Construction du contrôleur
     *
     * @param activity activité parent
     * @param bundle   paramètres de construction
     */
    public ProgramDetailController(ActivityHost activity, Bundle bundle) {
        super(activity, bundle);
    }

    /**
     * Construction de la vue associée à ce screen.
     *
     * @param inflater  inflate de layout
     * @param container container parent
     * @param name      nom du screen
     * @param args      arguments de construction
     * @return la vue chargée sous forme d'un ViewProvider
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String name, Bundle args) {
        return buildScreen(inflater, container, name, args);
    }

    /**
     * Construction de la vue associée à ce screen.
     *
     * @param inflater  inflate de layout
     * @param container container parent
     * @param name      nom du screen
     * @param args      arguments de construction
     * @return la vue chargée sous forme d'un GenericScreen
     */
    public GenericScreen buildScreen(LayoutInflater inflater, ViewGroup container, String name, Bundle args) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_GUIDE_PROGRAM).build());
        // The parent inflation runs first so that a screen it may already have set is reused. A
        // new GenericScreen is created only when none exists.
        super.inflateScreen(inflater, container, name, args);

        // contrôleur de l'écran
        if (screen == null) {
            screen = new GenericScreen(((MainView) activity).getThemeHelper(), inflater, container, activity, autoUpdateEnabled);
        }

        // cacher le header
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        if (screen != null) {
            // titre de la page
            ((GenericScreen) screen).setTitle(R.string.tv_menu_program);
        }

        // Cleared on every build so a channel from an earlier display is not reused when there is
        // no program or its lookup fails.
        this.channel = null;

        // mettre à jour l'affichage avec les informations passées dans le bundle
        if (args != null) {
            // The flags are set only when their key is present, so an absent key keeps the value
            // from an earlier build instead of resetting it to false.
            if (args.containsKey("watchOnDevice")) {
                watchOnDevice = args.getBoolean("watchOnDevice", false);
            }

            if (args.containsKey("showRemote")) {
                showRemote = args.getBoolean("showRemote", false);
            }

            if (args.containsKey("fromAlert")) {
                fromAlert = args.getBoolean("fromAlert", false);
            }

            // programme de l'EPG
            if (args.containsKey("program")) {
                program = args.getParcelable("program");

                // retrouver la chaîne du programme
                try {
                    // A failed lookup is ignored and channel stays null. openLive then sends no
                    // channelId, and the panel receives a null channel.
                    channel = ((SFRTvApplication) app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_EPG_ID, "" + program.getEpgId());
                } catch (Exception ex) {
                    // ignore
                }

                // The panel is shown at once with the data from the bundle and is rebuilt when the
                // listener delivers the updated program.
                refreshPanel();

                // afficher le progress
                if (screen != null) {
                    ((GenericScreen) screen).setProgressVisible(true);
                }

                // s'abonner pour obtenir les mises à jour du programme
                new ChannelDataLoader((ConfigProvider) app).subscribeProgram(program, programListener);
            }

            // programme de la VOD
            if (args.containsKey("tonight_program")) {
                // This is checked after "program", so when both keys are present the VOD item
                // replaces the EPG program and a second subscription is made.
                vodItem = args.getParcelable("tonight_program");
                // Transformer l'objet VodNCItem en programme de l'EPG pour l'afficher
                program = SFREpgProgram.newBuilder()
                        .withTitle(vodItem.getTitle())
                        .withSummary(vodItem.getDescription())
                        .withId(Integer.parseInt(vodItem.getContentId()))
                        .withDetailLevel(SFREpgProgram.DetailLevel.LIGHT)
                        .build();

                refreshPanel();

                // afficher le progress
                if (screen != null) {
                    ((GenericScreen) screen).setProgressVisible(true);
                }

                // s'abonner pour obtenir les mises à jour du programme
                new ChannelDataLoader((ConfigProvider) app).subscribeProgram(program, programListener);
            }

            // titre personnalisé
            if (args.containsKey("title")) {
                ((GenericScreen) screen).setTitleText(args.getString("title"));
            }
        }

        return (GenericScreen) screen;
    }

    /**
     * Aucun fond par défaut n'est appliqué par ce screen
     */
    @Override
    protected void applyDefaultBackground() {
    }


    @Override
    public String[] requiredPermissions() {
        return new String[] {"/guide/program"};
    }

    @Override
    public void onTitleChanged(String title) {
        // After this the screen is null, so the listener, snackbar and share callbacks do nothing
        // until buildScreen creates a new screen.
        super.onTitleChanged(title);

        // Libérer les ressources
        if (screen != null) {
            ((GenericScreen) screen).release();

            if (panel != null) {
                panel.dispose();
            }
            screen = null;
        }
    }

    /**
     * Gestion de l'événement clavier : Utilisé ici pour masquer la barre d'action lors de l'appui sur le bouton back
     *
     * @param keyCode code de la touche pressée
     * @param event   événement clavier
     * @return {@code true} si l'événement a été consommé, {@code false} sinon.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The app bar is hidden but the key is still passed to the parent, so back navigation
        // proceeds.
        if (keyCode == KeyEvent.KEYCODE_BACK && screen != null) {
            ((GenericScreen) screen).hideAppBar();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Rafraîchir les actions
     */
    protected void refreshPanel() {
        if (screen != null && program != null) {
            // Each call builds a new actions panel and registers it with the screen. The field
            // keeps only the latest panel, which is the one disposed in onTitleChanged. Nothing is
            // built while the screen or the program is null.
            panel = new EpgProgramActions((SFRTvApplication) app, activity, channel, program, watchOnDevice, false, showRemote, fromAlert) {

                @Override
                protected void onWatch() {
                    ProgramDetailController.this.openLive();
                }

                @Override
                protected void onRestart() {
                    ProgramDetailController.this.openMediaPlayer();
                }

                @Override
                protected void showSnackbar(CharSequence message, int duration) {
                    // Afficher la notification
                    if (ProgramDetailController.this.screen != null) {
                        Snackbar snackbar = Snackbar.make(((GenericScreen) ProgramDetailController.this.screen).getView(), message, duration);
                        SystemBarPadding.applySnackbarInset(snackbar);
                        snackbar.show();
                    }
                }

                @Override
                protected void onShare(SFREpgProgram item) {
                    // The dialog returns the position of the shared item, and only that row is
                    // refreshed.
                    int position = showShareDialog(item);
                    if (ProgramDetailController.this.screen != null) {
                        ((GenericScreen) ProgramDetailController.this.screen).refreshItemAt(position);
                    }
                }
            };

            ((GenericScreen) screen).addDisposable(panel);
        }
    }


    /**
     * Ouverture du live.
     */
    protected void openLive() {
        // Aller au live
        Bundle args = new Bundle();

        if (channel != null) {
            args.putString("channelId", channel.getId());
        }

        // synchronization avec auto-nc-si
        args.putBoolean("BZS.SA", true);

        ((MainView) host).showMessage("/live", args);
    }

    /**
     * Ouvrir le player en rejoue
     */
    protected void openMediaPlayer() {
        // Rechercher le stream
        new AsyncTask<Void, Void, SFRStream>() {

            // Set in the background only when no stream is returned. onStreamLoaded checks it
            // before the stream, so a null stream never reaches the player.
            Exception exception;

            @Override
            protected SFRStream doInBackground(Void... params) {

                try {
                    // Charger les streams du programme
                    StreamGroup streams = ((SFRTvApplication) app).getServiceProvider().getMediaService().resolveMediaUrl(channel, program);

                    if (streams.hasExtras()) {
                    }

                    // Garder le dernier stream, sauf un HLS qui suit un SS
                    SFRStream selectedStream = null;
                    for (SFRStream stream : streams.getStreams()) {
                        // Keep the last stream, except that an HLS stream never replaces an SS
                        // stream already chosen. For example, SS then HLS keeps SS, HLS then SS
                        // keeps SS, and SS, HLS, then a third protocol keeps the third.
                        if (!(selectedStream != null && stream.getProtocol() == SFRStream.Protocol.HLS && selectedStream.getProtocol() == SFRStream.Protocol.SS))
                            selectedStream = stream;
                    }

                    if (selectedStream != null) {
                        return selectedStream;
                    } else {
                        exception = new ServiceException(ServiceException.getStreamError, "No stream available");
                    }
                } catch (ServiceException ex) {
                    exception = ex;
                }
                // Reached only with the exception set, either by the catch or by an empty stream
                // list.
                return null;
            }

            @Override
            protected void onPostExecute(SFRStream stream) {
                onStreamLoaded(stream);
            }

            /**
             * Lancer la lecture ou afficher l'erreur
             *
             */
            protected void onStreamLoaded(SFRStream stream) {
                if (exception != null) {
                    // Uses the same path as requiredPermissions to identify this screen.
                    getMenuHelper().handleError("/guide/program", exception);
                } else {
                    // Lancer la lecture
                    Bundle args = new Bundle();

                    // synchronization avec auto-nc-si
                    args.putBoolean("BZS.SA", true);

                    args.putString("title", program.getTitle());
                    args.putString("subtitle", program.getSubtitle());
                    if (channel != null) {
                        args.putString("image", channel.getLogo().getUri());
                    }
                    args.putInt("duration", (int) ((program.getEndDateMs() - program.getStartDateMs()) / 1000));
                    args.putParcelable("sfr-stream", stream);


                    getRouter().navigate("/mediaplayer", args);
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Gestionnaire d'erreurs du screen
     *
     * @return gestionnaire d'erreurs
     */
    @Override
    public ErrorHandler2 getMenuHelper() {
        // Created once on first use and reused afterwards. Because onRetry does nothing, an error
        // only shows a snackbar, and shows nothing once the screen is released.
        if (menuHelper == null)
            menuHelper = new ErrorHandler2(activity, (ConfigProvider) app, this, new ErrorHandler2.ErrorListener() {
                @Override
                public void onError(String title, String message, Exception exception) {
                    if (screen != null) {
                        Snackbar snackbar = Snackbar.make(((GenericScreen) screen).getView(), message, Snackbar.LENGTH_LONG);
                        SystemBarPadding.applySnackbarInset(snackbar);
                        snackbar.show();
                    }
                }

                @Override
                public void onRetry() {
                    // Do nothing
                }
            });
        return menuHelper;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // EpgService Listener
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * L'écouteur sur les rafraîchissements du programme de l'EPG.
     */
    final EpgService.ProgramListener programListener = new EpgService.ProgramListener() {
        // The first update from the subscription ends the progress started in buildScreen. It also
        // resolves the channel again from the new item before the program is replaced and the
        // panel is rebuilt.
        @Override
        public void onProgramStarted(SFREpgProgram item) {
            // Masquer le progress si affiché
            if (screen != null) {
                ((GenericScreen) screen).setProgressVisible(false);
            }

            try {
                // If the lookup fails, channel keeps its previous value rather than being cleared,
                // so the panel is rebuilt with the last known channel.
                channel = ((SFRTvApplication) app).getServiceProvider().getChannelService().findChannel(SFRChannel.ChannelKey.CHANNEL_EPG_ID, item.getEpgId() + "");
            } catch (Exception ex) {
                // Ignore
            }

            // Mettre à jour les données
            program = item;
            refreshPanel();
        }

        @Override
        public void onProgramEnded(SFREpgProgram item) {
            // Masquer le progress si affiché
            if (screen != null) {
                ((GenericScreen) screen).setProgressVisible(false);
            }

            // The program is kept as it is. Only the actions are rebuilt, so they can reflect the
            // ended state.
            refreshPanel();
        }
    };
}
