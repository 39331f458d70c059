/*
 * Pairs a coarse download phase with an OTGStatus condition. The constructor sets both and the
 * getters only read them back. toString prints each on its own line inside braces.
 */
package com.welvelia.android.tv.model.otg;

public class OTGDownloadInfo {
    public static enum DownloadPhase {
        IDLE,
        DOWNLOADING,
        STOPPED;
    }

    DownloadPhase state;
    OTGStatus status;

    public OTGDownloadInfo(final DownloadPhase state, final OTGStatus status) {
        this.state = state;
        this.status = status;
    }

    public DownloadPhase getState() {
        return state;
    }

    public OTGStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("{\n");
        sb.append("state: ").append(state).append("\n");
        sb.append("status: ").append(status).append("\n");
        sb.append("}");

        return sb.toString();
    }
}
