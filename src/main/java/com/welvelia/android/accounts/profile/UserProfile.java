/*
 * Holds a user's name, civility, login list and at most one fixed and one mobile line, assembled
 * through the nested Builder. Which lines are present decides the LineType, and from it the
 * comma-separated package list returned by getPackageNames. Builder.serialize writes a profile as
 * a flat JSON object, passes its text through SecretStrings.encrypt, writes the returned object
 * with Java serialization and Base64-encodes the bytes.
 */
package com.welvelia.android.accounts.profile;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.accounts.auth.crypto.SecretStrings;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable {
    private static final long serialVersionUID = -577831050791993868L;
    private static final String EMPTY = "";

    /**
     * Fixed at "1.0" for every instance and written into serialized output under "version".
     */
    private final String version = "1.0";
    private final String          lastName;
    private final String          firstName;
    private final String          civility;
    private final List<String>    loginList;
    private final FixLine         fixLine;
    private final MobileLine      mobileLine;

    private UserProfile(String lastName, String firstName, String civility,
                        List<String> loginList, FixLine fixLine, MobileLine mobileLine) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.civility = civility;
        // The list reference is stored as passed, so changes made to that list afterwards are
        // visible through getLoginList.
        this.loginList = loginList;
        this.fixLine = fixLine;
        this.mobileLine = mobileLine;
    }

    public String getLastName() {
        return lastName;
    }

    public List<String> getLoginList() {
        return loginList;
    }

    @Override
    public String toString() {
        return "UserProfile{" +
           "lastName='" + lastName + '\'' +
           ", firstName='" + firstName + '\'' +
           ", civility='" + civility + '\'' +
           ", loginList=" + loginList +
           ", fixLine=" + fixLine +
           ", mobileLine=" + mobileLine +
           ", version='" + version + '\'' +
           '}';
    }

    /**
     * Checks both lines before either alone, so a profile with a fix line and a mobile line gives
     * BOTH rather than FIX.
     */
    public LineType getLineType() {
        if (getFixLine() != null && getMobileLine() != null) {
            return LineType.BOTH;
        } else if (getFixLine() != null) {
            return LineType.FIX;
        } else if (getMobileLine() != null) {
            return LineType.MOBILE;
        }
        return LineType.NONE;
    }

    public FixLine getFixLine() {
        return fixLine;
    }

    public MobileLine getMobileLine() {
        return mobileLine;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getCivility() {
        return civility;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Every LineType case is handled, so the result is never null: NONE gives an empty string and
     * BOTH joins the fix and mobile names with a comma, fix first.
     */
    public String getPackageNames() {
        String result = null;
        switch (getLineType()) {
            case MOBILE: {
                result = "com.welvelia.android.mobile";
                break;
            }
            case FIX: {
                result = "com.welvelia.android.fix";
                break;
            }
            case BOTH: {
                result = "com.welvelia.android.fix,com.welvelia.android.mobile";
                break;
            }
            case NONE: {
                result = EMPTY;
                break;
            }
        }
        return result;
    }

    public enum LineType {
        FIX, MOBILE, NONE, BOTH
    }

    /**
     * Fix and mobile lines stay null unless set, and the login list starts empty, so build() with
     * only the constructor arguments yields a NONE profile with no logins.
     */
    public static class Builder {
        private final String firstName;
        private final String lastName;
        private final String civility;
        private FixLine      fixLine;
        private MobileLine   mobileLine;
        private List<String> loginList = new ArrayList<>();

        public Builder(String lastName, String firstName, String civility) {
            this.lastName = lastName;
            this.firstName = firstName;
            this.civility = civility;
        }

        public UserProfile build() {
            return new UserProfile(lastName, firstName, civility, loginList, fixLine, mobileLine);
        }

        public Builder setLoginList(List<String> loginList) {
            this.loginList = loginList;
            return this;
        }

        public Builder setFixLine(FixLine fixLine) {
            this.fixLine = fixLine;
            return this;
        }

        public Builder setMobileLine(MobileLine mobileLine) {
            this.mobileLine = mobileLine;
            return this;
        }

        /**
         * Does nothing for a null target or key, writes an empty string in place of a null value,
         * and ignores a JSONException from put.
         */
        private static void putString(JSONObject to, String key, String value) {
            if (to == null || key == null) {
                return;
            }

            try {
                to.put(key, value == null ? EMPTY : value);
            } catch (JSONException e) {
            }
        }

        private static void putLineStatus(JSONObject to, BaseLine line) {
            putString(to, "statutJoya", line.getStatut());
            putString(to, "profilPSW", line.getProfilPsw());
        }

        /**
         * With no mobile line the key still appears, holding an empty string instead of an object.
         */
        private static void putMobileLine(JSONObject to, MobileLine mobileLine) {
            if (mobileLine == null) {
                putString(to, "mobileLine", EMPTY);
            } else {
                JSONObject target = new JSONObject();
                putString(target, "msisdn", mobileLine.getMsisdn());
                putString(target, "segment", mobileLine.getSegment());
                putString(target, "statutCSU", mobileLine.getStatutCsu());
                putLineStatus(target, mobileLine);

                putJson(to, "mobileLine", target);
            }
        }

        /**
         * If the object cannot be stored, the key is set to an empty string instead; a second
         * failure is ignored.
         */
        private static void putJson(JSONObject to, String key, JSONObject value) {
            try {
                to.put(key, value);
            } catch (JSONException e) {
                // fall back to an empty value
                try {
                    to.put(key, EMPTY);
                } catch (JSONException e1) {
                }
            }
        }

        private static void putFixLine(JSONObject to, FixLine fixLine) {
            if (fixLine == null) {
                putString(to, "fixLine", EMPTY);
            } else {
                JSONObject json = new JSONObject();

                putString(json, "crmid", fixLine.getCrmId());
                putString(json, "gamme", fixLine.getGamme());
                putString(json, "idNC", fixLine.getIdNc());
                // The boolean is written as the text "true" or "false", not as a JSON boolean.
                putString(json, "isNumericable", String.valueOf(fixLine.isNumericable()));
                putString(json, "ndi", fixLine.getNdi());
                putString(json, "typeCSU", fixLine.getTypeCsu());
                putLineStatus(json, fixLine);
                putJson(to, "fixLine", json);
            }
        }

        /**
         * A null profile gives an empty string. Otherwise the JSON carries the name fields,
         * version, the logins joined with commas (["a","b"] becomes "a,b"), and fixLine and
         * mobileLine each as a nested object or an empty string; errors from encryption or stream
         * writing propagate as Exception.
         */
        public static String serialize(UserProfile user) throws Exception {
            String result = EMPTY;
            if (user == null) {
                result = EMPTY;
            } else {
                ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
                ObjectOutputStream outputStream = new ObjectOutputStream(byteArrOutStream);
                JSONObject json = new JSONObject();

                putString(json, "lastName", user.getLastName());
                putString(json, "firstName", user.getFirstName());
                putString(json, "civility", user.getCivility());
                putString(json, "version", user.getVersion());
                putString(json, "loginList", TextUtils.join(",", user.getLoginList()));
                putFixLine(json, user.getFixLine());
                putMobileLine(json, user.getMobileLine());

                // The stream is closed before the byte array is read so all buffered object data
                // is flushed into it.
                outputStream.writeObject(SecretStrings.encrypt("UserDataProfile", json.toString()));
                outputStream.close();
                // Base64.DEFAULT inserts line breaks in long output, so the returned text can span
                // several lines.
                result = Base64.encodeToString(byteArrOutStream.toByteArray(), Base64.DEFAULT);
            }

            return result;
        }

    }
}
