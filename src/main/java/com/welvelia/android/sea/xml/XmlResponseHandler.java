package com.welvelia.android.sea.xml;

import com.welvelia.android.sea.common.ResponseHandler;
import com.welvelia.android.sea.error2.ResponseData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects element text into a per-instance buffer and hands a fresh ResponseData to the superclass when
 * each document starts.
 */
public class XmlResponseHandler extends ResponseHandler {
    
    /**
     * Per instance, so each handler appends to and clears only its own buffer.
     */
    protected final StringBuilder charBuffer = new StringBuilder();
    
    private ResponseData result = new ResponseData();
    
    public ResponseData getResult() {
        return result;
    }
    
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        setResult(result);
    }

    @Override
    public synchronized void startElement(String uri, String localName, String qName,
            Attributes attrs) {
        super.startElement(uri, localName, qName, attrs);
    }
    
    @Override
    public synchronized void characters(char[] ch, int start, int length) {
        charBuffer.append(ch, start, length);
    }
    
    @Override
    public synchronized void endElement(String uri, String localName, String name) {
        super.endElement(uri, localName, name);
        // Cleared only after super.endElement, so the text gathered since the last element end is
        // still there during that call.
        charBuffer.setLength(0);
    }
}
