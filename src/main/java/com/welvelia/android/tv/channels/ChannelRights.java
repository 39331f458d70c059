/*
 * Holds the rights flags for one channel, filled in through a Builder whose setters write straight
 * into the single instance that build returns. A channel is playable, and therefore enabled, only
 * when it is subscribed, available and visible at the same time. inOption is reported on its own.
 */
package com.welvelia.android.tv.channels;

import com.welvelia.android.tv.model.esg.BaseItem;

public class ChannelRights extends BaseItem {

    private boolean available;
    private boolean subscribed;
    private boolean inOption;
    private boolean free;
    private boolean visible;
    private String diffusionRights;
    private boolean fttbRestricted;
    private boolean startover;

    public ChannelRights() {
    }

    /**
     * For example, a channel that is subscribed and available but not visible gives false.
     */
    public boolean isPlayable() {
        return subscribed && available && visible;
    }

    public boolean isInOption() {
        return inOption;
    }

    @Override
    public boolean isEnabled() {
        return isPlayable();
    }

    @Override
    public String toString() {
        return "";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private ChannelRights rights;

        /**
         * Each Builder holds one instance, so calling build twice returns the same object, and
         * later setter calls still change it.
         */
        protected Builder() {
            rights = new ChannelRights();
        }

        public ChannelRights build() {
            return this.rights;
        }

        public Builder setAvailable(boolean available) {
            rights.available = available;
            return this;
        }

        /**
         * The id is stored as the BaseItem name.
         */
        public Builder setId(String id) {
            rights.setName(id);
            return this;
        }

        public Builder setSubscribed(boolean subscribed) {
            rights.subscribed = subscribed;
            return this;
        }

        public Builder setInOption(boolean inOption) {
            rights.inOption = inOption;
            return this;
        }

        public Builder setFree(boolean free) {
            rights.free = free;
            return this;
        }

        public Builder setVisible(boolean visible) {
            rights.visible = visible;
            return this;
        }

        public Builder setDiffusionRights(String diffusionRights) {
            rights.diffusionRights = diffusionRights;
            return this;
        }

        public Builder setFttbRestricted(boolean fttbRestricted) {
            rights.fttbRestricted = fttbRestricted;
            return this;
        }

        public Builder setStartover(boolean startover) {
            rights.startover = startover;
            return this;
        }
    }
}
