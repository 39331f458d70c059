/*
 * Groups SFRStream objects under one source type, which defaults to DEVICE, alongside an optional
 * extras map. The Builder sets the type and appends streams one at a time, creating the list on
 * first use, and build returns the instance it has been editing.
 */
package com.welvelia.android.tv.model.common;

import java.util.ArrayList;
import java.util.Map;

public class StreamGroup{

    protected SFRStream.SourceType type = SFRStream.SourceType.DEVICE;
    protected ArrayList<SFRStream> streams;
    protected Map<String, Object> extras;

    @Override
    public String toString() {
        // Streams are printed back to back with no separator between them, and a group that never
        // received a stream prints "streams=NULL".
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getSimpleName()).append("{");
        if (type != null) {
            buf.append(type.name()).append(", ");
        }
        if (streams != null) {
            for (int i = 0; i < streams.size(); i++) {
                buf.append("stream[" + i + "]=").append(streams.get(i));
            }
        } else {
            buf.append("streams=NULL");
        }
        buf.append(", hasExtras=").append(this.hasExtras());
        buf.append("}");
        return buf.toString();

    }

    public SFRStream.SourceType getType() {
        return type;
    }

    public ArrayList<SFRStream> getStreams() {
        // Returns the live list, not a copy, or null when no stream was ever added.
        return this.streams;
    }


    public boolean hasExtras() {
        // False both for a null map and for an empty one.
        return ((extras != null) && (extras.size() > 0));
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private StreamGroup group;

        protected Builder() {
            group = new StreamGroup();
        }

        public StreamGroup build() {

            return group;
        }

        public Builder setType(SFRStream.SourceType type) {
            group.type = type;
            return this;
        }

        public Builder addStream(SFRStream stream) {
            // The list is created on the first call, so a group built without streams holds null,
            // not an empty list.
            if (group.streams == null)
                group.streams = new ArrayList<>();
            group.streams.add(stream);
            return this;

        }
    }

}
