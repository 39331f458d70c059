/*
 * Pairs a channel with its list of EPG programs. The list is assembled through a Builder that
 * edits one instance in place and returns that same instance from build. Reads go through index
 * access that falls back to SFREpgProgram.UNAVAILABLE, and the builder's list operations create
 * the list on first add.
 */
package com.welvelia.android.tv.model.epg;

import com.welvelia.android.tv.model.esg.SFRChannel;

import java.util.ArrayList;
import java.util.List;

public class EpgChannelPrograms {

    //==== Variables ====

    SFRChannel channel;

    List<SFREpgProgram> programs;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(getClass().getSimpleName()).append("={");
        sb.append(" channel=").append(channel);
        sb.append(" programs=").append(programs == null ? "NULL" : programs.size());
        sb.append("}");
        return sb.toString();
    }

    public SFRChannel getChannel() {
        return channel;
    }

    public List<SFREpgProgram> getPrograms()  {
        return programs;
    }
    /**
     * Returns the shared UNAVAILABLE placeholder for a negative index, a missing list or an index
     * past the end; with three programs, index 3 gives UNAVAILABLE.
     */
    public SFREpgProgram getProgram(final int pProgramIndex) {
        if (pProgramIndex >= 0 && programs != null && programs.size() > pProgramIndex) {
            return programs.get(pProgramIndex);
        }
        return SFREpgProgram.UNAVAILABLE;
    }

    public int getProgramCount() { return programs != null ? programs.size() : 0; }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder builderOf(final EpgChannelPrograms pChannelPrograms) {
        return new Builder(pChannelPrograms);
    }

    public static class Builder {

        private EpgChannelPrograms value;

        protected Builder() {
            value = new EpgChannelPrograms();
        }

        /**
         * Keeps a reference to the given object, so every builder call made after builderOf
         * changes that existing instance rather than a copy.
         */
        protected Builder(final EpgChannelPrograms pValue) {
            value = pValue;
        }

        public EpgChannelPrograms build() {
            return value;
        }

        /**
         * A channel with an empty but non-null program list still counts as valid.
         */
        public boolean isValid() {
            return (value.channel != null && value.programs != null);
        }

        /**
         * The caller's list is stored as is, so later addProgram, insertProgram or addAllPrograms
         * calls add to that same list.
         */
        public Builder withPrograms(final List<SFREpgProgram> pPrograms) {
            value.programs = pPrograms;
            return this;
        }

        public Builder withChannel(final SFRChannel pChannel) {
            value.channel = pChannel;
            return this;
        }

        public Builder addProgram(final SFREpgProgram pProgram) {
            if (value.programs == null) {
                value.programs = new ArrayList<SFREpgProgram>();
            }
            value.programs.add(pProgram);
            return this;
        }

        /**
         * Unlike the outer getProgram this has no guard, so a missing list or an out-of-range
         * index throws.
         */
        public SFREpgProgram getProgram(final int pIndex) {
            return value.programs.get(pIndex);
        }

        public Builder insertProgram(final int pTarget, final SFREpgProgram pProgram) {
            if (value.programs == null) {
                value.programs = new ArrayList<SFREpgProgram>();
            }
            value.programs.add(pTarget, pProgram);
            return this;
        }

        public Builder addAllPrograms(final List<SFREpgProgram> pPrograms) {
            if (value.programs == null) {
                value.programs = new ArrayList<SFREpgProgram>();
            }
            value.programs.addAll(pPrograms);
            return this;
        }

        public int programCount() {
            return value.programs != null ? value.programs.size() : 0;
        }
    }
}
