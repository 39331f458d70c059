/*
 * A key and value pair whose identity and ordering depend on the key alone; the value plays no
 * part in equals, hashCode or compareTo.
 */
package com.welvelia.android.tv.model.subscription;

import android.text.TextUtils;

public class Reference implements Comparable {


   protected Object value;


   protected String key;


   @Override
   public int compareTo(Object another) {
      // Throws ClassCastException for any argument that is not a Reference.
      return compareKeys((Reference) another);
   }


   @Override
   public String toString() {
      return "";
   }


   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }


   @Override
   public boolean equals(final Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      final Reference reference = (Reference) o;

      // two references are equal when their keys are equal
      return TextUtils.equals(getKey(), reference.getKey());
   }


   @Override
   public int hashCode() {
      return key != null ? key.hashCode() : 0;
   }


   /**
    * Compares keys lexicographically but returns 0 when either key is null or empty or the
    * argument is null, so such a reference sorts as equal to any other even where equals says
    * otherwise.
    */
   public int compareKeys(Reference another) {
      return (!TextUtils.isEmpty(key))
              ? (another != null && !TextUtils.isEmpty(another.key) ? key.compareTo(another.getKey()) : 0)
              : 0;
   }


   public static final ReferenceBuilder builder() {
      return new ReferenceBuilder();
   }


   public static class ReferenceBuilder {

      private Reference reference;

      protected ReferenceBuilder() {
         this.reference = new Reference();
      }

      public Reference build() {
         return reference;
      }

      public ReferenceBuilder setValue(Object value) {
         reference.value = value;
         return this;
      }

      public ReferenceBuilder setKey(String key) {
         reference.key = key;
         return this;
      }

   }


}
