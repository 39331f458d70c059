/*
 * Drives the detail screen of a TV option, on top of DetailAdapter, for a RecyclerView. View type
 * 0 gets a detailed top panel, and every other type is built by the parent. The info and actions
 * panels depend on the option's category. For MOBILE, the choice goes by the offer id of the
 * default channel page. For FIXE and SWFIXE, it goes by the option's numeric reference.
 * Subscribing passes through a one-button confirmation showing the monthly price. Unsubscribing is
 * handed straight to the subclass, which must supply both onSubscribe and onUnsubscribe.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener.ContentAction;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.OtherInfoViewHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter pour la vue Option.
 *
 */
public abstract class OptionAdapter extends DetailAdapter<SFRTvOption> {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionAdapter.class);

    /** Application. */
    private final SFRTvApplication tvApplication;

    /** Activité. */
    private final Activity activity;

    /**
     * Keeps the application for string lookups and services, and the activity for the resources
     * read by formatDate and the panels; the three flags given to the parent are all false.
     */
    public OptionAdapter(final SFRTvApplication tvApplication, final Activity context) {
        super(false, false, false);
        this.tvApplication = tvApplication;
        this.activity = context;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder vh;
        final Context context = parent.getContext();
        // Only view type 0 is built here; the layout is inflated with attachToRoot false because
        // RecyclerView attaches the holder's view itself.
        if (viewType == 0) {
            final ViewGroup topPanel = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_top_panel, parent, false);
            vh = new DetailedContentViewHolder(topPanel, context, true);
        } else {
            vh = super.onCreateViewHolder(parent, viewType);
        }
        return vh;
    }

    /**
     * Makes the option the adapter's content, with no second value passed to setContent.
     */
    public void bindOption(final SFRTvOption option) {
        setContent(option, null);
    }

    @Override
    public void onAction(final ContentAction action, final SFRTvOption option, Object... params) {
        // Actions raised for an option other than the one shown are ignored; option must not be
        // null, since equals is called on it.
        if (option.equals(content)) {
            switch (action) {
                case SUBSCRIBE_OPTION:
                    // The confirm button is labelled with the option's price formatted by
                    // euro_price_by_month; the second listener is the cancel path and only removes
                    // the button.
                    setSingleAction(tvApplication.getString(R.string.euro_price_by_month, option.getPrice()),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // The subclass handles the subscription before the
                                    // confirmation is cleared and the right panel is opened.
                                    onSubscribe(option);
                                    OptionAdapter.this.clearSingleAction();
                                    OptionAdapter.this.showRightPanel();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    OptionAdapter.this.clearSingleAction();
                                }
                            });
                    break;
                case UNSUBSCRIBE_OPTION:
                    // After the subclass unsubscribes, the same content is set again and all rows
                    // are redrawn, so the panels reflect the option's new state.
                    onUnsubscribe(option);
                    setContent(content, null);
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
    
    /** Reformate une date de l'option pour l'affichage, null si elle est absente ou invalide. */
    private String formatDate(final String date) {
        // Parses the raw date with the options_parse_date_format pattern and re-formats it with
        // options_display_date_format; a null input or a ParseException both yield null, which
        // callers treat as an unknown date.
        String formatted = null;
        if (date != null) {
            try {
                final SimpleDateFormat parser = new SimpleDateFormat(activity.getString(R.string.options_parse_date_format));
                final Date d = parser.parse(date);
                final SimpleDateFormat displayer = new SimpleDateFormat(activity.getString(R.string.options_display_date_format));
                formatted = displayer.format(d);
            } catch (final ParseException pe) {
                // date invalide, on n'affiche rien
            }
        }
        return formatted;
    }

    @Override
    protected void bindInfoPanel(final OtherInfoViewHolder infoPanel, final int position) {
        // The parent binds first, so the branches below only override the other-information text.
        // Where a branch sets nothing, the parent's value stays.
        super.bindInfoPanel(infoPanel, position);
        if (content != null) {
            if (content.getCategory() == SFRTvOption.OptionCategory.MOBILE) {
                // The offer id must not be null, since a switch on a null String throws
                // NullPointerException.
                final String profileCode = tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId();
                switch (profileCode) {
                //CHECKSTYLE:OFF false positive
                    case "profil_fusion_fixe_nc":
                    case "profil_fusion_fixe_r3p":
                    case "profil_fusion_fixe_ncb":
                    case "profil_fusion_convergent_nc":
                    case "profil_fusion_convergent_r3p":
                    case "profil_fusion_convergent_ncb":
                    case "profil_fusion_convergent_nc_legacy":
                    case "profil_fusion_fixe_nc_legacy":
                    case "profil_fusion_fixe_2p_fttb":
                    case "profil_fusion_convergent_2p_fttb":
                    case "profil_fusion_fixe_ncm":
                    case "profil_fusion_convergent_ncm":
                        // The profiles listed in this switch all share the same subscribe text;
                        // every other profile falls to the commitment text below.
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_nc_subscribe));
                    break;
                    default:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_swfixe_offer_view_unsubscribe_commitment));
                    break;
                    //CHECKSTYLE:ON
                }
            } else if (content.category == SFRTvOption.OptionCategory.FIXE) {
                // For FIXE, the reference picks the message. References 2 and 5 share the
                // subscribe disclaimer, 7 and 11 share the unsubscribe disclaimer, and 10 reuses
                // the text of the listed mobile profiles. Any other value, such as 9, keeps what
                // the parent bound.
                switch (content.reference) {
                    case 1:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_reference_1_only_on_tv));
                        break;
                    case 2:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_subscribe_disclaimer));
                        break;
                    case 3:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_reference_3_only_admin_subscribable));
                        break;
                    case 4:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_reference_4_only_admin_unsubscribable));
                        break;
                    case 5:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_subscribe_disclaimer));
                        break;
                    case 6:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_reference_6_technical_problem));
                        break;
                    case 7:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_unsubscribe_disclaimer));
                        break;
                    // formatDate runs twice on the same endDate. If endDate parses, the shown text
                    // is the options_unsubscription_date label followed by the formatted date. If
                    // it is null or unparsable, the in-progress text is shown instead.
                    case 8:
                        // date de résiliation si connue, sinon résiliation en cours
                        if (formatDate(content.endDate) != null) { 
                            infoPanel.setOtherInformation(activity.getString(R.string.options_unsubscription_date) + formatDate(content.endDate));
                        } else {
                            infoPanel.setOtherInformation(activity.getString(R.string.options_reference_8_unsubscription_in_progress));                            
                        }
                        break;
                    case 10:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_nc_subscribe));
                        break;
                    case 11:
                        infoPanel.setOtherInformation(activity.getString(R.string.options_offer_view_unsubscribe_disclaimer));
                    break;
                    default: 
                        // nothing    
                    break;
                }
            } else if (content.category == SFRTvOption.OptionCategory.SWFIXE) {
                // info résiliation en cours
                // info engagement utilisateur 
                switch (content.reference) {
                    // For SWFIXE, reference 8 follows the same date rule as FIXE. Reference 11
                    // keeps the parent's text, and every other reference shows the commitment
                    // text.
                    case 8:
                        // date de résiliation si connue, sinon résiliation en cours
                        if (formatDate(content.endDate) != null) {
                            infoPanel.setOtherInformation(activity.getString(R.string.options_unsubscription_date) + formatDate(content.endDate));
                        } else {
                            infoPanel.setOtherInformation(activity.getString(R.string.options_reference_8_unsubscription_in_progress));                            
                        }
                        break;
                    case 11:
                        // nothing
                        break;
                    default:    
                        // info engagement utilisateur
                        infoPanel.setOtherInformation(activity.getString(R.string.options_swfixe_offer_view_unsubscribe_commitment));
                        break;
                }
            }
        } else {
            // With no option bound, the other-information text is cleared so no earlier option's
            // message remains.
            infoPanel.setOtherInformation(null);
        }
    }

    @Override
    protected void bindActionsPanel(final ContentActionsViewHolder actionsPanel, final int position) {
        // The parent binds its actions first; the branches below only add a subscribe or
        // unsubscribe button, depending on category and reference.
        super.bindActionsPanel(actionsPanel, position);
        if (content != null) {
            if (content.getCategory() == SFRTvOption.OptionCategory.MOBILE) {
                final String profileCode = tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage().getOfferId();
                // This uses the same offer id lookup and the same profile list as bindInfoPanel,
                // so a null offer id fails here too.
                switch (profileCode) {
                //CHECKSTYLE:OFF false positive
                case "profil_fusion_fixe_nc":
                case "profil_fusion_fixe_r3p":
                case "profil_fusion_fixe_ncb":
                case "profil_fusion_convergent_nc":
                case "profil_fusion_convergent_r3p":
                case "profil_fusion_convergent_ncb":
                case "profil_fusion_convergent_nc_legacy":
                case "profil_fusion_fixe_nc_legacy":
                case "profil_fusion_fixe_2p_fttb":
                case "profil_fusion_convergent_2p_fttb":
                case "profil_fusion_fixe_ncm":
                case "profil_fusion_convergent_ncm":
                    // pas de bouton d'action pour ces profils
                break;
                // Profiles outside the list get a subscribe button with empty labels. When rightPanelOpen
                // is set, the button is reset right after being shown.
                default:
                    actionsPanel.showSubscribeOption("", "");
                    if (rightPanelOpen) {
                        actionsPanel.resetSubscribeOption();
                    }
                break;
                //CHECKSTYLE:ON
                }
            } else if (content.category == SFRTvOption.OptionCategory.FIXE) {
                // Among FIXE options, only references 2 and 5 get a subscribe button; any other
                // reference leaves the actions bound by the parent.
                switch (content.reference) {
                    case 2:
                    	// Reference 2 shows the button with empty labels, then resets it when
                    	// rightPanelOpen is set.
                    	actionsPanel.showSubscribeOption("", "");
                        if (rightPanelOpen) {
                            actionsPanel.resetSubscribeOption();
                        }
                        break;
                    case 5: // souscription avec affichage du prix
	                	// Reference 5 labels the button with the monthly price from
	                	// content.getPrice(), then resets it when rightPanelOpen is set, as for
	                	// reference 2.
	                	actionsPanel.showSubscribeOption(activity.getString(R.string.euro_price_by_month, content.getPrice()), "");
	              	    if (rightPanelOpen) {
	                  	    actionsPanel.resetSubscribeOption();
	                    }
	                  	break;
                    default:
                        // nothing
                    	break;
                }
            } else if (content.category == SFRTvOption.OptionCategory.SWFIXE) {
                // For SWFIXE, references 8 and 11 get no button. Any other reference gets an
                // unsubscribe button with the same label rule as the info panel. With a parsable
                // end date, the label is the unsubscription-date text plus the date; otherwise it
                // is the in-progress text.
                switch (content.reference) {
                    case 8:
                    case 11:
                        break;
                    default:// option résiliable
                    	// formatDate is evaluated once for the test and again for the label. The
                    	// two calls parse the same string, so they give the same result.
                    	if (formatDate(content.endDate) != null) { 
                        	actionsPanel.showUnsubscribeOption(activity.getString(R.string.options_unsubscription_date) + formatDate(content.endDate));
                    	} else {
                       		actionsPanel.showUnsubscribeOption(activity.getString(R.string.options_reference_8_unsubscription_in_progress));                            
                    	}
                    break;
                }
            }
        }
    }
    
    /** Traiter la souscription de l'option. */
    protected abstract void onSubscribe(final SFRTvOption option);

    /** Traiter la résiliation de l'option. */
    protected abstract void onUnsubscribe(final SFRTvOption option);

}
