/*
 * Parses an account XML response into a UserProfile through SAX callbacks that share one text
 * buffer and one flag. startElement clears the buffer and sets the flag when the element's local
 * name hashes to a listed tag. characters appends text only while the flag is set. endElement
 * looks the name up again and pushes the buffered text into the profile builder. getAccount
 * belongs after parsing ends, since it builds from whatever the builder holds at that moment.
 */
package com.welvelia.android.tv.e.api.urls;

import com.welvelia.android.tv.epg.cache.parser.MethodResponseHandler;
import com.welvelia.android.tv.model.user.UserProfile;

import org.xml.sax.Attributes;

public class AccountSaxHandler extends MethodResponseHandler {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AccountSaxHandler.class);

    /**
     * Tag names are matched by String.hashCode only, and each entry's array position is the switch
     * index used in endElement, so inserting or reordering entries shifts every case after it.
     */
    private final static int[] tagHashes = new int[]{
            "compatibility".hashCode(),
            "msisdn".hashCode(),
            "nom".hashCode(),
            "prenom".hashCode(),
            "emailsprimaire".hashCode(),
            "type-csu".hashCode(),
            "profil-psw".hashCode(),
            "crmid".hashCode(),
            "iswholesale".hashCode(),
            "collab".hashCode(),
            "profileToken".hashCode(),
            "ligne-fixe".hashCode(),
            "ligne-mobile".hashCode(),
            "isOTT".hashCode(),
            "idOTT".hashCode(),
            "isSRR".hashCode()
    };

    /**
     * Holds the text of the current listed element; it is cleared at each start tag, so with
     * nested elements only text after the innermost start tag is kept.
     */
    private final StringBuilder textBuffer3 = new StringBuilder();

    private boolean inTag;

    /**
     * A single builder serves the whole handler, so fields from a second response parsed by the
     * same instance would land in the same profile.
     */
    private UserProfile.UserProfileBuilder accountBuilder;

    public AccountSaxHandler() {
        super();
        this.accountBuilder = UserProfile.newBuilder();
    }

    public UserProfile getAccount() {
        // Each call stamps the current time and builds again from the shared builder.
        return this.accountBuilder.setLastUpdateNow().build();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        super.startElement(uri, localName, qName, attributes);

        // The flag is cleared first so that the text of an unlisted element is never appended to
        // the buffer.
        inTag = false;
        this.textBuffer3.setLength(0);

        int nameHash = localName.hashCode();
        for (int i = 0; i < tagHashes.length; i++) {
            if (nameHash == tagHashes[i]) {
                inTag = true;
                break;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // When the inherited upToDate flag is set, the element is dropped and super.endElement is
        // not reached.
        if (upToDate)
            return;

        super.endElement(uri, localName, qName);
        inTag = false;

        // -1 means the name matched no tag; neither -1 nor index 0 has a case below, so such
        // elements change nothing.
        int tagIndex = -1;
        int nameHash = localName.hashCode();
        for (int i = 0; i < tagHashes.length; i++) {
            if (nameHash == tagHashes[i]) {
                tagIndex = i;
                break;
            }
        }

        switch (tagIndex) {
            case 1: {
                String msisdn = String.valueOf(textBuffer3.toString());
                accountBuilder.setMsisdn(msisdn);
                break;
            }
            case 2: {
                accountBuilder.setLastName(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 3: {
                accountBuilder.setFirstName(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 4: {
                String email = String.valueOf(textBuffer3.toString());
                accountBuilder.setEmail(email);
                break;
            }
            case 5: {
                // The comparison ignores case: "mobile" or "MOBILE" sets mobile to true, and any
                // other text, including an empty one, sets it to false.
                boolean isMobile = String.valueOf(textBuffer3.toString()).equalsIgnoreCase("MOBILE");
                accountBuilder.setMobile(isMobile);
                break;
            }
            case 6: {
                accountBuilder.setProfilePassword(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 7: {
                accountBuilder.setCrmId(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 8: {
                // Boolean.valueOf yields true only for "true" in any case; "1", "yes" or empty
                // text give false.
                accountBuilder.setWholesale(Boolean.valueOf(textBuffer3.toString()));
                break;
            }
            case 9: {
                accountBuilder.setCollab(Boolean.valueOf(textBuffer3.toString()));
                break;
            }
            case 10: {
                accountBuilder.setProfileToken(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 11: {
                // The line count grows by one per closing element whatever its text, so three
                // ligne-fixe elements give a count of three.
                accountBuilder.incrementFixeLineCount();
                break;
            }
            case 12: {
                accountBuilder.incrementMobileLineCount();
                break;
            }
            case 13: {
                boolean isOtt = Boolean.valueOf(textBuffer3.toString());
                accountBuilder.setOtt(isOtt);
                break;
            }
            case 14: {
                accountBuilder.setOttId(String.valueOf(textBuffer3.toString()));
                break;
            }
            case 15: {
                String isSRR = textBuffer3.toString();
                accountBuilder.setSrr(Boolean.valueOf(isSRR));
                break;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        if (inTag) {
            textBuffer3.append(ch, start, length);
        }
    }

}
