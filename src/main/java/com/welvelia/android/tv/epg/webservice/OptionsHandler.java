/*
 * Parses an options XML response with SAX into a list of SFRTvOption objects and, when an error
 * block is complete, an ItemRef, both left in public fields for the caller to read after parsing.
 * startElement sets context flags and starts an option builder. characters buffers text for the
 * elements in FIELD_HASHES, and endElement applies that text to the current builder or error
 * fields according to the open context. Images count only when their app-id attribute matches the
 * appId given to the constructor.
 */
package com.welvelia.android.tv.epg.webservice;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.data.guide.ItemRef;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRTvOption;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class OptionsHandler extends MethodResponseHandler {

    /**
     * Compared with each image's app-id attribute to choose which image belongs to this app.
     */
    private String appId;

    /**
     * Hashes
     */
    private static final int
        OPTIONS_HASH = "options".hashCode(),
        OPTION_HASH = "option".hashCode(),
        BUNDLES_HASH = "bundles".hashCode(),
        BUNDLE_HASH = "bundle".hashCode(),
        CODE_PROMO_HASH = "code-promo".hashCode(),
        IMAGE_HASH = "image".hashCode(),
        ERROR_HASH = "error".hashCode();

    /**
     * Text-bearing element names; the IDX_ constants below are positions in this array, so entries
     * can't be reordered without changing them.
     */
    private static final int[] FIELD_HASHES = {
        "name".hashCode(),
        "description".hashCode(),
        "price".hashCode(),
        "categorie".hashCode(),
        "reference".hashCode(),
        "ordre".hashCode(),
        "img-name".hashCode(),
        "code".hashCode(),
        "libelle".hashCode(),
        "type".hashCode(),
        "date-fin".hashCode(),
        "err-code".hashCode(),
        "err-explanation".hashCode(),
        "err-message".hashCode()
    };

    private static final int
        IDX_NAME = 0,
        IDX_DESCRIPTION = 1,
        IDX_PRICE = 2,
        IDX_CATEGORY = 3,
        IDX_REFERENCE = 4,
        IDX_ORDRE = 5,
        IDX_IMG_NAME = 6,
        IDX_CODE = 7,
        IDX_LIBELLE = 8,
        IDX_TYPE = 9,
        IDX_DATEFIN = 10,
        IDX_ERROR_CODE2 = 11,
        IDX_ERROR_EXPLANATION2 = 12,
        IDX_ERROR_MESSAGE = 13;

    /**
     * State while parsing result
     */
    private boolean inOptions = false,
        inOption = false,
        inOptionBundles = false,
        inImage = false,
        inCodePromo = false,
        inError = false;

    /**
     * Created when options starts and filled as each option closes.
     */
    public ArrayList<SFRTvOption> options;
    /**
     * Set only when an error element closes after its code, explanation and message were all read.
     */
    public ItemRef result;

    /**
     * Error parts gathered inside an error element and combined into result when it closes.
     */
    private Integer errorCode2 = null;
    private String errorExplanation2 = null;
    private String errorMessage = null;

    private final StringBuilder textBuffer7 = new StringBuilder();
    private boolean capturingText = false;

    /**
     * Builder for the option being parsed, created at each option start inside options. It is null
     * until the first such option, and handlers that ignore inOption, such as date-fin, write to
     * whichever builder is current.
     */
    private SFRTvOption.OptionBuilder currentOption = null;

    /**
     * appId selects the images whose app-id matches; see IMAGE_HASH handling.
     */
    public OptionsHandler(String appId) {
        this.appId = appId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // When the inherited upToDate flag is set, events are ignored.
        if (upToDate) {
            return;
        }

        // Resets the buffer at every start tag so a field keeps only the text after its own start.
        capturingText = false;
        textBuffer7.setLength(0);

        int hash = localName.hashCode();

        if (hash == OPTIONS_HASH) {
            inOptions = true;
            options = new ArrayList<>();
        } else if (hash == OPTION_HASH) {
            // An option counts only inside options; a new builder takes the id attribute.
            if (inOptions) {
                inOption = true;
                currentOption = SFRTvOption.builder();
                currentOption.withId(getStringAttributeOrNull(attributes, "id"));
            }
        } else if (hash == BUNDLES_HASH) {
            if (inOptions && inOption) {
                inOptionBundles = true;
            }
        } else if (hash == BUNDLE_HASH) {
            if (inOptionBundles) {
                // Each bundle id listed in an option's bundles becomes a Category on that option.
                Category.CategoryBuilder c = Category.builder();
                c.withId(getStringAttributeOrNull(attributes, "id"));
                currentOption.addCategory(c.build());
            }
        } else if (hash == IMAGE_HASH) {

            // Only images outside option bundles whose app-id equals appId open the image context
            // used by img-name.
            if (!inOptionBundles && StringUtils.stringsEqual(getStringAttributeOrNull(attributes, "app-id"), appId)) {
                inImage = true;
            }
        } else if (hash == CODE_PROMO_HASH) {
            inCodePromo = true;
        } else if (hash == ERROR_HASH) {
            inError = true;
        } else {

            // Now check the rest
            for (int f = 0; f < FIELD_HASHES.length; f++) {
                if (hash == FIELD_HASHES[f]) {
                    capturingText = true;
                    break;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        if (upToDate) {
            return;
        }

        // Stops capture; the buffered text is read below.
        capturingText = false;

        int hash = localName.hashCode();

        if (hash == OPTIONS_HASH) {
            inOptions = false;
        } else if (hash == OPTION_HASH) {
            if (inOptions) {
                if (options == null) {
                    options = new ArrayList<>();
                }

                // The builder finishes the option when it closes; inOption is cleared so later
                // fields no longer apply to it.
                SFRTvOption option = currentOption.build();

                options.add(option);

                inOption = false;
            }
        } else if (hash == BUNDLES_HASH) {
            if (inOptions && inOption) {
                inOptionBundles = false;
            }
        } else if (hash == IMAGE_HASH) {
            if (inImage) {
                inImage = false;
            }
        } else if (hash == CODE_PROMO_HASH) {
            inCodePromo = false;
        } else if (hash == ERROR_HASH) {
            // An error with any part missing leaves result unset.
            if (errorCode2 != null && errorExplanation2 != null && errorMessage != null) {
                result = new ItemRef(errorCode2, errorExplanation2, errorMessage);
            }
        } else {

            for (int f = 0; f < FIELD_HASHES.length; f++) {
                if (hash != FIELD_HASHES[f]) {
                    continue;
                }

                switch (f) {
                    case IDX_DESCRIPTION:
                        // Name, description, price, category, reference and order apply only to
                        // the option itself, never while inside its bundles.
                        if (inOption && !inOptionBundles) {
                            currentOption.withDescription(textBuffer7.toString());
                        }
                        break;
                    case IDX_NAME:
                        if (inOption && !inOptionBundles) {
                            currentOption.withTitle(textBuffer7.toString());
                        }
                        break;
                    case IDX_PRICE:
                        if (inOption && !inOptionBundles) {
                            // Price text is reformatted by swapping "." for "," and removing
                            // "€/mois"; e.g. "4.99€/mois" becomes "4,99".
                            String price = textBuffer7.toString().replace(".", ",").replace("\u20ac/mois", "");
                            currentOption.withPrice(price);
                        }
                        break;
                    case IDX_CATEGORY:
                        if (inOption && !inOptionBundles) {
                            // MOBILE and SWFIXE match in any case; any other value, empty
                            // included, maps to FIXE.
                            if (StringUtils.stringsEqualIgnoreCase(textBuffer7.toString(), "MOBILE")) {
                                currentOption.withCategory(SFRTvOption.OptionCategory.MOBILE);
                            } else if (StringUtils.stringsEqualIgnoreCase(textBuffer7.toString(), "SWFIXE")) {
                                currentOption.withCategory(SFRTvOption.OptionCategory.SWFIXE);
                            } else {
                                currentOption.withCategory(SFRTvOption.OptionCategory.FIXE);
                            }
                        }
                        break;
                    case IDX_REFERENCE:
                        if (inOption && !inOptionBundles) {
                            // Integer.valueOf throws NumberFormatException on empty or non-numeric
                            // text, and nothing here catches it.
                            currentOption.withReference(Integer.valueOf(textBuffer7.toString()));
                        }
                        break;
                    case IDX_ORDRE:
                        if (inOption && !inOptionBundles) {
                            currentOption.withOrder(Integer.valueOf(textBuffer7.toString()));
                        }
                        break;
                    case IDX_IMG_NAME:
                        if (inImage) {
                            // The image file name becomes a SELFCARE image URL through
                            // TvServiceClient.imageUrl.
                            currentOption.withImageInfo(SFRImageInfo.builder().setUri(TvServiceClient.imageUrl(false, TvServiceClient.ProductSection.SELFCARE, textBuffer7.toString(), -1, -1)).build());
                        }
                        break;
                    case IDX_CODE:
                        if (inCodePromo) {
                            currentOption.withPromoCode(textBuffer7.toString());
                        }
                        break;
                    case IDX_LIBELLE:
                        if (inCodePromo) {
                            currentOption.withPromoLabel(textBuffer7.toString());
                        }
                        break;
                    case IDX_TYPE:
                        if (inCodePromo) {
                            // STANDARD and CHANGE match in any case; any other value leaves the
                            // promo type unset.
                            if (StringUtils.stringsEqualIgnoreCase(textBuffer7.toString(), "STANDARD")) {
                                currentOption.withPromoType(SFRTvOption.PromoType.STANDARD);
                            } else if (StringUtils.stringsEqualIgnoreCase(textBuffer7.toString(), "CHANGE")) {
                                currentOption.withPromoType(SFRTvOption.PromoType.CHANGE);
                            }
                        }
                        break;
                    case IDX_DATEFIN:
                        // Applied regardless of context flags, so it goes to the most recent
                        // option builder.
                        currentOption.withEndDate(textBuffer7.toString());
                        break;
                    case IDX_ERROR_CODE2:
                        if (inError) {
                            // Same parsing as reference: non-numeric error codes throw
                            // NumberFormatException.
                            errorCode2 = Integer.valueOf(textBuffer7.toString());
                        }
                        break;
                    case IDX_ERROR_EXPLANATION2:
                        if (inError) {
                            errorExplanation2 = textBuffer7.toString();
                        }
                        break;
                    case IDX_ERROR_MESSAGE:
                        if (inError) {
                            errorMessage = textBuffer7.toString();
                        }
                        break;
                    default:
                        break;
                }
                // Stops at the first matching hash.
                break;
            }
        }
    }

    @Override
    public void characters(char[] buffer, int offset, int count) {
        if (upToDate) {
            return;
        }
        super.characters(buffer, offset, count);
        if (capturingText) {
            // Appends each chunk, since one element's text may arrive in several calls.
            textBuffer7.append(buffer, offset, count);
        }
    }
}
