/*
 * Turns a profile reply into a UserProfile: it requires a ficheAccountManagerAndroid object with
 * logins, nom, prenom and civilite, and optionally reads lignesFixes and lignesMobiles, keeping at
 * most one line of each kind for the builder.
 */
package com.welvelia.android.accounts.profile;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileParser {
    private static final String EMPTY = "";

    public UserProfileParser() {
    }

    public UserProfile parse(JSONObject result) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or not an object, which
        // CasAuthenticator reports as an invalid response.
        final JSONObject profilJson = result.getJSONObject("ficheAccountManagerAndroid");
        return parseProfile(profilJson);
    }

    private UserProfile parseProfile(final JSONObject jsonProfile) throws JSONException {
        if (jsonProfile == null) {
            throw new InvalidParameterException("Unexpected null object");
        }

        final JSONArray jsonLogins = jsonProfile.getJSONArray("logins");
        final List<String> logins = new ArrayList<>();
        for (int loginIndex = 0; loginIndex < jsonLogins.length(); loginIndex++) {
            logins.add(jsonLogins.getString(loginIndex));
        }

        final JSONArray jsonFixLines = jsonProfile.optJSONArray("lignesFixes");
        final JSONArray jsonMobileLines = jsonProfile.optJSONArray("lignesMobiles");
        UserProfile.Builder builder = new UserProfile.Builder(jsonProfile.getString("nom"),
           jsonProfile.getString("prenom"),
           jsonProfile.getString("civilite")).setLoginList(logins);

        // Absent or empty arrays are skipped, leaving that line null so getLineType does not count
        // it.
        if (jsonFixLines != null && jsonFixLines.length() > 0) {
            parseFixLines(jsonFixLines, builder);
        }

        if (jsonMobileLines != null && jsonMobileLines.length() > 0) {
            parseMobileLines(jsonMobileLines, builder);
        }

        return builder.build();
    }

    private void parseFixLines(final JSONArray jsonFixLines, UserProfile.Builder profileBuilder)
       throws JSONException {
        // Each entry is fully built before its crmid is checked, so an entry missing a required
        // key throws and aborts the whole parse, while entries after the first valid one are never
        // read. For [{"crmid":"null",...},{"crmid":"C1",...}] the second line is kept.
        for (int lineIndex = 0; lineIndex < jsonFixLines.length(); lineIndex++) {
            final FixLine line = new FixLine(jsonFixLines.getJSONObject(lineIndex));
            if (line.isCrmIdValid()) {
                profileBuilder.setFixLine(line);
                break;
            }
        }
    }


    private void parseMobileLines(final JSONArray jsonMobileLines,
                                  UserProfile.Builder profileBuilder) throws JSONException {
        // Keeps the first entry whose msisdn is usable, with the same build-before-check rule as
        // the fix lines.
        for (int lineIndex = 0; lineIndex < jsonMobileLines.length(); lineIndex++) {
            MobileLine line = new MobileLine(jsonMobileLines.getJSONObject(lineIndex));
            if (line.hasMsisdn()) {
                profileBuilder.setMobileLine(line);
                break;
            }
        }
    }

}
