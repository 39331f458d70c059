/*
 * Models a subscription as returned by a web service: Gson fills the fields from the JSON keys
 * named in SerializedName, and the object can then travel between Android components as a
 * Parcelable or through Java serialization. The nested information, metadata and product blocks go
 * through the parcel as serialized objects, the links as a parcel list and everything else as
 * strings. writeToParcel and the Parcel constructor rely on the same field order, so a new field
 * must be added at the same position in both.
 */
package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ws.ott.subscriptions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ws.ott.common.SubscriptionInformation;
import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ws.ott.common.SubscriptionLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe modèle d'une souscription.
 */
public class Subscription implements Parcelable, Serializable {

    /**
     * Expose marks each field for Gson; a Gson instance built to require that annotation would
     * skip any field without it.
     */
    @Expose
    @SerializedName("subscriptionInformation")
    private SubscriptionInformation subscriptionInformation;

    @Expose
    @SerializedName("subscriptionMetaData")
    private SubscriptionMetaData subscriptionMetaData;

    @Expose
    @SerializedName("links")
    private List<SubscriptionLink> links = null;

    @Expose
    @SerializedName("productInformation")
    private ProductInformation productInformation;

    @Expose
    @SerializedName("catalogId")
    private String catalogId;

    @Expose
    @SerializedName("serviceId")
    private String serviceId;

    @Expose
    @SerializedName("productId")
    private String productId;

    @Expose
    @SerializedName("serviceName")
    private String serviceName;

    @Expose
    @SerializedName("productName")
    private String productName;

    @Expose
    @SerializedName("subscriptionStatus")
    private String subscriptionStatus;

    @Expose
    @SerializedName("subscriptionRealStatus")
    private String subscriptionRealStatus;

    @Expose
    @SerializedName("subscriptionId")
    private String subscriptionId;

    /**
     * The JSON key idOTT maps to the field idOtt, and resourceURL below maps to resourceUrl, so
     * renaming a field does not change the key expected in the JSON.
     */
    @Expose
    @SerializedName("idOTT")
    private String idOtt;

    @Expose
    @SerializedName("resourceURL")
    private String resourceUrl;

    @Expose
    @SerializedName("category")
    private String category;

    @Expose
    @SerializedName("description")
    private String description;

    public Subscription() {
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three nested blocks are written with Java serialization, which requires their types
        // to be Serializable and makes the reader cast them back.
        dest.writeSerializable(this.subscriptionInformation);
        dest.writeSerializable(this.subscriptionMetaData);
        // writeList stores each link through the parcel's generic value writer, so
        // SubscriptionLink must be a type that Parcel can write.
        dest.writeList(this.links);
        dest.writeSerializable(this.productInformation);
        dest.writeString(this.catalogId);
        dest.writeString(this.serviceId);
        dest.writeString(this.productId);
        dest.writeString(this.serviceName);
        dest.writeString(this.productName);
        dest.writeString(this.subscriptionStatus);
        dest.writeString(this.subscriptionRealStatus);
        dest.writeString(this.subscriptionId);
        dest.writeString(this.idOtt);
        dest.writeString(this.resourceUrl);
        dest.writeString(this.category);
        dest.writeString(this.description);
    }

    protected Subscription(Parcel in) {
        this.subscriptionInformation = (SubscriptionInformation) in.readSerializable();
        this.subscriptionMetaData = (SubscriptionMetaData) in.readSerializable();
        // A fresh list is always created before readList fills it, so after unparceling links is a
        // list even when it was null before writing.
        this.links = new ArrayList<>();
        in.readList(this.links, SubscriptionLink.class.getClassLoader());
        this.productInformation = (ProductInformation) in.readSerializable();
        this.catalogId = in.readString();
        this.serviceId = in.readString();
        this.productId = in.readString();
        this.serviceName = in.readString();
        this.productName = in.readString();
        this.subscriptionStatus = in.readString();
        this.subscriptionRealStatus = in.readString();
        this.subscriptionId = in.readString();
        this.idOtt = in.readString();
        this.resourceUrl = in.readString();
        this.category = in.readString();
        this.description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel source) {
            return new Subscription(source);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
