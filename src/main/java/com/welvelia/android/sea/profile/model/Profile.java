/*
 * Parsed profile response holding identities, pending identities and channels; the constructor
 * starts each list empty so parsers can add entries directly.
 */
package com.welvelia.android.sea.profile.model;

import com.welvelia.android.sea.common.ParsedResponse;

import java.util.ArrayList;

public class Profile extends ParsedResponse
{
    public ArrayList<Identity> identities;
    public ArrayList<Identity> pendingIdentities;
    public ArrayList<Channel> channels;

    public Profile()
    {
        super();
        identities = new ArrayList<Identity>();
        pendingIdentities = new ArrayList<Identity>();
        channels = new ArrayList<Channel>();
    }
}
