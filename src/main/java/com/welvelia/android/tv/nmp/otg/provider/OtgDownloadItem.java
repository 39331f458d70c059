/*
 * Records one downloaded item (name, media URL, chosen quality, a key, the catalogue content and a
 * creation date) and turns it into a text string and back. encode writes the whole object with
 * Java serialization and then Base64, and decode reverses both steps with the same Base64 flags,
 * so a string made by encode is meant to be fed back to decode. The Builder fills a single
 * instance and stamps the date when build is called.
 */
package com.welvelia.android.tv.nmp.otg.provider;

import android.util.Base64;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.otg.OTGQuality;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtgDownloadItem implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(OtgDownloadItem.class);

    /**
     * Must stay unchanged: strings encoded before a change would no longer deserialize, and decode
     * would throw NmpOtgException instead.
     */
    private static final long serialVersionUID = 7741526030567470809L;

    private String name;
    private String mediaUrl;
    private OTGQuality quality;
    private String key;
    private SFRContent content;
    private Date date;

    private OtgDownloadItem() {
    }

    public String getName() {
        return this.name;
    }

    public OTGQuality getQuality() {
        return this.quality;
    }

    public SFRContent getContent() {
        return this.content;
    }

    public Date getDate() {
        return this.date;
    }

    public String encode() throws NmpOtgException {

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            // Closing flushes buffered serialization data into the byte stream; reading the bytes
            // before this could give a truncated result.
            objectOutputStream.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (final Exception | Error e) {
            // Any Exception or Error, for example from a quality or content that cannot be
            // serialized, is rethrown wrapped in NmpOtgException.
            throw new NmpOtgException(NmpOtgException.unknown, e);
        }
    }

    public static OtgDownloadItem decode(final String otgItem) throws NmpOtgException {

        // A null or empty string returns null instead of throwing, so callers must check the
        // result.
        if (otgItem != null && !otgItem.isEmpty()) {
            try {
                final byte[] bytes = Base64.decode(otgItem, Base64.DEFAULT);
                final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // A string that decodes to some other class fails this cast, and that
                // ClassCastException is wrapped like any other failure.
                OtgDownloadItem item = (OtgDownloadItem) objectInputStream.readObject();
                objectInputStream.close();
                return item;

            } catch (final Exception | Error e) {
                throw new NmpOtgException(NmpOtgException.unknown, e);
            }
        }
        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private OtgDownloadItem item;

        protected Builder() {
            this.item = new OtgDownloadItem();
        }

        public OtgDownloadItem build() {
            // The date has no setter, so it is always set here on the first build; building again
            // returns the same instance and keeps the first date.
            if (this.item.date == null) {
                this.item.date = new Date();
            }
            return this.item;
        }

        public Builder setName(final String value) {
            this.item.name = value;
            return this;
        }

        public Builder setMediaUrl(final String value) {
            this.item.mediaUrl = value;
            return this;
        }

        public Builder setQuality(final OTGQuality value) {
            this.item.quality = value;
            return this;
        }

        public Builder setKey(final String value) {
            this.item.key = value;
            return this;
        }

        public Builder setContent(final SFRContent value) {
            this.item.content = value;
            return this;
        }
    }

}
