/*
 * SAX handler that collects a data sheet title and its paragraphs from XML, plus static helpers
 * that build help HTML from theme resources. startElement opens the sheet or a paragraph from
 * attributes, characters accumulates text, and endElement stores the trimmed text as the current
 * paragraph's body or appends the finished paragraph to the sheet. The static helpers cache their
 * strings in static fields on the first call, so later calls ignore the Context passed in and do
 * not pick up changed resources.
 */
package com.welvelia.android.theme.help.datasheet;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.SystemBarPadding;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DataSheetParser extends DefaultHandler {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DataSheetParser.class);

	private static String cachedHtml = null;
	private static String cachedTitle = null;
	private static String cachedCssHead = null;

	/**
	 * Shared by all elements and cleared at every end tag, so a body's text must not span child
	 * elements.
	 */
	private final StringBuilder textBuffer = new StringBuilder();
	private Sheet currentSheet = new Sheet();
	private Paragraph currentParagraph;

	private class Sheet {
		protected String title;
		protected List<Paragraph> paragraphs = new LinkedList<>();
	}

	private class Paragraph {
		protected String title;
		protected String body;
		protected String imageId;
	}

	@Override
	public synchronized void startElement( String namespaceURI, String localName, String qName, Attributes atts ) {
		if( localName.equals( "DataSheetParagraphList" ) ) {
			currentSheet.title = atts.getValue( "title" );
			if( currentSheet.title != null ) {
				// Upper-cased with the device's default locale, so the result depends on that
				// locale.
				currentSheet.title = currentSheet.title.toUpperCase( Locale.getDefault() );
			}
		} else if( localName.equals( "DataSheetParagraph" ) ) {
			currentParagraph = new Paragraph();
			currentParagraph.title = atts.getValue( "title" );
			currentParagraph.imageId = atts.getValue( "imageId" );
		}
	}

	@Override
	public synchronized void endElement( String namespaceURI, String localName, String qName ) {
		if( localName.equals( "DataSheetParagraph" ) ) {
			currentSheet.paragraphs.add( currentParagraph );
			currentParagraph = null;
		} else if( localName.equals( "body" ) ) {
			// Requires an enclosing DataSheetParagraph, since currentParagraph is null outside
			// one.
			currentParagraph.body = textBuffer.toString().trim();
		}
		// Runs after every end tag, so text between sibling elements never leaks into the next
		// body.
		textBuffer.setLength( 0 );
	}

	@Override
	public synchronized void characters( char[] ch, int start, int length ) {
		textBuffer.append( ch, start, length );
	}

	public static String getHelpHtml( Context context ) {
		if( cachedHtml == null ) {
			// Builds a full page from the cached CSS head followed by a centered default
			// assistance message, closed with the html end tag.
			cachedHtml = getCssHead( context ) + "<center><h3><b>" + context.getString( R.string.theme_assistance_default ) + "</b></h3></center></html>";
		}

		return cachedHtml;
	}

	public static String getCssHead( Context context ) {
		if( cachedCssHead == null ) {
			// One font size is used for every heading level and the body, and h3 shares the body's
			// text color.
			String cssFontSize = String.valueOf( context.getResources().getInteger( R.integer.theme_help_assistance_css_text_size ) );
			String cssColorH1 = SystemBarPadding.toHexColor( ContextCompat.getColor( context, R.color.theme_color_normal_h1 ) );
			String cssColorH2 = SystemBarPadding.toHexColor( ContextCompat.getColor( context, R.color.theme_color_normal_h2 ) );
			String cssColorH3 = SystemBarPadding.toHexColor( ContextCompat.getColor( context, R.color.theme_color_text ) );
			String cssColorBody = SystemBarPadding.toHexColor( ContextCompat.getColor( context, R.color.theme_color_text ) );
			// The format string receives four color and size pairs, in the order h1, h2, h3, body.
			cachedCssHead = context.getString( R.string.theme_assistance_head_without_title,
				cssColorH1, cssFontSize, cssColorH2, cssFontSize, cssColorH3, cssFontSize, cssColorBody, cssFontSize );
		}
		return cachedCssHead;
	}


}
