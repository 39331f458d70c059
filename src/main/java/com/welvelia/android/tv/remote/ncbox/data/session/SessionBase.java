/*
 * Empty common supertype for live and VOD sessions.
 */
package com.welvelia.android.tv.remote.ncbox.data.session;

public abstract class SessionBase {

}
