/*
 * Holds three credential strings and turns the CAS one into an AuthToken on demand. Instances are
 * filled through a builder that writes fields on the one object it later returns, and equality and
 * hashing depend only on the primary token.
 */
package com.welvelia.android.tv.model.userdata;

import com.welvelia.android.tv.model.subscription.AuthToken;

/**
 * CAS credentials stored in an object
 */
public class CasUserData implements UserData {
    static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CasUserData that = (CasUserData) o;

        // Two instances with the same primary token are equal even if their secondary or CAS
        // tokens differ; two null primary tokens also match.
        return getPrimaryToken() != null ? getPrimaryToken().equals(that.getPrimaryToken()) : that.getPrimaryToken() == null;

    }

    @Override
    public int hashCode() {
        return getPrimaryToken() != null ? getPrimaryToken().hashCode() : 0;
    }

    public String primaryToken;
    public String secondaryToken;
    public String casToken;


    // Access methods


    public String getPrimaryToken() {
        return primaryToken;
    }

    public String getSecondaryToken() {
        return secondaryToken;
    }

    public String getCasToken() {
        return casToken;
    }

    public AuthToken getCredential() {
        // A null CAS token yields AuthToken.EMPTY instead of building a CAS-typed token.
        return casToken != null ? AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken(casToken).build() : AuthToken.EMPTY;
    }

    // Object Setup

    /**
     * Get builder
     * @return A CasUserData builder
     */
    public static CasUserDataBuilder builder() {
        return new CasUserDataBuilder();
    }

    public static class CasUserDataBuilder {
        private CasUserData userData;


        // Constructors


        protected CasUserDataBuilder() {
            this.userData = new CasUserData();
        }


        // Building method


        public CasUserData build() {
            // Returns the same instance each time, so setters called after build still change the
            // object already handed out.
            return userData;
        }


        // Setters


        public CasUserDataBuilder setPrimaryToken(String primaryToken) {
            userData.primaryToken = primaryToken;
            return this;
        }

        public CasUserDataBuilder setSecondaryToken(String secondaryToken) {
            userData.secondaryToken = secondaryToken;
            return this;
        }

        public CasUserDataBuilder setCasToken(String casToken) {
            userData.casToken = casToken;
            return this;
        }
    }
}
