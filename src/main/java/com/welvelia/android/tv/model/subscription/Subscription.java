/*
 * Extends a service description with an active flag, a newly-created flag and a Bundle2 of user
 * data. Builders start a fresh Subscription, copy the four descriptive fields and the attribute
 * map from a ServiceInfo2, or wrap an existing instance so their setters change it in place.
 * SubscriptionHelper reads the bundle for the MSISDN, the wholesale kind and the mobile option,
 * and passes validation to Bundle2.BundleValidator.
 */
package com.welvelia.android.tv.model.subscription;

import android.text.TextUtils;

import com.welvelia.android.tv.service.AccountService.AccountStateException;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.model.userdata.NetworkType;

import java.util.Map;

public class Subscription extends ServiceInfo2 {


   protected boolean active = false;


   protected Bundle2 bundle;


   protected boolean newlyCreated = false;

   @Override
   public String toString() {
      return "";
   }


   public boolean isActive() {
      return active;
   }

   public Bundle2 getBundle() {
      return bundle;
   }

   /**
    * Uses the name by default; only for the SFR_AGS source does a non-empty MSISDN replace it, and
    * getMsisdn gives one only for a MOBILE type with a UserProfile entry in the bundle.
    */
   public String getDisplayName() {

      String name = this.name;

      if (source == Source.SFR_AGS) {
         String msisdn = SubscriptionHelper.getMsisdn(this);
         if (!TextUtils.isEmpty(msisdn)) {
            name = msisdn;
         }
      }

      return name;
   }


   /**
    * Same four-field equality as ServiceInfo2. Active, newlyCreated and bundle are ignored, and
    * the getClass check keeps a Subscription unequal to a plain ServiceInfo2 with the same fields.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      Subscription that = (Subscription) o;

      if (!getName().equals(that.getName()))
         return false;
      if (!getLabel().equals(that.getLabel()))
         return false;
      if (getType() != that.getType())
         return false;
      return getSource() == that.getSource();

   }


   @Override
   public int hashCode() {
      int result = getName().hashCode();
      result = 31 * result + getLabel().hashCode();
      result = 31 * result + getType().hashCode();
      result = 31 * result + getSource().hashCode();
      return result;
   }

   public static SubscriptionBuilder newBuilder() {
      return new SubscriptionBuilder();
   }

   /**
    * The builder wraps the given object itself, so each setter changes it at once, before build is
    * called.
    */
   public static SubscriptionBuilder builderOf(Subscription existing) {
      return new SubscriptionBuilder(existing);
   }

   public SubscriptionBuilder toBuilder() {
      return new SubscriptionBuilder(this);
   }



   public static SubscriptionBuilder builderFromInfo(ServiceInfo2 info) {
      SubscriptionBuilder b = new SubscriptionBuilder();
      b.setType(info.getType());
      b.setSource(info.getSource());
      b.setName(info.getName());
      b.setLabel(info.getLabel());
      // Assigns the same map object, so the subscription and the info share attributes, and a
      // change through one shows through the other.
      b.setAttributes(info.attributes);
      return b;
   }


   public static class SubscriptionBuilder {

      private Subscription subscription;

      protected SubscriptionBuilder() {
         this.subscription = new Subscription();
      }


      public SubscriptionBuilder(Subscription o) {
         this.subscription = o;
      }


      public Subscription build() {

         return subscription;
      }


      public SubscriptionBuilder setName(String uniqueIdentifier) {
         subscription.name = uniqueIdentifier;
         return this;
      }


      public SubscriptionBuilder setLabel(String label) {
         subscription.label = label;
         return this;
      }

      public SubscriptionBuilder setType(Kind type) {
         subscription.type = type;
         return this;
      }

      public SubscriptionBuilder setSource(Source source) {
         subscription.source = source;
         return this;
      }

      public SubscriptionBuilder setActive(boolean active) {
         subscription.active = active;
         return this;
      }

      public SubscriptionBuilder setNewlyCreated(boolean newlyCreated) {
         subscription.newlyCreated = newlyCreated;
         return this;
      }

      public SubscriptionBuilder setBundle(Bundle2 b) {
         subscription.bundle = b;
         return this;
      }

      public SubscriptionBuilder setAttributes(Map<String, Object> attributes) {
         subscription.attributes = attributes;
         return this;
      }

   }

   public static class SubscriptionHelper {


      public static boolean isFixedWholesale(Subscription s) {
         return s != null && s.getBundle() != null && s.getBundle().getKind() == NetworkType.FIXE_SFR_WHOLESALE;
      }

      public static String getMsisdn(Subscription s) {

         String msisdn = null;

         // Needs a non-null type when a bundle is present, since equals is called on it; the
         // profile is looked up by the exact UserProfile class.
         if (s != null && s.getBundle() != null && s.getType().equals(ServiceInfo2.Kind.MOBILE)) {
            UserProfile profileData = s.getBundle().findByClass(UserProfile.class);
            msisdn = profileData != null ? profileData.getMsisdn() : null;
         }

         return msisdn;
      }


      public static boolean hasMobileOption(Subscription s) {
         boolean hasMobileOption = false;
         if (s != null && s.getBundle() != null) {
            UserProfile profileData = s.getBundle().findByClass(UserProfile.class);
            // A missing profile counts as no mobile option.
            hasMobileOption = profileData != null ? profileData.isSrr() : false;
         }
         return hasMobileOption;
      }


      /**
       * Uses the subscription's own type as the expected kind, so a null type skips the kind
       * check; s must not be null.
       */
      public static void validate(AppContext ctx, Subscription s) throws AccountStateException {
         Bundle2.BundleValidator.validate(ctx, s.getType(), s.getBundle());
      }

   }


}
