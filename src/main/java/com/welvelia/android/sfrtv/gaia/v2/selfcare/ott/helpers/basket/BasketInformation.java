package com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.helpers.basket;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.helpers.basket.Duration.DurationPeriod;
import com.welvelia.android.sfrtv.gaia.v2.selfcare.ott.model.ws.ott.subscriptions.Subscription;

import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informations liées à la souscription à afficher dans la page panier.
 */
public class BasketInformation implements Parcelable {

    private static final Logger logger = LoggerFactory.getLogger(BasketInformation.class);

    // Attributs à utiliser.
    protected Subscription subscription; // pour mémoriser la souscription en cours de validation
    protected String serviceId; // serviceId de la souscription en cours de validation
    protected String productId; // productId de la souscription eb cours de validation
    protected String categoryId; // categoryId de la catégorie contenant le produit en cours de validation

    protected String productName; // nom affiché pour la souscription
    protected Double productPrice; // prix de la souscription après la période d'engagement
    protected String productPriceDisplay; // prix de la souscription à afficher après la période d'engagemen
    protected DurationPeriod productDuration; // période d'engagement de la souscription
    protected String discountName; // nom à afficher de la réduction
    protected Double discountAmount; // montant de la réduction
    protected String discountAmountDisplay; // montant à afficher de la réduction
    protected boolean showDiscount; // indique si la réduction est valable et doit être affichée
    protected boolean discountApplicable; // indique si la réduction est Applicable au abonnement (eg. ppf ou non)
    protected String promoName; // nom affiché pour la promo
    protected Double promoAmount; // montant réel
    protected String promoAmountDisplay; // montant à afficher pour la promotion
    protected Double promoRelativeAmount; // montant d'économie à afficher car calculé par rapport au prix de la souscription sans promotion
    protected String promoDurationDisplay;  // durée à afficher de la promo calculée depuis la période d'engagement de la souscription
    protected DurationPeriod promoDuration; // durée de la promo depuis la période d'engagement de la souscription
    protected String promoValidity; // information à afficher pour la validité de la promo si la durée est à FOREVER
    protected boolean showPromo; // indique si la promo est valable et doit être affichée
    protected boolean promoApplicable; // indique si la promotion est Applicable au abonnement (eg. ppf ou non)
    protected String promoCode; // code code promo de la souscription
    protected String promoDescription; // description du code promo de la souscription
    protected String cguLink; // lien vers les CGU du service en cours de souscription

    protected BasketInformation(Parcel in) {
        subscription = (Subscription) in.readSerializable();
        serviceId = in.readString();
        productId = in.readString();
        categoryId = in.readString();
        productName = in.readString();
        // readValue keeps a null amount null, which readDouble would not. The same holds for
        // discountAmount, promoAmount and promoRelativeAmount.
        productPrice = (Double) in.readValue(Double.class.getClassLoader());
        productPriceDisplay = in.readString();
        int tmpProductDuration = in.readInt();
        // -1 stands for a null duration. Any other value is an ordinal of DurationPeriod, so
        // reordering that enum changes which period a parcelled value maps to.
        this.productDuration = tmpProductDuration == -1 ? null : DurationPeriod.values()[tmpProductDuration];
        discountName = in.readString();
        discountAmount = (Double) in.readValue(Double.class.getClassLoader());
        discountAmountDisplay = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false.
        showDiscount = in.readByte() != 0;
        discountApplicable = in.readByte() != 0;
        promoName = in.readString();
        promoAmount = (Double) in.readValue(Double.class.getClassLoader());
        promoAmountDisplay = in.readString();
        showPromo = in.readByte() != 0;
        promoRelativeAmount = (Double) in.readValue(Double.class.getClassLoader());
        promoDurationDisplay = in.readString();
        int tmpPromoDuration = in.readInt();
        this.promoDuration = tmpPromoDuration == -1 ? null : DurationPeriod.values()[tmpPromoDuration];
        promoValidity = in.readString();
        promoApplicable = in.readByte() != 0;
        promoCode = in.readString();
        promoDescription = in.readString();
        cguLink = in.readString();
    }

    @Override
    public String toString() {
        // Shows only display names, display amounts and flags. Identifiers, raw amounts and the
        // subscription are left out.
        return getClass().getSimpleName() + "={" +
                "productName=" + productName + ", " +
                "productPriceDisplay=" + productPriceDisplay + ", " +
                "discountName=" + discountName + ", " +
                "discountAmountDisplay=" + discountAmountDisplay + ", " +
                "showDiscount=" + showDiscount + ", " +
                "promoName=" + promoName + ", " +
                "promoAmountDisplay=" + promoAmountDisplay + ", " +
                "showPromo=" + showPromo + ", " +
                "cguLink=" + cguLink + ", " +
                "}";
    }

    /**
     * Always two decimals, with no digit before the separator when the integer part is zero: 12.5
     * gives "12.50€" and 0.5 gives ".50€". The separator follows the default locale, so a French
     * locale gives "12,50€".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("#.00€");

    public static final Creator<BasketInformation> CREATOR = new Creator<BasketInformation>() {
        @Override
        public BasketInformation createFromParcel(Parcel in) {
            return new BasketInformation(in);
        }

        @Override
        public BasketInformation[] newArray(int size) {
            return new BasketInformation[size];
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subscription goes through Java serialization, so everything it holds must be
        // Serializable as well.
        dest.writeSerializable(this.subscription);
        dest.writeString(this.serviceId);
        dest.writeString(this.productId);
        dest.writeString(this.categoryId);
        dest.writeString(this.productName);
        dest.writeValue(this.productPrice);
        dest.writeString(this.productPriceDisplay);
        // Same ordinal encoding, with -1 for null, that the parcel constructor reads back.
        dest.writeInt(this.productDuration == null ? -1 : this.productDuration.ordinal());
        dest.writeString(this.discountName);
        dest.writeValue(this.discountAmount);
        dest.writeString(this.discountAmountDisplay);
        dest.writeByte(this.showDiscount ? (byte) 1 : (byte) 0);
        dest.writeByte(this.discountApplicable ? (byte) 1 : (byte) 0);
        dest.writeString(this.promoName);
        dest.writeValue(this.promoAmount);
        dest.writeString(this.promoAmountDisplay);
        dest.writeByte(this.showPromo ? (byte) 1 : (byte) 0);
        dest.writeValue(this.promoRelativeAmount);
        dest.writeString(this.promoDurationDisplay);
        dest.writeInt(this.promoDuration == null ? -1 : this.promoDuration.ordinal());
        dest.writeString(this.promoValidity);
        dest.writeByte(this.promoApplicable ? (byte) 1 : (byte) 0);
        dest.writeString(this.promoCode);
        dest.writeString(this.promoDescription);
        dest.writeString(this.cguLink);
    }
}
