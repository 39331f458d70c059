/*
 * Holds the text of one caption cue plus one attribute object per style property, each exposed as
 * a public field that parsing code can set and read. Text can be replaced or appended, and both
 * ignore empty strings, so setText("") keeps the earlier text. Every attribute's set runs validate
 * from SMPTEAttributes, stores the value only when it passes and returns that result, so a
 * rejected value leaves the earlier or default value in place. Attributes with a value list accept
 * only those exact strings; the others accept any string but still check the element name unless
 * their element list is null.
 */
package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPLog;

public class SMPTECueData {

    /**
     * Starts empty, so appendText can concatenate at once and getTextHtml returns "" until text is
     * added.
     */
    private String mCueString = "";
    private static final String TAG = "SMPTECueData";

    public SMPTECueData() {}

    /**
     * Needs a non-null string, since length() is called on it; an empty string is skipped.
     */
    public void appendText(String string){
            if (string.length() > 0)
            {
                    mCueString += string;
            }
    }

    /**
     * Replaces the text rather than appending to it, except that an empty string leaves the old
     * text; the log shows whichever text is kept.
     */
    public void setText(String string){
            if (string.length() > 0)
            {
                    mCueString = string;
            }
            NMPLog.d(TAG, "Text: " + mCueString);
    }

    /**
     * Returns the stored text unchanged.
     */
    public String getTextHtml() {
            return mCueString;
    }

    /**
     * Any value, including an empty one, is accepted on style, body, div, p, region and span. For
     * example, set("c1", "p") stores c1 and returns true, while set("c1", "tt") logs an error and
     * keeps "".
     */
    public SMPTEAttributes id = new SMPTEAttributes("id",
                    null,
                    new String[] { "style","body","div","p","region","span" },
                    "") {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Any string is accepted on six elements including region; the default is the literal
     * "dorsafenDefault".
     */
    public SMPTEAttributes backgroundColor = new SMPTEAttributes("backgroundColor",
                    null,
                    new String[] { "style","body","div","p","region","span" },
                    "dorsafenDefault") {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Both lists are null, so validate accepts every value on every element and set always returns
     * true. The default "32 15" is kept as one string.
     */
    public SMPTEAttributes cellResolution = new SMPTEAttributes("cellResolution",
                    null,
                    null,
                    "32 15") {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Any value passes on style, span, set or p. The element list leaves out body, div and region,
     * so a color given on a region is rejected and the value stays white.
     */
    public SMPTEAttributes color = new SMPTEAttributes("color",
                    null,
                    new String[] { "style","span","set","p" },
                    "white") {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Only the exact strings ltr and rtl pass, so "RTL" is rejected by the case-sensitive match;
     * allowed on style, p and span.
     */
    public SMPTEAttributes direction = new SMPTEAttributes("direction",
                    new String[] { "ltr", "rtl" },
                    new String[] { "style","p","span" },
                    "ltr" ) {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts auto or none on body, div, region, span or set. p is not in the list, so set("none",
     * "p") returns false and keeps auto.
     */
    public SMPTEAttributes display = new SMPTEAttributes("display",
                    new String[] { "auto","none" },
                    new String[] { "body","div","region","span","set" },
                    "auto") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts before, center or after on style, region or set. A value such as "centre" fails the
     * value check, and if the element is wrong as well, both failures are logged.
     */
    public SMPTEAttributes displayAlign = new SMPTEAttributes("displayAlign",
                    new String[] { "before","center","after" },
                    new String[] { "style","region","set" },
                    "before") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The only element accepted is image. Any value passes the value check, so the outcome depends
     * on the element name alone; the default is empty.
     */
    public SMPTEAttributes encoding = new SMPTEAttributes("encoding",
                    null,
                    new String[] { "image" },
                    "") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }

            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Any value, such as "80% 20%", is stored as given on style, tt, region or set. Among the
     * attributes here, only this one lists tt.
     */
    public SMPTEAttributes extent = new SMPTEAttributes("extent",
                    null,
                    new String[] { "style","tt","region","set" },
                    "auto") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is empty. Any family name passes on style, span, set or p, the same element list
     * that color, fontSize, fontStyle and fontWeight use.
     */
    public SMPTEAttributes fontFamily = new SMPTEAttributes("fontFamily",
                    null,
                    new String[] { "style","span","set","p" },
                    "") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default "6%" is kept as text. Values are not parsed, so "1c" and "abc" are stored alike
     * when the element is allowed.
     */
    public SMPTEAttributes fontSize = new SMPTEAttributes("fontSize",
                    null,
                    new String[] { "style","span","set","p" },
                    "6%") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Three values pass: normal, italic and oblique. Anything else, or an element outside style,
     * span, set and p, keeps the previous value.
     */
    public SMPTEAttributes fontStyle = new SMPTEAttributes("fontStyle",
                    new String[] { "normal","italic","oblique" },
                    new String[] { "style","span","set","p" },
                    "normal") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Only normal and bold pass, so a numeric weight such as "700" is rejected and the weight
     * stays normal.
     */
    public SMPTEAttributes fontWeight = new SMPTEAttributes("fontWeight",
                    new String[] { "normal", "bold" },
                    new String[] { "style","span","set","p" },
                    "normal") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * As with cellResolution, no list restricts it, so set never fails; the default is empty.
     */
    public SMPTEAttributes image = new SMPTEAttributes("image",
                    null,
                    null,
                    "") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Same unrestricted shape as image: every value on every element is stored, starting from an
     * empty default.
     */
    public SMPTEAttributes imageType = new SMPTEAttributes("imageType",
                    null,
                    null,
                    "") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is normal. Any value is accepted on style, p or set, but not on span, where set
     * returns false.
     */
    public SMPTEAttributes lineHeight = new SMPTEAttributes("lineHeight",
                    null,
                    new String[] { "style","p","set" },
                    "normal") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default "1.0" is a string. Values are stored without parsing, so no range check happens
     * here; allowed on style, region or set.
     */
    public SMPTEAttributes opacity = new SMPTEAttributes("opacity",
                    null,
                    new String[] { "style","region","set" },
                    "1.0") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is auto. Coordinates are taken as given on style, region or set and rejected on
     * any other element.
     */
    public SMPTEAttributes origin = new SMPTEAttributes("origin",
                    null,
                    new String[] { "style","region","set" },
                    "auto") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts visible or hidden on style, region or set; the default is hidden, so content is
     * clipped until a region says otherwise.
     */
    public SMPTEAttributes overflow = new SMPTEAttributes("overflow",
                    new String[] { "visible","hidden" },
                    new String[] { "style","region","set" },
                    "hidden") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is "0%". Any padding string, with one or several lengths, passes on style,
     * region or set.
     */
    public SMPTEAttributes padding = new SMPTEAttributes("padding",
                    null,
                    new String[] { "style","region","set" },
                    "0%") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }

            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts always or whenActive, matched case sensitively, on style, region or set, so
     * "whenactive" fails and always is kept.
     */
    public SMPTEAttributes showBackground = new SMPTEAttributes("showBackground",
                    new String[] { "always", "whenActive" },
                    new String[] { "style","region","set" },
                    "always") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Five values pass: left, center, right, start and end. Allowed on style, region, set and p;
     * the default is center.
     */
    public SMPTEAttributes textAlign = new SMPTEAttributes("textAlign",
                    new String[] { "left","center","right","start","end" },
                    new String[] { "style","region","set","p" },
                    "center") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is none. Any value passes on style, region, set or p, so a combined value such
     * as "underline lineThrough" is stored as one string.
     */
    public SMPTEAttributes textDecoration = new SMPTEAttributes("textDecoration",
                    null,
                    new String[] { "style","region","set","p" },
                    "none") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Same element list and default as textDecoration. Outline values such as a color and a
     * thickness are stored as given, without parsing.
     */
    public SMPTEAttributes textOutline = new SMPTEAttributes("textOutline",
                    null,
                    new String[] { "style","region","set","p" },
                    "none") {
            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts normal, embed or bidiOverride on style, p, span or set; region is not allowed here,
     * unlike for textAlign.
     */
    public SMPTEAttributes unicodeBidi = new SMPTEAttributes("unicodeBidi",
                    new String[] { "normal","embed","bidiOverride" },
                    new String[] { "style","p","span","set" },
                    "normal") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts visible or hidden. With seven entries, its element list is the widest here, shared
     * only with wrapOption.
     */
    public SMPTEAttributes visibility = new SMPTEAttributes("visibility",
                    new String[] { "visible","hidden" },
                    new String[] { "style","body","div","p","region","span","set" },
                    "visible") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Accepts wrap or noWrap on the same seven elements as visibility; "nowrap" is rejected
     * because matching is case sensitive.
     */
    public SMPTEAttributes wrapOption = new SMPTEAttributes("wrapOption",
                    new String[] { "wrap","noWrap" },
                    new String[] { "style","body","div","p","region","span","set" },
                    "wrap") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * Seven direction codes pass, with lrtb as the default; allowed only on style, region or set,
     * so a writingMode on p is rejected.
     */
    public SMPTEAttributes writingMode = new SMPTEAttributes("writingMode",
                    new String[] { "lrtb","rltb","tbrl","tblr","lr","rl","tb" },
                    new String[] { "style","region","set" },
                    "lrtb") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

    /**
     * The default is auto. Any value, numeric or not, is stored as text on style, region or set.
     */
    public SMPTEAttributes zIndex = new SMPTEAttributes("zIndex",
                    null,
                    new String[] { "style","region","set" },
                    "auto") {

            @Override
            public boolean set(String newValue, String elem) {

                    boolean isValid = false;

                    isValid = this.validate(newValue, elem);
                    if(isValid==true){
                            this.value = newValue;
                    }

        return isValid;
            }
            @Override
            public String get() {
                    return this.value;
            }

            @Override
            public String getDefault() {
                    return this.defaultValue;
            }
    };

}
