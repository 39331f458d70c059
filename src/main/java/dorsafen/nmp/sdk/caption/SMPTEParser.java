/*
 * Parses a timed-text XML document, held in the inherited mXML, during construction into a list of
 * SMPTECueData, one per region, and a list of SMPTEStyling entries. parseXML hands each
 * pull-parser event first to update_parsing_state, which switches parsingState on tt, region,
 * styling and body tags. It then hands the event to update_parsing_data, which routes it to the
 * handler for that state. regionData is the shared target: region tags create it, region
 * attributes in body content select it, and markup, text or image data are written into it. Style
 * references are resolved by id against styles already parsed.
 */
package dorsafen.nmp.sdk.caption;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SMPTEParser extends NMPTimedText {

	private final static String TAG = "SMPTEParser";

    /**
     * Cue currently receiving attributes, markup and text; it is reset to null at tt, region and
     * body start tags, and every writer skips its work while it is null.
     */
    private SMPTECueData regionData = null;

	/**
	 * cellResolution of the tt element, copied into each region created after it; empty when
	 * absent.
	 */
	private String cellResolution = "";

	ParsingStateEnum parsingState = ParsingStateEnum.IDLE;
	private enum ParsingStateEnum {
		IDLE,
		PARSE_START_DOCUMENT_ATTRIBUTES,
		PARSE_REGION_ATTRIBUTES,
		PARSE_STYLING_ATTRIBUTES,
		PARSE_INLINE_ARRTIBUTES,
		}

	/**
	 * Set by a p element's space attribute and kept until another p sets it; it decides how LF and
	 * TAB elements render and whether whitespace is collapsed at </p>.
	 */
	WhiteSpaceEnum whiteSpaceMode = WhiteSpaceEnum.DEFAULT;
	private enum WhiteSpaceEnum {
		PRESERVE,
		DEFAULT
		}
	
	/**
	 * Reset to TEXT only at the start of parseXML, so once an image element is seen, every later
	 * TEXT event is stored as image data instead of being appended as text.
	 */
	SubtitleTypeEnum subtitleType = SubtitleTypeEnum.TEXT;
	private enum SubtitleTypeEnum {
		TEXT,
		IMAGE
		}


	/**
	 * One entry per region element whose first attribute is id, in document order.
	 */
	private ArrayList<SMPTECueData> mCueDataList = new ArrayList<SMPTECueData>();

	private SMPTEStyling stylingData = null;

	/**
	 * Styles in document order; a reference resolves only to styles defined earlier, and every
	 * entry with a matching id is applied in turn, with later ones overwriting same-named
	 * attributes.
	 */
	private ArrayList<SMPTEStyling> mStylingDataList = new ArrayList<SMPTEStyling>();

	/**
	 * Returns a new array on each call, but the cue objects inside it are shared with the parser.
	 */
	public SMPTECueData[] getCueDataArray() {
		return mCueDataList.toArray(new SMPTECueData[mCueDataList.size()]);
	}

	public long getDuration() {
		return mEndTime - mBeginTime;
	}

	/**
	 * Parsing finishes inside the constructor, so both lists are filled on return; a parse error
	 * keeps whatever was built up to that point.
	 */
	public SMPTEParser(NMPTimedText caption) {
		super(caption);
		parseXML();
	}

	/**
	 * Runs for each start tag inside a region element, the region tag included. A new cue is made
	 * only when the first attribute is named id; the cell resolution is applied before the id.
	 * Every attribute, id included, then passes through applyRegionAttribute, so nested elements
	 * without a leading id add their attributes to the current cue.
	 */
	private void process_region_attributes(XmlPullParser xpp ) {
		
		int numAttribs = xpp.getAttributeCount();

		for( int i = 0; i < numAttribs; i++ )
		{
			String att_name  = xpp.getAttributeName(i);
			String att_value = xpp.getAttributeValue(i);

			// Create subtitle object if there is an id attribute
			// This should be the first attribute in the region tag
			if ( i == 0 && att_name.equals("id"))
			{
				regionData = new SMPTECueData();

				if ( cellResolution.length() > 0 )
					applyRegionAttribute( "cellresolution", cellResolution, xpp.getName() );	 

				NMPLog.d( TAG, "create new regionData object =" + att_value );
				mCueDataList.add(regionData);
			}

 			applyRegionAttribute( att_name, att_value, xpp.getName() );	
		}
	}
	
	/**
	 * Handles each start tag inside styling. stylingData is reset per tag, so only an element
	 * whose first attribute is id starts a style and collects the rest. A style attribute copies
	 * the referenced style's attributes, any other attribute is stored under its own name, and
	 * attribute order decides which value wins for the same name.
	 */
	private void process_styling_attributes(XmlPullParser xpp ) {
		
		stylingData = null;

		int numAttribs = xpp.getAttributeCount();

		for( int i = 0; i < numAttribs; i++ )
		{
			String att_name  = xpp.getAttributeName(i);
			String att_value = xpp.getAttributeValue(i);

			// Create styling object if there is an id attribute
			// This should be the first attribute in the styling tag
			if ( i == 0 && att_name.equals("id"))
			{
				stylingData = new SMPTEStyling( att_value );

				NMPLog.d( TAG, "create new stylingData object =" + stylingData.getStylingId() );
				mStylingDataList.add(stylingData);
			}
			else 
			{
				if ( stylingData != null && att_name.equals("style") )
				{
					// Search for the style in the list and copy its attributes 
					for (SMPTEStyling style : mStylingDataList) {
						if ( att_value.equals( style.getStylingId()) )
						{
							for ( Map.Entry<String, String> entry : style.getStylingAttributeList().entrySet())
								stylingData.setStylingAttribute( entry.getKey().toString(), entry.getValue().toString() );
						}
					}
				}
				else
					if ( stylingData != null && !att_name.equals("style") )
						stylingData.setStylingAttribute( att_name, att_value );
			}
		}
	}

	/**
	 * Only the tt element itself is read; other tags seen in this state are ignored.
	 */
	private void process_document_start_attributes(XmlPullParser xpp ) {
		
		if( xpp.getName().equals("tt") )
		{
			int numAttribs = xpp.getAttributeCount();

			for( int i = 0; i < numAttribs; i++ )
			{
				String att_name  = xpp.getAttributeName(i);
				String att_value = xpp.getAttributeValue(i);

				if ( att_name.equals("cellResolution"))
				{
					cellResolution = att_value;
					NMPLog.i( TAG, "cellResolution=" + cellResolution );
				}
			}
		}
	}

	/**
	 * Copies the attributes of styles referenced from body, div, p or style tags into the current
	 * cue, passing the tag name along with each value.
	 */
	private void process_styling_objects(XmlPullParser xpp ) {

		if( xpp.getName().equals("body") ||
			xpp.getName().equals("div") ||
			xpp.getName().equals("p") || 
			xpp.getName().equals("style"))		
		{
			int numAttribs = xpp.getAttributeCount();
	
			for( int i = 0; i < numAttribs; i++ )
			{
				String att_name  = xpp.getAttributeName(i);
				String att_value = xpp.getAttributeValue(i);
 	
				// Apply the attributes of the referenced style to the region
				if ( att_name.equals("style") )
				{
					// Search for the style in the list and copy its attributes 
					for (SMPTEStyling style : mStylingDataList) {
						if ( att_value.equals( style.getStylingId()) )
						{
							for ( Map.Entry<String, String> entry : style.getStylingAttributeList().entrySet())
								applyRegionAttribute( entry.getKey().toString(), entry.getValue().toString(), xpp.getName() );								
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds inline markup as HTML-like text in the current cue: b, i and u become opening tags,
	 * and br becomes <br/>. p and span become an opening tag carrying each attribute that
	 * SMPTEAttributes recognizes, written as name="value" with a space on both sides. A span's
	 * style reference is also expanded into the referenced style's attributes; closing tags come
	 * from process_region_data_end_tag.
	 */
	private void process_inline_attributes_text(XmlPullParser xpp ) {

	    if( xpp.getName().equals("b") ||
			xpp.getName().equals("i") || 
			xpp.getName().equals("u")  )
        {
	    	regionData.appendText("<" + xpp.getName() + ">");
		}
	    
	    if( xpp.getName().equals("br") )
	    {
    		regionData.appendText("<br/>");
    	}

	    if( xpp.getName().equals("p") || 
			xpp.getName().equals("span")  )
        {
	    	regionData.appendText("<" + xpp.getName() );

	   		int numAttribs = xpp.getAttributeCount();

        	for( int i = 0; i < numAttribs; i++ )
        	{
            	String att_name  = xpp.getAttributeName(i);
            	String att_value = xpp.getAttributeValue(i);            	

           		if ( SMPTEAttributes.attributes.toName(att_name.toUpperCase()) != SMPTEAttributes.attributes.NOVALUE )
           		{
                	regionData.appendText(" " + att_name + "=\"" + att_value + "\" ");
           		}

           		// get the attributes from the styling list
           		if ( xpp.getName().equals("span") &&
           			 att_name.equalsIgnoreCase("style")  )
           		{
					// Search for the style in the list and copy its attributes 
					for (SMPTEStyling style : mStylingDataList) {
						if ( att_value.equals( style.getStylingId()) )
						{
							for ( Map.Entry<String, String> entry : style.getStylingAttributeList().entrySet())
							{
		                		regionData.appendText(" " + entry.getKey()+ "=\"" + entry.getValue() + "\" ");
							}
						}
					}           			           			  
           		}
           		
           		// set the white space mode for the paragraph
           		if ( xpp.getName().equals("p") &&
           			 att_name.equalsIgnoreCase("space")  )
           		{
           			// The value retain, in any case, selects PRESERVE; any other value of space
           			// selects DEFAULT.
           			if ( att_value.equalsIgnoreCase("retain") )
           			{    
           				whiteSpaceMode = WhiteSpaceEnum.PRESERVE;
           				NMPLog.d( TAG, "whiteSpaceMode = PRESERVE" );
           			}
           			else
           			{
           				whiteSpaceMode = WhiteSpaceEnum.DEFAULT;
           				NMPLog.d( TAG, "whiteSpaceMode = DEFAULT" );
           			}
           		}           			           			  
        	}

        	regionData.appendText(">");
        }
	}

	/**
	 * An image element switches the parser to image mode for the rest of the document and copies
	 * only its imagetype and encoding attributes to the cue; the payload arrives later as a TEXT
	 * event.
	 */
	private void process_inline_attributes_image(XmlPullParser xpp ) {
	    
		subtitleType = SubtitleTypeEnum.IMAGE;

		// get all attributes of the image element
		for( int i = 0; i < xpp.getAttributeCount(); i++ )
		{
			String att_name  = xpp.getAttributeName(i);
			String att_value = xpp.getAttributeValue(i);
			
			if ( att_name.equalsIgnoreCase("imagetype"))
				applyRegionAttribute( att_name, att_value, xpp.getName() );
					
			if ( att_name.equalsIgnoreCase("encoding") )
				applyRegionAttribute( att_name, att_value, xpp.getName() );
        }
	}

	/**
	 * A region attribute on body, div, p or span makes the first cue with that id the current one
	 * before this same tag's markup and styles are written, so the tag lands in its own region. An
	 * unknown id keeps the previous cue, which is null right after <body>.
	 */
	private void process_region_data_start_tag(XmlPullParser xpp ) {
	    
		if( xpp.getName().equals("body") ||
			xpp.getName().equals("div")||
			xpp.getName().equals("p") ||
			xpp.getName().equals("span") )
		{
	        for( int i = 0; i < xpp.getAttributeCount(); i++ )
	        {
	        	String att_name  = xpp.getAttributeName(i);
	        	String att_value = xpp.getAttributeValue(i);

	            if ( att_name.equals("region") )
	            {
					for (SMPTECueData data : mCueDataList) {					
	            	
		            	if ( att_value.equals( data.id.get() ))
		            	{
			            	regionData = data;
			            	
			        		NMPLog.d( TAG, "regionData region match found id =" + regionData.id.get() );

			        		// There is a match - stop searching the region list
			        		break;
		            	}
	            	}
	            }
	        }
		}

	    if ( regionData != null )
	    {
	    	if ( xpp.getName().equals("image") )
	    		process_inline_attributes_image( xpp );
	    	else
	    	{
	    		process_inline_attributes_text( xpp );
	    		process_styling_objects( xpp );
	    	}
	    }
	}

	/**
	 * LF and TAB elements render as a single space in DEFAULT mode, and as <BR/> or eight spaces
	 * in PRESERVE mode. Closing b, i, u, p and span tags are appended, and the closing p is added
	 * before the whitespace collapse.
	 */
	private void process_region_data_end_tag(XmlPullParser xpp ) {
            
        if (regionData != null) 
        {
        	if( xpp.getName().equalsIgnoreCase("LF"))
        	{
        		if ( whiteSpaceMode == WhiteSpaceEnum.DEFAULT )
            		regionData.appendText(" ");
            	else
            		regionData.appendText("<BR/>");
        	}
		
        	if( xpp.getName().equalsIgnoreCase("TAB"))
        	{
        		if ( whiteSpaceMode == WhiteSpaceEnum.DEFAULT )
            		regionData.appendText(" ");
            	else
            		regionData.appendText("        ");
        	}
        	
        	if( xpp.getName().equalsIgnoreCase("b") ||
    			xpp.getName().equalsIgnoreCase("i") || 
    			xpp.getName().equalsIgnoreCase("u") || 
    			xpp.getName().equalsIgnoreCase("p") || 
    			xpp.getName().equalsIgnoreCase("span"))
	        {
        		regionData.appendText("</" + xpp.getName() + ">");
        	}

        	if( xpp.getName().equalsIgnoreCase("p"))
        	{
        		if ( whiteSpaceMode == WhiteSpaceEnum.DEFAULT )
        		{
        			// Collapse runs of whitespace and set the regionData.text object
            		String tmp = regionData.getTextHtml();
            		// In DEFAULT mode each </p> collapses every whitespace run in the cue's whole
            		// HTML text, so a line break followed by three spaces becomes one space.
            		tmp = tmp.replaceAll("\\s+", " ");
            		regionData.setText( tmp );
        		}
        	}
        }
	}

	/**
	 * In text mode the event's text is appended to the current cue; in image mode it is stored as
	 * the image attribute, and since getName returns null for a text event, the tag passed is
	 * null.
	 */
	private void process_region_data_text_tag(XmlPullParser xpp ) {

	        if (regionData != null) 
	        {
	        	if ( subtitleType == SubtitleTypeEnum.TEXT )
	        		regionData.appendText(xpp.getText());
	        	else
	        		if ( subtitleType == SubtitleTypeEnum.IMAGE )
	        		{
	        			// Store the image data in the region
	        			applyRegionAttribute( "image", xpp.getText(), xpp.getName() );
	        		}
	        }
	}

	/**
	 * Routes an event by parsingState: IDLE drops it, the tt, region and styling states act only
	 * on start tags, and inside body each of start tags, text and end tags has its own handler.
	 */
	private void update_parsing_data(XmlPullParser xpp, int eventType )
	{
		switch ( parsingState )
		{
			case IDLE:
			break;
			
			case PARSE_START_DOCUMENT_ATTRIBUTES:
			{
				if ( eventType == XmlPullParser.START_TAG )
					process_document_start_attributes( xpp );
			}
			break;

			case PARSE_REGION_ATTRIBUTES:
			{
				if ( eventType == XmlPullParser.START_TAG )
					process_region_attributes( xpp );
			}
			break;

			case PARSE_STYLING_ATTRIBUTES:
			{
				if ( eventType == XmlPullParser.START_TAG )
					process_styling_attributes( xpp );
			}
			break;

			case PARSE_INLINE_ARRTIBUTES:
			{
				switch ( eventType )
				{
					case XmlPullParser.START_TAG:
					{
						process_region_data_start_tag( xpp );
					}
					break;

					case XmlPullParser.TEXT:
					{
						process_region_data_text_tag( xpp );
					}
					break;

					case XmlPullParser.END_TAG:
					{
						process_region_data_end_tag( xpp );
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Start tags switch state by case-sensitive name and clear the object that state builds. A
	 * closing tt, region, styling or body, compared ignoring case, returns to IDLE, so tags after
	 * a closed section and before the next section tag are ignored.
	 */
	private void update_parsing_state(XmlPullParser xpp, int eventType )
	{
		switch ( eventType )
		{
			case XmlPullParser.START_TAG:
			{               
				if ( xpp.getName().equals("tt"))                
				{
					regionData = null;
					parsingState = ParsingStateEnum.PARSE_START_DOCUMENT_ATTRIBUTES;
				}

				if ( xpp.getName().equals("region"))                
				{
					regionData = null;
					parsingState = ParsingStateEnum.PARSE_REGION_ATTRIBUTES;
				}

				if ( xpp.getName().equals("styling"))                
				{
					stylingData = null;
					parsingState = ParsingStateEnum.PARSE_STYLING_ATTRIBUTES;
				}

				if( xpp.getName().equals("body"))                
				{
					regionData = null;
					parsingState = ParsingStateEnum.PARSE_INLINE_ARRTIBUTES;
				}
			}
			break;

			case XmlPullParser.END_TAG:
			{
				if ( xpp.getName().equalsIgnoreCase("tt") ||
					 xpp.getName().equalsIgnoreCase("region") || 
					 xpp.getName().equalsIgnoreCase("styling") ||
					 xpp.getName().equalsIgnoreCase("body"))
				{
					parsingState = ParsingStateEnum.IDLE;
				}
			}
			break;
		}
	}

	private void parseXML() {

		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			// Namespace awareness makes getName and getAttributeName return local names, so
			// prefixed tags and attributes such as tts:color match the bare names compared
			// throughout.
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser xpp = xmlFactoryObject.newPullParser();

			xpp.setInput(new StringReader(mXML));

			int eventType = xpp.getEventType();
			
			subtitleType = SubtitleTypeEnum.TEXT;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				
				case XmlPullParser.START_TAG: {               

					// State is updated before data on both start and end tags, so an opening
					// section tag is handled by its own state while its closing tag, already in
					// IDLE, is not.
					update_parsing_state( xpp, eventType );
					update_parsing_data( xpp, eventType );
				}
					break;

				case XmlPullParser.TEXT: {                

					update_parsing_data( xpp, eventType );
				}
					break;			
				case XmlPullParser.END_TAG: {                

					update_parsing_state( xpp, eventType );
					update_parsing_data( xpp, eventType );
				}					
					break;
				}

				eventType = xpp.next();
			}

		} catch (IOException e) {
			// Parse errors are logged and parsing stops; cues and styles built so far are kept.
			NMPLog.e(TAG, "Error parsing XML: " + e);
		} catch (XmlPullParserException e) {
			NMPLog.e(TAG, e.getMessage());
		}

		// mXML is cleared after parsing, success or not, so the document cannot be parsed a second
		// time.
		mXML = null;
	}

	/**
	 * Writes one attribute into the matching field of the current cue, matching the name ignoring
	 * case through SMPTEAttributes, and passes the tag along with the value. With no current cue
	 * it only logs, and names that hit no case are logged as not found.
	 */
	private void applyRegionAttribute(String name, String value, String tag) {
			
		NMPLog.d( TAG, "applyAttribute name=" + name + " value=" + value + " tag=" + tag + " regionId=" + (regionData != null ? regionData.id.get() : null) );

		if ( regionData != null )
		{
			switch (SMPTEAttributes.attributes.toName(name.toUpperCase())) {

			case BACKGROUNDCOLOR:
				regionData.backgroundColor.set(value, tag);
				break;
			case CELLRESOLUTION:
				regionData.cellResolution.set(value, tag);
				break;
			case COLOR:
				regionData.color.set(value, tag);
				break;
			case DIRECTION:
				regionData.direction.set(value, tag);
				break;
			case DISPLAY:
				regionData.display.set(value, tag);
				break;
			case DISPLAYALIGN:
				regionData.displayAlign.set(value, tag);
				break;
			case ENCODING:
				regionData.encoding.set(value, tag);
				break;
			case EXTENT:
				regionData.extent.set(value, tag);
				break;
			case FONTFAMILY:
				regionData.fontFamily.set(value, tag);
				break;
			case FONTSIZE:
				regionData.fontSize.set(value, tag);
				break;
			case FONTSTYLE:
				regionData.fontStyle.set(value, tag);
				break;
			case FONTWEIGHT:
				regionData.fontWeight.set(value, tag);
				break;
			case ID:
				regionData.id.set(value, tag);
				break;
			case IMAGE:
				regionData.image.set(value, tag);
				break;
			case IMAGETYPE:
				regionData.imageType.set(value, tag);
				break;
			case LINEHEIGHT:
				regionData.lineHeight.set(value, tag);
				break;
			case OPACITY:
				regionData.opacity.set(value, tag);
				break;
			case ORIGIN:
				regionData.origin.set(value, tag);
				break;
			case OVERFLOW:
				regionData.overflow.set(value, tag);
				break;
			case PADDING:
				regionData.padding.set(value, tag);
				break;
			case SHOWBACKGROUND:
				regionData.showBackground.set(value, tag);
				break;
			case TEXTALIGN:
				regionData.textAlign.set(value, tag);
				break;
			case TEXTDECORATION:
				regionData.textDecoration.set(value, tag);
				break;
			case TEXTOUTLINE:
				regionData.textOutline.set(value, tag);
				break;
			case UNICODEBIDI:
				regionData.unicodeBidi.set(value, tag);
				break;
			case VISIBILITY:
				regionData.visibility.set(value, tag);
				break;
			case WRAPOPTION:
				regionData.wrapOption.set(value, tag);
				break;
			case WRITINGMODE:
				regionData.writingMode.set(value, tag);
				break;
			case ZINDEX:
				regionData.zIndex.set(value, tag);
				break;
			default:
				NMPLog.w( TAG, "name: " + name + " Not Found" );
				break;
			}
		}
	}
}
