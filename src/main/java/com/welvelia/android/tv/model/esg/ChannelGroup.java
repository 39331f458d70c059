/*
 * Holds a channel group's id, label, thematic, channel count and priority, filled through a
 * builder that writes into one instance. A separate helper turns a list of groups into their
 * labels, keeping the list order.
 */
package com.welvelia.android.tv.model.esg;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a channel group data structure.
 */
public class ChannelGroup {

    /**
     * Channel group identifier
     */
    protected String id;

    /**
     * Channel group title
     */
    protected String label;

    /**
     * Thematic data
     */
    protected SFRChannelThematic thematic;
    /**
     * The number of channels contained in this channel group
     */
    protected int channelCount;

    /**
     * The channel groups are displayed by increasing priority
     */
    protected int priority;

    public SFRChannelThematic getThematic() {
        return thematic;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    public static ChannelGroupBuilder builder() {
        return new ChannelGroupBuilder();
    }

    /**
     * Builder
     */
    public static class ChannelGroupBuilder {

        private ChannelGroup group;

        /**
         * The group is created up front, and build returns it rather than a copy, so with-calls
         * made after build still change it.
         */
        protected ChannelGroupBuilder() {
            group = new ChannelGroup();
        }

        public ChannelGroup build() {
            return group;
        }

        public boolean hasLabel() {
            // False for a null or whitespace-only label, e.g. " " trims to empty.
            return this.group.label != null && !this.group.label.trim().equalsIgnoreCase("");
        }

        public ChannelGroupBuilder withId(String id) {
            this.group.id = id;
            return this;
        }

        public ChannelGroupBuilder withThematic(String label) {
            // Only the label reaches the thematic builder, so the thematic's other values are
            // whatever that builder leaves unset.
            this.group.thematic = SFRChannelThematic.newBuilder().setLabel(label).build();
            return this;
        }

        public ChannelGroupBuilder withChannelCount(int channelCount) {
            this.group.channelCount = channelCount;
            return this;
        }

        public ChannelGroupBuilder withLabel(String label) {
            this.group.label = label;
            return this;
        }

        public ChannelGroupBuilder withPriority(int priority) {
            this.group.priority = priority;
            return this;
        }

    }

    /**
     * Extractors
     */
    public static class ChannelGroupLabels {

        public static List<String> extractLabels(List<ChannelGroup> channelGroups) {
            // A null input list gives null, not an empty list; an empty input gives an empty list,
            // and null labels are copied through as null entries.
            List<String> labels = null;
            if (channelGroups != null) {
                labels = new ArrayList<String>();
                for (ChannelGroup channelGroup : channelGroups) {
                    labels.add(channelGroup.getLabel());
                }
            }
            return labels;
        }

    }

}
