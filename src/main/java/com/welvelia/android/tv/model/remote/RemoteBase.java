/*
 * Empty class: it has no state or behaviour, so only its type is usable.
 */
package com.welvelia.android.tv.model.remote;

public class RemoteBase {
}
