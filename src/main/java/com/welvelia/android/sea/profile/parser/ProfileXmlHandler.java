/*
 * Builds a Profile from profile XML through SAX callbacks. startDocument registers the handler's
 * Profile as the result. Each identity or channel element then appends a new entry, and a
 * userProfile element copies its attributes into the most recently seen identity. When log is set,
 * start tags with their attributes, text and end tags are echoed into it as the document is read.
 */
package com.welvelia.android.sea.profile.parser;

import com.welvelia.android.sea.common.ResponseHandler;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.sea.profile.model.Profile;

import java.util.ArrayList;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProfileXmlHandler extends ResponseHandler
{
    private Profile profile = new Profile();

    private final StringBuilder textBuffer = new StringBuilder();
    /**
     * Stays null unless a caller assigns it before parsing, and every callback checks it before
     * writing.
     */
    public StringBuilder log = null;
    /**
     * Tracks the last identity element, so a userProfile element must come after an identity
     * element to have a target.
     */
    private Identity currentIdentity = null;

    public Profile getProfile()
    {
        return profile;
    }

    public ArrayList<Identity>  getIdentities()
    {
        return profile.identities;
    }

    public ArrayList<Channel> getChannels()
    {
        return profile.channels;
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        setResult(profile);
    }

    @Override
    public synchronized void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (log != null)
        {
            log.append("<" + localName);
            for (int i = 0 ; i < attributes.getLength() ; ++i)
            {
                log.append(" ");
                log.append(attributes.getLocalName(i));
                log.append("=\"");
                log.append(attributes.getValue(i));
                log.append("\"");
            }
            log.append(">");
        }
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("identity"))
        {
            currentIdentity = new Identity(attributes.getValue("value"), attributes.getValue("type"));
            profile.identities.add(currentIdentity);
        }
        else if (localName.equals("userProfile"))
        {
            for (int i = 0 ; i < attributes.getLength() ; ++i)
            {
                try
                {
                    // Each attribute becomes a string entry keyed by its local name. A put that
                    // throws JSONException is ignored and the loop goes on.
                    currentIdentity.userProfile.put(attributes.getLocalName(i), attributes.getValue(i));
                }
                catch (JSONException e)
                {
                }
            }
        }
        else if (localName.equals("channel"))
        {
            // The flags are true only when the attribute is exactly "1"; a missing attribute or
            // the text "true" gives false.
            Channel channel = new Channel(attributes.getValue("keyword"),
                    "1".equals(attributes.getValue("subscribed")),
                    attributes.getValue("name"),
                    attributes.getValue("description"),
                    "1".equals(attributes.getValue("optinMode")));
            profile.channels.add(channel);
        }
    }

    @Override
    public synchronized void characters(char[] ch, int start, int length)
    {
        textBuffer.append(ch, start, length);
        if (log != null)
        {
            log.append(ch, start, length);
        }
    }

    @Override
    public synchronized void endElement(String uri, String localName, String qName)
    {
        super.endElement(uri, localName, qName);
        // Text gathered in characters is discarded at every end tag, so the buffer only holds text
        // read since the last closing element.
        textBuffer.setLength(0);
        if (log != null)
        {
            log.append("</" + localName + ">");
        }
    }
}
