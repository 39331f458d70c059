/*
 * Holds an authentication token string tagged as CAS or profile token. AuthTokenBuilder's setters
 * write into one instance, and build hands that instance out only when the token has non-blank
 * text, otherwise the shared EMPTY constant.
 */
package com.welvelia.android.tv.model.subscription;

public class AuthToken {


   public enum TokenType {
      CAS, PROFILE_TOKEN
   }

   public static final AuthToken EMPTY = new AuthToken();


   protected TokenType type;


   protected String token;


   @Override
   public String toString() {
      return "";
   }


   public TokenType getType() {
      return type;
   }


   public String getToken() {
      return token;
   }


   public static AuthTokenBuilder builder() {
      return new AuthTokenBuilder();
   }


   public static class AuthTokenBuilder {

      private AuthToken authToken;

      protected AuthTokenBuilder() {
         this.authToken = new AuthToken();
      }

      public AuthToken build() {

         // A null, empty or whitespace-only token yields EMPTY, so callers can test for it by
         // identity, and any type set on the builder is dropped.
         return !hasToken()
                 ? EMPTY
                 : authToken;

      }

      public boolean hasToken() {
         return authToken.token != null && !authToken.token.trim().equalsIgnoreCase("");
      }

      public AuthTokenBuilder setType(TokenType type) {
         authToken.type = type;
         return this;
      }


      public AuthTokenBuilder setToken(String token) {
         authToken.token = token;
         return this;
      }

   }


}
