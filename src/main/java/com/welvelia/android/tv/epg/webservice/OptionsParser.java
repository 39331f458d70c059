/*
 * Parses an XML options response through SAX-style callbacks into a list of SFRTvOption, and does
 * nothing once upToDate is set. startElement tracks nesting in boolean flags and resets a shared
 * text buffer. characters fills that buffer only for the leaf tags listed in CHILD_TAGS.
 * endElement copies the buffered text into the current OptionBuilder, depending on which flags are
 * set. Each option is built when its element closes and is kept only if its category is FIXE or
 * SWFIXE, and getOptions, called after parsing, rethrows any recorded failure instead of returning
 * the list.
 */
package com.welvelia.android.tv.epg.webservice;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.epg.cache.parser.StreamRequestException;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.SFRTvOption;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class OptionsParser extends MethodResponseHandler {

    /**
     * Tags are matched by String hash code, so each callback hashes the local name once and then
     * does only int comparisons.
     */
    private static final int TAG_OPTIONS = "options".hashCode();
    private static final int TAG_OPTION = "option".hashCode();
    private static final int TAG_BUNDLES = "bundles".hashCode();
    private static final int TAG_BUNDLE = "bundle".hashCode();
    private static final int TAG_CODE_PROMO = "code-promo".hashCode();
    private static final int TAG_IMAGE = "image".hashCode();

    /**
     * Leaf elements whose text is buffered; endElement dispatches on the index into this array, so
     * reordering the entries changes which builder setter receives the text (index 0 is name,
     * index 11 is active).
     */
    private static final int[] CHILD_TAGS = new int[]{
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
            "active".hashCode()
    };

    /**
     * Nesting flags are set when their element opens and cleared when it closes; they decide which
     * container a leaf belongs to, so for example a name inside bundles never becomes the option
     * title.
     */
    private boolean inOptions = false;
    private boolean inOption = false;
    private boolean inBundles = false;
    private boolean inImage = false;
    private boolean inCodePromo = false;

    /**
     * Holds the text of the current leaf element and is cleared at every start tag; it accumulates
     * because one element's text may arrive over several characters calls.
     */
    private final StringBuilder text = new StringBuilder();

    private boolean collecting = false;


    /**
     * Stays null until an options element opens, and each options start tag replaces the list with
     * a new empty one.
     */
    private ArrayList<SFRTvOption> options = null;
    /**
     * Builder for the option element currently open; it is replaced at every option start inside
     * options.
     */
    private SFRTvOption.OptionBuilder option = null;

    /**
     * Only image elements whose app-id attribute equals this value supply the option image.
     */
    private String appId;

    public OptionsParser(String appId) {
        this.appId = appId;
    }

    /**
     * Get the options list.
     * @return the list of options.
     * @throws StreamRequestException if something in the parsing occured.
     */
    public List<SFRTvOption> getOptions() throws StreamRequestException {
        // When no failure was recorded but no options element was seen, this returns null.
        if (isFailed()) {
            throw buildResult();
        } else {
            return options;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (!upToDate) {
            super.startElement(uri, localName, qName, attributes);
            // Resetting at every start tag keeps text that sits between container tags, such as
            // whitespace, out of the next leaf value.
            collecting = false;
            text.setLength(0);
            final int hashCode = localName.hashCode();
            if (hashCode == TAG_OPTIONS) {
                inOptions = true;
                options = new ArrayList<>();
            } else if (hashCode == TAG_OPTION) {
                if (inOptions) {
                    inOption = true;
                    option = SFRTvOption.builder();
                    option.withId(getStringAttributeOrNull(attributes, "id"));
                }
            } else if (hashCode == TAG_BUNDLES) {
                if (inOptions && inOption) {
                    inBundles = true;
                }
            } else if (hashCode == TAG_BUNDLE) {
                // Each bundle inside bundles adds a Category that carries only the bundle's id
                // attribute to the open option.
                if (inBundles) {
                    Category.CategoryBuilder categoryBuilder = Category.builder();
                    categoryBuilder.withId(getStringAttributeOrNull(attributes, "id"));
                    option.addCategory(categoryBuilder.build());
                }
            } else if (hashCode == TAG_IMAGE) {
                // An image inside bundles, or one with a different app-id, leaves inImage false,
                // so its img-name text is ignored.
                if (!inBundles && StringUtils.stringsEqual(getStringAttributeOrNull(attributes, "app-id"), appId)) {
                    inImage = true;
                }
            } else if (hashCode == TAG_CODE_PROMO) {
                // code-promo sets its flag whatever the surrounding nesting is.
                inCodePromo = true;
            } else {
                // Any other tag turns on buffering only if it is listed in CHILD_TAGS; unknown
                // tags leave buffering off.
                for (int aChildTag : CHILD_TAGS) {
                    if (hashCode == aChildTag) {
                        collecting = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!upToDate) {
            super.characters(ch, start, length);
            if (collecting) {
                text.append(ch, start, length);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!upToDate) {
            super.endElement(uri, localName, qName);
            // Buffering stops at every end tag, so text after a leaf closes is not appended to it.
            collecting = false;
            final int hashCode = localName.hashCode();
            if (hashCode == TAG_OPTIONS) {
                // End of the options tree.
                inOptions = false;
            } else if (hashCode == TAG_OPTION) {
                if (inOptions) {
                    if (options == null) {
                        options = new ArrayList<>();
                    }
                    final SFRTvOption option = this.option.build();
                    // Only landline options are kept
                    switch(option.getCategory()) {
                        case FIXE:
                        case SWFIXE:
                            options.add(option);
                            break;
                        default:
                            break;
                    }

                    // inOption is cleared only when the option closes inside options.
                    inOption = false;
                }
            } else if (hashCode == TAG_BUNDLES) {
                if (inOptions && inOption) {
                    inBundles = false;
                }
            } else if (hashCode == TAG_IMAGE) {
                if (inImage) {
                    inImage = false;
                }
            } else if (hashCode == TAG_CODE_PROMO) {
                inCodePromo = false;
            } else {
                for (int i = 0; i < CHILD_TAGS.length; i++) {
                    final int aChildTag = CHILD_TAGS[i];
                    if (hashCode == aChildTag) {
                        // The matched index picks the setter; each case except date-fin first
                        // checks the nesting flags.
                        switch (i) {
                            case 0:  // name
                                if (inOption && !inBundles) {
                                    option.withTitle(text.toString());
                                }
                                break;
                            case 1:  // description
                                if (inOption && !inBundles) {
                                    option.withDescription(text.toString());
                                }
                                break;
                            case 2:  // price
                                if (inOption && !inBundles) {
                                    // For example, "9.99€/mois" becomes "9,99". String.replace
                                    // works on literal text, so "." matches only dots.
                                    option.withPrice(text.toString().replace(".", ",").replace("€/mois", ""));
                                }
                                break;
                            case 3:  // categorie
                                if (inOption && !inBundles) {
                                    // The comparison ignores case, and any other value, including
                                    // empty text, falls through to FIXE.
                                    if (StringUtils.stringsEqualIgnoreCase(text.toString(), "MOBILE")) {
                                        option.withCategory(SFRTvOption.OptionCategory.MOBILE);
                                    } else if (StringUtils.stringsEqualIgnoreCase(text.toString(), "SWFIXE")) {
                                        option.withCategory(SFRTvOption.OptionCategory.SWFIXE);
                                    } else {
                                        option.withCategory(SFRTvOption.OptionCategory.FIXE);
                                    }
                                }
                                break;
                            case 4:  // reference
                                if (inOption && !inBundles) {
                                    // Integer.valueOf throws NumberFormatException on empty or
                                    // non-numeric text, and that exception propagates out of
                                    // endElement; order below is parsed the same way.
                                    option.withReference(Integer.valueOf(text.toString()));
                                }
                                break;
                            case 5:  // order
                                if (inOption && !inBundles) {
                                    option.withOrder(Integer.valueOf(text.toString()));
                                }
                                break;
                            case 6:  // image
                                // img-name turns into a SELFCARE image URL only while a matching
                                // image element is open.
                                if (inImage) {
                                    option.withImageInfo(SFRImageInfo.builder()
                                            .setUri(TvServiceClient.imageUrl(false, TvServiceClient.ProductSection.SELFCARE, text.toString(), -1, -1))
                                            .build());
                                }
                                break;
                            case 7: // code
                                // code, libelle and type are used only inside code-promo.
                                if (inCodePromo) {
                                    option.withPromoCode(text.toString());
                                }
                                break;
                            case 8: // libelle
                                if (inCodePromo) {
                                    option.withPromoLabel(text.toString());
                                }
                                break;
                            case 9: // type
                                if (inCodePromo) {
                                    // A type other than STANDARD or CHANGE, compared without case,
                                    // leaves the promo type unset.
                                    if (StringUtils.stringsEqualIgnoreCase(text.toString(), "STANDARD")) {
                                        option.withPromoType(SFRTvOption.PromoType.STANDARD);
                                    } else if (StringUtils.stringsEqualIgnoreCase(text.toString(), "CHANGE")) {
                                        option.withPromoType(SFRTvOption.PromoType.CHANGE);
                                    }
                                }
                                break;
                            case 10: // date-fin
                                // date-fin is applied with no flag check, to whichever builder is
                                // current.
                                option.withEndDate(text.toString());
                                break;
                            case 11: // active
                                if (inOption && !inBundles) {
                                    final String activeText = text.toString();
                                    // Boolean.valueOf yields true only for "true", ignoring case;
                                    // any other text, including empty text, yields false.
                                    option.withActive(Boolean.valueOf(activeText));
                                }
                                break;
                            default:
                        }
                        break;
                    }
                }
            }
        }
    }
}
