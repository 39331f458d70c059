/*
 * Parses a catalog XML response as a SAX handler, turning bundle, channel and genre-tv elements
 * into ChannelProgram, ChannelSchedule and ProgramSummary objects and handing each finished list
 * to the EpgResultCallback. startElement resets the fields of the item being opened and sets the
 * in* context flags. characters collects text only for elements listed in FIELD_HASHES, and
 * endElement sends that text to the field of whichever context is open, building the item when its
 * own element closes. Every item gets the same validity window, and a list's container start tag
 * must come before any item in it closes, since that tag creates the list.
 */
package com.welvelia.android.tv.epg.webservice;

import android.text.TextUtils;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.e.options.ContentRights;
import com.welvelia.android.tv.data.guide.model.ChannelProgram;
import com.welvelia.android.tv.data.guide.model.ChannelSchedule;
import com.welvelia.android.tv.data.guide.model.ImageRef;
import com.welvelia.android.tv.data.guide.model.ProgramSummary;
import com.welvelia.android.tv.data.guide.model.TextLabels;
import com.welvelia.android.tv.data.guide.model.ThemeColors;
import com.welvelia.android.tv.e.options.ContentRights.AvailableFormat;
import com.welvelia.android.tv.e.options.ContentRights.BearerLimit;
import com.welvelia.android.tv.e.options.ContentRights.DrmProvider;
import com.welvelia.android.tv.e.options.ContentRights.ProviderType;
import com.welvelia.android.tv.model.common.EventLogger;
import com.welvelia.android.tv.model.common.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * XML handler for catalog API response.
 */
public class CatalogHandler extends MethodResponseHandler {

     /**
     * Logger
     */
    private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CatalogHandler.class);

    /**
     * Hash codes of structural element names; startElement and endElement compare
     * localName.hashCode() against these ints instead of comparing strings.
     */
    private static final int BUNDLES_HASH = "bundles".hashCode();
    private static final int BUNDLE_HASH = "bundle".hashCode();
    private static final int CHANNELS_HASH = "channels".hashCode();
    private static final int CHANNEL_HASH = "channel".hashCode();
    private static final int GENRES_HASH = "genres-tv".hashCode();
    private static final int GENRE_HASH = "genre-tv".hashCode();
    private static final int IMAGE_HASH = "image".hashCode();
    private static final int PARENT_BUNDLES_HASH = "parent-bundles".hashCode();
    private static final int SUBSCRIPTION_INFO_HASH = "subscription-info".hashCode();
    private static final int AVAILABLE_FORMATS_HASH = "available-formats".hashCode();
    private static final int DRM_HASH = "drm".hashCode();
    private static final int FORMAT_HASH = "format".hashCode();
    private static final int PROVIDER_HASH = "provider".hashCode();
    private static final int LIMIT_HASH = "limit".hashCode();
    private static final int SKIN_HASH = "skin".hashCode();
    private static final int COLOR_HASH = "color".hashCode();

    /**
     * Local names whose text content is captured: a match here in startElement turns capturingText
     * on. The *_IDX constants below are positions in this array, so inserting or reordering an
     * entry shifts every later index. "provider" is also PROVIDER_HASH; outside a bundle that
     * branch handles it from its attributes before this array is searched.
     */
    private static final int[] FIELD_HASHES = {
        "name".hashCode(),
        "description".hashCode(),
        "order".hashCode(),
        "img-name".hashCode(),
        "url".hashCode(),
        "text".hashCode(),
        "epg-id".hashCode(),
        "channel-bundle-id".hashCode(),
        "channel-order".hashCode(),
        "channel-thematic".hashCode(),
        "type".hashCode(),
        "sous-genre1".hashCode(),
        "sous-genre2".hashCode(),
        "exist".hashCode(),
        "tech-id".hashCode(),
        "reserved1".hashCode(),
        "mentions-legales".hashCode(),
        "reserved2".hashCode(),
        "main-display".hashCode(),
        "exclude".hashCode(),
        "diffusion-rights".hashCode(),
        "remote".hashCode(),
        "action".hashCode(),
        "name2".hashCode(),
        "numNC".hashCode(),
        "providers".hashCode(),
        "provider".hashCode()
    };

    /**
     * Switch labels used in endElement, each equal to a position in FIELD_HASHES. Position 13
     * ("exist") has no constant, so its captured text only reaches the default branches.
     */
    private static final int NAME_IDX = 0;
    private static final int DESCRIPTION_IDX = 1;
    private static final int ORDER_IDX = 2;
    private static final int IMG_NAME_IDX = 3;
    private static final int URL_IDX = 4;
    private static final int TEXT_IDX = 5;
    private static final int EPG_ID_IDX = 6;
    private static final int CHANNEL_BUNDLE_ID_IDX = 7;
    private static final int CHANNEL_ORDER_IDX = 8;
    private static final int CHANNEL_THEMATIC_IDX = 9;
    private static final int TYPE_IDX = 10;
    private static final int GENRE_SUB_TITLE_IDX = 11;
    private static final int GENRE_EXTRA_IDX = 12;
    private static final int TECH_ID_IDX = 14;
    private static final int RESERVED1_IDX = 15;
    private static final int MENTIONS_LEGALES_IDX = 16;
    private static final int RESERVED2_IDX = 17;
    private static final int MAIN_DISPLAY_IDX = 18;
    private static final int EXCLUDE_IDX = 19;
    private static final int DIFFUSION_RIGHTS_IDX = 20;
    private static final int TRAILER_URL_IDX = 21;
    private static final int CATCHUP_URL_IDX = 22;
    private static final int BUNDLE_SLUG_IDX = 23;
    private static final int NUM_NC_IDX = 24;
    private static final int PROVIDERS_IDX = 25;
    private static final int PROVIDER_IDX = 26;

    /**
     * Receives content item results.
     */
    private final EpgResultCallback listener;

    /**
     * In-memory buffer for the current text value being parsed.
     */
    private final StringBuilder textBuffer6 = new StringBuilder();
    /**
     * Are we capturing text into the buffer?
     */
    private boolean capturingText = false;

    /**
     * type attribute of the latest image element. It is not cleared when the image closes, so it
     * decides how every img-name read before the next image start is used.
     */
    private String imageType = null;

    /**
     * Context flags set on start tags and cleared on end tags. endElement checks them in the order
     * subscription-info, bundle, channel, genre to decide which item a text field belongs to.
     */
    private boolean inBundle = false;
    private boolean inParentBundles = false;
    private boolean inSubscriptionInfo = false;
    private boolean inSkin = false;

    /**
     * Fields of the top-level bundle being parsed, reset when such a bundle starts and read when
     * it closes.
     */
    private String bundleId = "";
    private int bundleOrder = 00;
    private String bundleName = "";
    private String bundleSlug = "";
    private String bundleDescription = "";
    private String bundleType = "";
    private TextLabels bundleProperties = null;
    private String mentionsLegales = null;
    private List<ProviderType> bundleProviderIds = null;
    private String bundleImage;
    private ThemeColors themeColors = null;
    private boolean mainDisplay = false;
    private boolean exclude = false;
    private String diffusionRights = null;
    private String remote = null;
    private String action = null;

    /**
     * Fields of the channel being parsed, reset when a channel starts; inAvailableFormats and
     * inDrm are only set while inChannel is.
     */
    private boolean inChannel = false;
    private boolean inAvailableFormats = false;
    private boolean inDrm = false;
    private String channelId = "";
    private String channelName = "";
    private String channelDescription = "";
    private String channelImage = null;
    private String channelImageNb = null;
    private String techId = null;
    private int channelOrder = -1;
    private int channelNumNC = -1;
    private int epgId  = -1;
    /**
     * Fallback EPG ids count down from Integer.MAX_VALUE, one per channel whose epg-id is empty or
     * not a number, so the first such channel gets 2147483647 and the second 2147483646. The
     * counter is never reset during a parse.
     */
    private int epgIdFallback = Integer.MAX_VALUE;

    /**
     * References built from bundle elements nested in the current channel; they receive the
     * channel id when the channel closes.
     */
    private List<ImageRef> channelBundleRefs = null;
    private String channelBundleId = "";
    private int channelBundleOrder = -1;
    private int channelThematicOrder = -1;
    private String channelThematic = null;
    private String  channelReserved = null;
    private String channelDiffusionRights = null;
    private List<AvailableFormat> channelFormats = null;
    private AvailableFormat currentFormat = null;
    /**
     * Provider types gathered from provider elements inside available-formats; handed to the
     * current format when providers closes, then set back to null so the next format starts empty.
     */
    private List<ProviderType> drmProviders = null;

    /**
     * DRM providers and bearer limits from the channel's drm element. They stay null until the
     * first entry, and ContentRights only receives them when non-null.
     */
    private List<DrmProvider> channelProviders = null;
    private List<BearerLimit> channelLimits = null;

    /**
     * Fields of the genre being parsed, reset when a genre-tv element starts.
     */
    private boolean inGenre = false;
    private String genreId = "";
    private int genreOrder = 0;
    private String genreName = "";
    private String genreDescription = "";
    private String genreImage = null;
    private String genreSubtitle = "";
    private String genreExtra = "";

    /**
     * Validity window given to every built item: nowMillis comes from DateUtils.fiveAmToday() at
     * construction and expiryMillis is 86400000 ms (24 hours) later.
     */
    private long nowMillis = 0L;
    private long expiryMillis = 0L;

    /**
     * Result lists, each created when its container element starts and passed to the listener when
     * that container closes.
     */
    private List<ProgramSummary> genres = null;
    private List<ChannelProgram> bundles = null;
    private List<ChannelSchedule> channels = null;

    /**
     * listener may be null; the lists are still built but are then never delivered.
     */
    public CatalogHandler(EpgResultCallback list) {
        this.listener = list;
        this.nowMillis = DateUtils.fiveAmToday();
        this.expiryMillis = nowMillis + 86400000L;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // While the inherited upToDate flag is set, every SAX event is ignored.
        if (upToDate) {
            return;
        }
        super.startElement(uri, localName, qName, attributes);

        // Always reset the text capturing values
        capturingText = false;
        // Clearing on every start tag means a field's text is only what follows its own start tag;
        // if a child element opens, text already gathered is dropped.
        textBuffer6.setLength(0);

        final int hash = localName.hashCode();
        if (hash == IMAGE_HASH) {
            imageType = attributes.getValue("type");

        } else if (hash == PARENT_BUNDLES_HASH) {
            inParentBundles = true;

        } else if (hash == SUBSCRIPTION_INFO_HASH) {
            inSubscriptionInfo = true;

        } else if (hash == BUNDLES_HASH) {
            // A bundles element inside a channel lists that channel's bundle references, so the
            // top-level list is only created outside a channel.
            if (!inChannel) {
                bundles = new ArrayList<ChannelProgram>();
            }

        } else if (hash == CHANNELS_HASH) {
            channels = new ArrayList<ChannelSchedule>();

        } else if (hash == GENRES_HASH) {
            genres = new ArrayList<ProgramSummary>();

        } else if (hash == BUNDLE_HASH) {
            // Three cases: a bundle inside parent-bundles of an open bundle is ignored, a bundle
            // inside a channel starts a channel-to-bundle reference, and any other bundle starts a
            // new top-level bundle with all its fields reset.
            if (inBundle && inParentBundles) {
                // Skip sub-bundles within a bundle
            } else if (inChannel) {
                // Only the reference's id and ordering values are reset here; the reference is
                // added to channelBundleRefs when this bundle closes.
                channelBundleId = attributes.getValue("id");
                channelBundleOrder = -1;
                channelThematicOrder = -1;
                channelThematic = null;
            } else {
                inBundle = true;
                bundleOrder = -1;

                bundleName = "";
                bundleSlug = "";
                bundleDescription = "";
                bundleType = "";
                // New holder objects per bundle, so subscription info, provider ids and colors
                // from one bundle don't carry into the next.
                bundleProperties = new TextLabels();
                bundleProviderIds = new ArrayList<>();

                bundleImage = null;
                mentionsLegales = null;
                themeColors = new ThemeColors();
                mainDisplay = false;
                exclude = false;
                diffusionRights = null;
                remote = null;

                bundleId = attributes.getValue("id");
                action = null;
            }
        } else if (hash == FORMAT_HASH) {
            if (inChannel) {
                if (inAvailableFormats) {
                    // A format in available-formats becomes an AvailableFormat from its bearer and
                    // debit attributes; it is added to channelFormats when it closes.
                    currentFormat = new AvailableFormat(attributes.getValue("bearer"), attributes.getValue("debit"));
                } else {
                    EventLogger.report(LOG, "Unexpected tag " + FORMAT_HASH);
                }
            }
        } else if (hash == PROVIDER_HASH && !inBundle) {
            // Inside a bundle, a provider is read as a text field below
            if (inChannel) {
                // In available-formats a provider id is collected for the current format; in drm
                // it becomes a DrmProvider, with the hd attribute equal to "on" (any case) marking
                // true HD. A missing or non-numeric id makes Integer.parseInt throw
                // NumberFormatException, which drops just that provider.
                if (inAvailableFormats) {
                    try {
                        int id = Integer.parseInt(attributes.getValue("id"));
                        if (drmProviders == null) drmProviders = new ArrayList<>();
                        drmProviders.add(ProviderType.fromId(id));
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                } else if (inDrm) {
                    try {
                        int id = Integer.parseInt(attributes.getValue("id"));
                        boolean trueHD = "on".equalsIgnoreCase(attributes.getValue("hd"));
                        if (channelProviders == null) {
                            channelProviders = new ArrayList<>();
                        }
                        DrmProvider provider = new DrmProvider(id, trueHD);
                        channelProviders.add(provider);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                } else {
                    EventLogger.report(LOG, "Unexpected tag " + PROVIDER_HASH);
                }
            }
        } else if (hash == LIMIT_HASH) {
            // Limits count only inside a channel's drm element; a missing or non-numeric bitrate
            // skips the entry.
            if (inChannel && inDrm) {
                try {
                    String bearer = attributes.getValue("bearer");
                    int bitrate = Integer.parseInt(attributes.getValue("bitrate"));
                    if (channelLimits == null) channelLimits = new ArrayList<>();
                    BearerLimit limit = new BearerLimit(bearer, bitrate);
                    channelLimits.add(limit);
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }

        } else if (hash == CHANNEL_HASH) {
            // Every channel field is reset here so no value leaks from the previous channel.
            inChannel = true;

            epgId  = -1;
            techId = null;
            channelOrder = -1;
            channelNumNC = -1;
            channelId = "";
            channelName = "";
            channelDescription = "";
            channelImage = null;
            channelImageNb = null;
            bundleType = "";
            // Formats start as an empty list but providers and limits as null, which the channel's
            // end uses to decide whether to set them on ContentRights.
            channelBundleRefs = new ArrayList<>();
            channelReserved = null;
            channelDiffusionRights = null;
            channelFormats = new ArrayList<>();
            channelProviders = null;
            channelLimits = null;

            channelId = attributes.getValue("id");

        } else if (hash == AVAILABLE_FORMATS_HASH) {
            if (inChannel) {
                inAvailableFormats = true;
            }
        } else if (hash == DRM_HASH) {
            if (inChannel) {
                inDrm = true;
            }
        } else if (hash == GENRE_HASH) {
            // Starts a genre with all its fields reset and its id taken from the id attribute.
            inGenre = true;

            genreOrder = 0;
            genreId = "";
            genreName = "";
            genreSubtitle = "";
            genreExtra = "";
            genreDescription = "";
            genreImage = null;

            genreId = attributes.getValue("id");

        } else if (hash == SKIN_HASH) {
            inSkin = true;
        } else if (hash == COLOR_HASH) {
            if (inSkin) {
                // Inside skin, each color maps its type attribute to its value attribute in the
                // current bundle's ThemeColors.
                themeColors.put(attributes.getValue("type"), attributes.getValue("value"));
            }

        } else {
            // Any other element is a text field only if its hash is in FIELD_HASHES; text of
            // unlisted elements is never buffered.
            for (int i = 0; i < FIELD_HASHES.length; i++) {
                if (hash == FIELD_HASHES[i]) {
                    capturingText = true;
                    break;
                }
            }
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        if (upToDate) {
            return;
        }
        super.characters(chars, start, length);

        if (capturingText) {
            // One element's text can arrive in several chunks, so chunks are appended rather than
            // assigned.
            textBuffer6.append(chars, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (upToDate) {
            return;
        }
        super.endElement(uri, localName, qName);

        // Stopping capture here keeps text between tags out of the buffer; the buffer is read
        // below and emptied at the next start tag.
        capturingText = false;

        final int hash = localName.hashCode();
        if (hash == PARENT_BUNDLES_HASH) {
            inParentBundles = false;

        } else if (hash == SUBSCRIPTION_INFO_HASH) {
            inSubscriptionInfo = false;

        } else if (hash == BUNDLES_HASH) {
            // Each list goes to its own callback: bundles to onPersonRecordsReceived, channels to
            // onProgramRecordsReceived and genres to onChannelBundlesReceived. A bundles element
            // closing inside a channel ends only that channel's reference list and delivers
            // nothing.
            if (!inChannel && listener != null) {
                listener.onPersonRecordsReceived(bundles);
            }
        } else if (hash == CHANNELS_HASH) {
            if (listener != null) {
                listener.onProgramRecordsReceived(channels);
            }
        } else if (hash == GENRES_HASH) {
            if (listener != null) {
                listener.onChannelBundlesReceived(genres);
            }

        } else if (hash == BUNDLE_HASH) {
            // While inParentBundles is set, a closing bundle is a sub-bundle and the outer bundle
            // stays open.
            if (inParentBundles) {
                // A sub-bundle closed. The flag stays set until parent-bundles closes.

            } else if (inBundle) {
                inBundle = false;

                // A bundle is kept only with a non-null, non-empty id and exclude not parsed as
                // true; otherwise nothing is added for it.
                if (bundleId != null && !bundleId.equals("") && !exclude) {
                    ChannelProgram bundle =
                    new ChannelProgram(bundleId, bundleName, bundleDescription, bundleOrder,
                        bundleType, bundleImage, mentionsLegales, mainDisplay, nowMillis, expiryMillis);
                    bundle.setSubscriptionInfo(bundleProperties);

                    // The three optional text values are set on the bundle only when their element
                    // produced non-null text.
                    if (diffusionRights != null) {
                        bundle.setDiffusionRightsJson(diffusionRights);
                    }
                    if (remote != null) {
                        bundle.setRemoteJson(remote);
                    }
                    if (action != null) {
                        bundle.setActionJson(action);
                    }

                    bundle.setSkin(themeColors);

                    bundles.add(bundle);
                }
            } else if (inChannel) {
                // The ref is created without a channel id. It receives the channel id when the channel
                // closes.
                channelBundleRefs.add(new ImageRef(null, channelBundleId, channelBundleOrder, channelThematicOrder, channelThematic));
            }
        } else if (hash == FORMAT_HASH) {
            // A format closing inside available-formats adds the AvailableFormat created at its
            // start tag.
            if (inChannel && inAvailableFormats) {
                if (currentFormat != null) {
                    channelFormats.add(currentFormat);
                }
            }
        } else if (hash == PROVIDER_HASH && !inBundle) {
            if (inChannel && inAvailableFormats) {

            }
        } else if (hash == CHANNEL_HASH) {
            // The ChannelSchedule is built only when the channel's id attribute was non-empty.
            inChannel = false;

            if (!TextUtils.isEmpty(channelId)) {

                int minOrder = channelOrder;
                int maxOrder = channelOrder;

                // The reserved1 value serves as both minimum and maximum order; without it (-1)
                // the range becomes Integer.MAX_VALUE to -1. E.g. reserved1 "12" gives 12..12, no
                // reserved1 gives MAX_VALUE..-1.
                if (channelOrder == -1) {
                    minOrder = Integer.MAX_VALUE;
                    maxOrder = -1;
                }

                // Collects the channel's diffusion rights name, formats and any DRM providers and
                // limits into one ContentRights object.
                final ContentRights contentRights = new ContentRights();
                contentRights.setName(channelDiffusionRights);
                contentRights.setAvailableFormats(channelFormats);
                if (channelProviders != null) contentRights.setDrmProviders(channelProviders);
                if (channelLimits != null) contentRights.setDrmLimits(channelLimits);

                ChannelSchedule channel =
                    new ChannelSchedule(channelId, channelName, channelDescription, minOrder,
                                        channelImage, channelImageNb, techId, maxOrder,
                                        channelReserved, epgId, channelNumNC, contentRights, 0L,
                                        nowMillis, expiryMillis);

                for (ImageRef ref : channelBundleRefs) {
                    ref.setChannelId(channelId);
                }
                // References are attached only when the channel listed at least one bundle.
                if (channelBundleRefs != null && !channelBundleRefs.isEmpty()) {
                    channel.setChannelBundles(channelBundleRefs);
                }

                channels.add(channel);
            }

        } else if (hash == AVAILABLE_FORMATS_HASH) {
            inAvailableFormats = false;
        } else if (hash == DRM_HASH) {
            inDrm = false;
        } else if (hash == GENRE_HASH) {
            inGenre = false;

            // A genre is kept only when its id attribute was non-empty.
            if (!TextUtils.isEmpty(genreId)) {
                genres.add(new ProgramSummary(genreId, genreName, genreDescription, genreOrder,
                                              genreImage, genreSubtitle, genreExtra, nowMillis,
                                              expiryMillis));
            }

        } else if (hash == SKIN_HASH) {
            inSkin = false;
        } else {
            // The field's index picks the target, and the innermost context wins:
            // inSubscriptionInfo is tested before inBundle, so while both are set, url, text and
            // type go to bundleProperties and not to the bundle's own type.
            for (int i = 0; i < FIELD_HASHES.length; i++) {
                if (hash != FIELD_HASHES[i]) {
                    continue;
                }

                if (inSubscriptionInfo) {
                    switch (i) {
                        case URL_IDX:
                            bundleProperties.setUrl(textBuffer6.toString());
                            break;

                        case TEXT_IDX:
                            bundleProperties.setText(textBuffer6.toString());
                            break;

                        case TYPE_IDX:
                            // "AEM" is passed to textOrDefault as the default subscription type.
                            bundleProperties.setType(textOrDefault(textBuffer6, "AEM"));
                            break;

                        default:
                            break;
                    }
                } else if (inBundle) {
                    switch (i) {
                        case NAME_IDX:
                            // Only the first name read in the bundle is kept, so sub-bundle names
                            // under parent-bundles don't replace it; an empty first name can still
                            // be replaced.
                            if (bundleName.equals("")) {
                                bundleName = textBuffer6.toString();
                            }
                            break;
                        case DESCRIPTION_IDX:
                            bundleDescription = textBuffer6.toString();
                            break;
                        case ORDER_IDX:
                            bundleOrder = textAsInt(textBuffer6, -1);
                            break;
                        case IMG_NAME_IDX:
                            // Only 80x80 images (any case) set the bundle image; inside skin,
                            // img-name text is stored as a theme color keyed by the image type.
                            if ("80x80".equalsIgnoreCase(imageType)) {
                                bundleImage = textBuffer6.toString();
                            } else if (inSkin) {
                                // Theme Colors
                                themeColors.put(imageType, textBuffer6.toString());
                            }
                            break;
                        case TYPE_IDX:
                            bundleType = textOrDefault(textBuffer6, "live");
                            break;
                        case MENTIONS_LEGALES_IDX:
                            mentionsLegales = textOrNull(textBuffer6);
                            break;
                        case MAIN_DISPLAY_IDX:
                            mainDisplay = textAsBoolean(textBuffer6, false);
                            break;
                        case EXCLUDE_IDX:
                            exclude = textAsBoolean(textBuffer6, false);
                            break;
                        case DIFFUSION_RIGHTS_IDX:
                            diffusionRights = textOrNull(textBuffer6);
                            break;
                        case TRAILER_URL_IDX:
                            remote = textOrNull(textBuffer6);
                            break;
                        case CATCHUP_URL_IDX:
                            action = textOrNull(textBuffer6);
                            break;
                        case PROVIDER_IDX:
                            // Provider text inside a bundle is parsed with -1 as the default and
                            // mapped through ProviderType.fromId.
                            int providerId = textAsInt(textBuffer6, -1);
                            if (bundleProviderIds != null) {
                                bundleProviderIds.add(ProviderType.fromId(providerId));
                            }
                            break;
                        case BUNDLE_SLUG_IDX:
                            // As with the name, only the first slug read in the bundle is kept.
                            if (bundleSlug.equals("")) {
                                bundleSlug = textBuffer6.toString();
                            }
                            break;

                        default:
                            break;
                    }
                } else if (inChannel) {
                    switch (i) {
                        case NAME_IDX:
                            channelName = textBuffer6.toString();
                            break;
                        case DESCRIPTION_IDX:
                            channelDescription = textBuffer6.toString();
                            break;
                        case IMG_NAME_IDX:
                            // Channel images match the type exactly, case included, unlike the
                            // bundle's 80x80 check: 100x100 sets the main image and 100x100nb the
                            // second one.
                            if ("100x100".equals(imageType)) {
                                channelImage = textOrDefault(textBuffer6, null);
                            } else if ("100x100nb".equals(imageType)) {
                                channelImageNb = textBuffer6.toString();
                            }
                            break;
                        case EPG_ID_IDX:
                            // A numeric epg-id is used as read, and the break inside try skips the
                            // fallback. Empty or non-numeric text takes the next fallback id, so
                            // two such channels get 2147483647 then 2147483646.
                            if (textBuffer6.length() > 0) {
                                try {
                                    epgId = Integer.parseInt(textBuffer6.toString());
                                    break;
                                } catch (NumberFormatException e) {
                                    // Ignore error, use fallback
                                }
                            }
                            // If we failed, then use a large unique number instead
                            epgId = epgIdFallback--;
                            break;
                        case CHANNEL_BUNDLE_ID_IDX:
                            // Inside a channel, channel-bundle-id text sets the reference's
                            // channelBundleOrder and channel-order its channelThematicOrder; both
                            // are read when the enclosing bundle closes.
                            channelBundleOrder = textAsInt(textBuffer6, -1);
                            break;
                        case CHANNEL_ORDER_IDX:
                            channelThematicOrder = textAsInt(textBuffer6, -1);
                            break;
                        case CHANNEL_THEMATIC_IDX:
                            channelThematic = textOrDefault(textBuffer6, null);
                            break;
                        case TECH_ID_IDX:
                            techId = textOrDefault(textBuffer6, null);
                            break;
                        case RESERVED1_IDX:
                            // reserved1 becomes the channel order that sets the min and max range
                            // when the channel closes.
                            channelOrder = textAsIntOrZero(textBuffer6);
                            break;
                        case RESERVED2_IDX:
                            channelReserved = textOrNull(textBuffer6);
                            break;
                        case DIFFUSION_RIGHTS_IDX:
                            channelDiffusionRights = textOrNull(textBuffer6);
                            break;
                        case NUM_NC_IDX:
                            channelNumNC = textAsIntOrZero(textBuffer6);
                            break;
                        case PROVIDERS_IDX:
                            // Closing providers moves the collected provider types onto the
                            // current format and clears them for the next format.
                            if (currentFormat != null) {
                                currentFormat.setProviderIds(drmProviders);
                                drmProviders = null;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (inGenre) {
                    switch (i) {
                        case NAME_IDX:
                            genreName = textBuffer6.toString();
                            break;
                        case DESCRIPTION_IDX:
                            genreDescription = textBuffer6.toString();
                            break;
                        case ORDER_IDX:
                            // A genre with no order element keeps 0 from its start tag; an order
                            // element is parsed with -1 as the default.
                            genreOrder = textAsInt(textBuffer6, -1);
                            break;
                        case GENRE_SUB_TITLE_IDX:
                            genreSubtitle = textBuffer6.toString();
                            break;
                        case GENRE_EXTRA_IDX:
                            genreExtra = textBuffer6.toString();
                            break;
                        case IMG_NAME_IDX:
                            if ("80x80".equalsIgnoreCase(imageType)) {
                                genreImage = textOrDefault(textBuffer6, null);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The first matching hash ends the search, so each closing element is handled at
                // most once.
                break;
            }
        }
    }
}
