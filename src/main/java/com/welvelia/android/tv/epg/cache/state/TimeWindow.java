/*
 * Holds a start and an end value without checking their order; subclasses can change the protected
 * fields.
 */
package com.welvelia.android.tv.epg.cache.state;

public class TimeWindow {

    protected long start;
    protected long end;

    public TimeWindow(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

}
