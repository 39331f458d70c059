/*
 * Keeps the current session id and its background flag in a private preferences file, guarded by
 * one static lock, and archives by pruning a second preferences file down to the current session's
 * record. Once that file is pruned, archiving hands off to the subclass's saveElements. Subclasses
 * supply listing, ending and element saving. escapeXml is a standalone helper that uses no stored
 * state.
 */
package com.welvelia.android.sea.data.session;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public abstract class BaseSessionStore {

    private static final Logger log = LoggerFactory.getLogger(BaseSessionStore.class);

    /**
     * Static, so every instance of every subclass shares it; the four current-session methods lock
     * on it so their edit-and-apply steps do not interleave.
     */
    protected static final Object lock = new Object();

    public void saveSession(Context ctx, String session, boolean background) {
        synchronized (lock) {
            SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.putString("session", session);
            e.putBoolean("background", background);
            e.apply();
        }
    }

    public String getSession(Context ctx) {
        synchronized (lock) {
            SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            // Returns null when no session has been saved or after clearSession.
            return p.getString("session", null);
        }
    }

    public boolean isBackground(Context ctx) {
        synchronized (lock) {
            SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            // Defaults to false when nothing is stored.
            return p.getBoolean("background", false);
        }
    }

    public void clearSession(Context ctx) {
        synchronized (lock) {
            SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.remove("session");
            e.remove("background");
            e.apply();
        }
    }

    public void archiveSession(Context ctx) {
        // Runs outside the lock; getSession takes the lock only for this read.
        String session = getSession(ctx);

        SharedPreferences p = ctx.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        String lastSession = null;
        if (session != null) {
            // The sessions file is keyed by session id, so this fetches the current session's
            // serialized record, if there is one.
            lastSession = p.getString(session, null);
        }

        // Clearing drops every archived record and only the current one is put back below, so with
        // no current session the file ends up empty.
        e.clear();

        if (lastSession != null) {
            e.putString(session, lastSession);
        }

        e.apply();

        // Lets the subclass rewrite its element store only after the session file has been pruned.
        saveElements(ctx);
    }

    /**
     * Replaces '<', '&', '>', '#' and characters outside printable ASCII with "c(code)".
     */
    public String escapeXml(String input) {
        if (input == null) {
            return null;
        }

        // Created only at the first character that needs replacing, copying the untouched prefix
        // then; input with nothing to replace is returned as the same String object. Example:
        // "a<b" becomes "ac(60)b".
        StringBuffer sb = null;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Code points below 32 and above '~' (126) count as non-printable, so tab and newline
            // are replaced too.
            if (c == '<' || c == '&' || c == '>' || c == '#' || c > '~' || c < 32) {
                if (sb == null) {
                    sb = new StringBuffer();
                    sb.append(input.substring(0, i));
                }
                sb.append("c(" + ((int) c) + ")");
            } else if (sb != null) {
                sb.append(c);
            }
        }

        if (sb != null) {
            return sb.toString();
        }

        return input;
    }

    public abstract ArrayList<?> listSessions(Context context);
    public abstract void endSession(Context ctx);
    public abstract void saveElements(Context ctx);

}
