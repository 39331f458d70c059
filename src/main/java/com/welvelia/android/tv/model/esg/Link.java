/*
 * Carries a link's text, url and type, filled through a fluent builder that writes into a single
 * instance returned by build. toString renders the three values for logging.
 */
package com.welvelia.android.tv.model.esg;

/**
 * Link data.
 */
public class Link {

    private String text;
    private String url;
    private String type;

    @Override
    public String toString() {
        StringBuffer txt = new StringBuffer();
        txt.append(this.getClass().getSimpleName()).append("={");
        txt.append("text=").append(this.text).append(", ");
        txt.append("type=").append(this.type).append(", ");
        txt.append("url=").append(this.url).append(", ");
        return txt.append("}").toString();
    }

    /*
    * Builders
     */

    public static LinkBuilder builder() {
        return new LinkBuilder();
    }

    /**
     * Builder
     */
    public static class LinkBuilder {

        private Link link;

        /**
         * The link exists from the start, so every with-call and the later build refer to the same
         * object.
         */
        protected LinkBuilder() {
            this.link = new Link();
        }

        public Link build() {
            return link;
        }

        public LinkBuilder withText(String text) {
            this.link.text = text;
            return this;
        }

        public LinkBuilder withUrl(String url) {
            this.link.url = url;
            return this;
        }

        public LinkBuilder withType(String type) {
            this.link.type = type;
            return this;
        }

    }

}
