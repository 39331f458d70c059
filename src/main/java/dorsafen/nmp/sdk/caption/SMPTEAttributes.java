/*
 * Base for caption style attributes. Each one holds a current value that starts at its default,
 * plus optional lists of allowed values and allowed elements, and validate checks a candidate
 * against both lists. A null list skips that check. The nested enum maps attribute names to
 * constants and returns NOVALUE for names it does not know.
 */
package dorsafen.nmp.sdk.caption;

import java.util.Arrays;

import dorsafen.nmp.sdk.NMPLog;

public abstract class SMPTEAttributes implements ISMPTEAttribute {

    /**
     * Allowed values; null means any value passes.
     */
    String [] values;
    /**
     * Element names the attribute may appear on; null means any element passes.
     */
    String [] appliesTo;
    String defaultValue, value;
    private String objectName;
    private static final String TAG = "SMPTEAttributes";

    public SMPTEAttributes(String objName, String values[], String appliesto[], String  defvalue) {
    	 this.values = values;
    	 this.appliesTo = appliesto;
    	 this.value = defvalue;
         this.defaultValue = defvalue;
         this.objectName = objName;
    }

    /**
     * Both checks run and are logged separately, so one call can log two errors, and the result is
     * true only when both pass. Matching is exact and case sensitive through String.equals.
     */
    public boolean validate(String value, String appliesto) {
    	boolean isValidValue = true;
    	boolean isValidElement = true;
    	if (this.values != null) {
    		isValidValue = Arrays.asList(this.values).contains(value);
    	}

    	if (this.appliesTo != null) {
    		isValidElement = Arrays.asList(this.appliesTo).contains(appliesto);
    	}

    	if (isValidValue == false) {
    		NMPLog.e(TAG, "ERROR validate value \""+ value +"\" not found in values list for object "+ this.objectName);
    	}
    	if (isValidElement == false) {
    		NMPLog.e(TAG, "ERROR validate appliesTo \""+ appliesto +"\" not found in appliesTo list for object "+ this.objectName);
    	}
    	if ((isValidValue == true) && (isValidElement == true)) {
    		NMPLog.d(TAG, "validate OK value=\""+ value +"\" elem=\""+ appliesto +"\" for object "+ this.objectName);
    	}
        return isValidValue && isValidElement;
    }

    public enum attributes {
            ID,
            ENCODING,
            BACKGROUNDCOLOR,
            CELLRESOLUTION,
            COLOR,
            DIRECTION,
            DISPLAY,
            DISPLAYALIGN,
            EXTENT,
            FONTFAMILY,
            FONTSIZE,
            FONTSTYLE,
            FONTWEIGHT,
            IMAGE,
            IMAGETYPE,
            LINEHEIGHT,
            OPACITY,
            ORIGIN,
            OVERFLOW,
            PADDING,
            SHOWBACKGROUND,
            TEXTALIGN,
            TEXTDECORATION,
            TEXTOUTLINE,
            UNICODEBIDI,
            VISIBILITY,
            WRAPOPTION,
            WRITINGMODE,
            ZINDEX,
            NOVALUE;

    		/**
    		 * valueOf needs the exact upper-case constant name, for example "FONTSIZE".
    		 * "fontSize", null or an unknown name ends up in the catch and yields NOVALUE.
    		 */
    		public static attributes toName(String whichAttribute){

    			try
                {
    				return valueOf(whichAttribute);
                }
                catch (Exception e)
                {
                	return NOVALUE;
                }
    		}
    };

}
