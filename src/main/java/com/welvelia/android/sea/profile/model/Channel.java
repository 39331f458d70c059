/*
 * Holds one subscription channel and converts lists of channels to and from a flat string.
 * encodeChannels writes each channel as five fields joined by '#' and joins the channels with ';'.
 * decodeChannels splits the string the same way and rebuilds Channel objects, so a decoded channel
 * starts with initiallySubscribed equal to its stored subscribed value.
 */
package com.welvelia.android.sea.profile.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel whose subscribed flag may change, while initiallySubscribed keeps the value the server
 * last acknowledged, so comparing the two shows whether the user changed it.
 */
public class Channel
{
    public boolean initiallySubscribed;

    public final String keyword;
    public boolean subscribed;
    public final String name;
    public final String description;
    public final boolean optinMode;

    public Channel(String keyword, boolean subscribed, String name, String description, boolean optinMode)
    {
        super();
        this.keyword = keyword;
        this.subscribed = subscribed;
        // Both flags start equal, so a new or decoded channel reads as unchanged until subscribed
        // is edited.
        initiallySubscribed = subscribed;
        this.name = name;
        this.description = description;
        this.optinMode = optinMode;
    }

    @Override
    public String toString()
    {
        // Return an empty string
        return "";
    }

    /** encode a list of channels into a string */
    public static String encodeChannels(List<Channel> channels)
    {
        StringBuilder sb = new StringBuilder();
        for (Channel channel : channels)
        {
            // A separator is written only between channels, so a single channel encodes as
            // 'kw#true#Name#Desc#false' with no ';'.
            if (sb.length() > 0)
            {
                sb.append(";");
            }
            sb.append(channel.keyword);
            sb.append("#");
            sb.append(channel.subscribed);
            sb.append("#");
            sb.append(channel.name);
            sb.append("#");
            sb.append(channel.description);
            sb.append("#");
            sb.append(channel.optinMode);
        }
        return sb.toString();
    }

    /** decode a string into a Channel list */
    public static ArrayList<Channel> decodeChannels(String channels)
    {
        ArrayList<Channel> result = null;
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (channels != null && channels.length() > 0)
        {
            result = new ArrayList<Channel>();
            String[] items = channels.split(";");
            for (String item : items)
            {
                if (item != null && item.length() > 0)
                {
                    String[] values = item.split("#");
                    // Items that do not split into exactly five fields are skipped silently.
                    // parseBoolean yields true only for 'true' in any letter case, so any other
                    // flag text becomes false.
                    if (values != null && values.length == 5)
                    {
                        Channel channel = new Channel(values[0], Boolean.parseBoolean(values[1]), values[2], values[3],
                                Boolean.parseBoolean(values[4]));
                        result.add(channel);
                    }
                }
            }
        }
        return result;
    }
}
