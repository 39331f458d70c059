/*
 * Holds credentials and login options, created only through Builder because the constructor is
 * private. Login and password are trimmed, and null becomes "", both at construction and in the
 * setters, so completeness checks only need to test for the empty string. The Builder supplies
 * defaults: false flags, an empty features array, a new Bundle and empty notification strings.
 * build copies these through the model's setters, and those setters are the only way to change the
 * notification fields afterwards.
 */
package com.welvelia.android.accounts.model;

import android.os.Bundle;

import java.util.Arrays;

public class LoginModel {

    private boolean newAccount = false;
    private String login;
    private String password;
    private Bundle options;
    private String[] requiredFeatures;
    private String emailNotificationAddress;
    private String msisdnNotificationNumber;
    private boolean confirmCredentials;

    /**
     * Normalizes here, so a Builder holding raw null or padded values still yields trimmed
     * non-null fields.
     */
    private LoginModel(final String login, final String password) {
        this.login = normalize(login);
        this.password = normalize(password);
    }

    public boolean isConfirmCredentials() {
        return confirmCredentials;
    }

    public boolean isComplete() {
        return !isIncomplete();
    }

    /**
     * Because of normalize, a null or whitespace-only login such as "  " counts as incomplete.
     */
    public boolean isIncomplete() {
        return "".equals(getLogin()) || "".equals(getPassword());
    }

    private String normalize(String arg) {
        if (arg == null) {
            return "";
        }
        return arg.trim();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this model.
     */
    public String[] getRequiredFeatures() {
        return requiredFeatures;
    }

    public String getMsisdnNotificationNumber() {
        return msisdnNotificationNumber;
    }

    public String getEmailNotificationAddress() {
        return emailNotificationAddress;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOptions(Bundle options) {
        this.options = options;
    }

    public void setRequiredFeatures(String[] requiredFeatures) {
        this.requiredFeatures = requiredFeatures;
    }

    public void setConfirmCredentials(boolean confirmCredentials) {
        this.confirmCredentials = confirmCredentials;
    }

    public void setNewAccount(boolean newAccount) {
        this.newAccount = newAccount;
    }

    public void setLogin(String login) {
        this.login = normalize(login);
    }

    public void setPassword(String pwd) {
        this.password = normalize(pwd);
    }

    public void setEmailNotificationAddress(String address) {
        emailNotificationAddress = address;
    }

    public void setMsisdnNotificationNumber(String msisdn) {
        msisdnNotificationNumber = msisdn;
    }

    @Override
    public String toString() {
        // The password is always printed masked, while the login and the notification fields
        // appear as stored.
        return "LoginModel{" +
                "login='" + login + '\'' +
                ", pwd='***'" +
                ", options=" + options +
                ", requiredFeatures=" + Arrays.toString(requiredFeatures) +
                ", emailNotitificationAddress='" + emailNotificationAddress + '\'' +
                ", msisdnNotificationNumber='" + msisdnNotificationNumber + '\'' +
                ", confirmCredentials=" + confirmCredentials +
                ", newAccount=" + newAccount +
                '}';
    }

    public static class Builder {

        private final String login;
        private final String password;
        private boolean confirmCredentials;
        private boolean newAccount;
        private String[] requiredFeatures;
        private Bundle options;

        private String emailNotificationAddress;
        private String msisdnNotificationNumber;


        /**
         * Login and password are kept raw here; trimming happens when build calls the LoginModel
         * constructor.
         */
        public Builder(String login, String password) {
            confirmCredentials = false;
            newAccount = false;
            requiredFeatures = new String[0];
            options = new Bundle();
            emailNotificationAddress = "";
            msisdnNotificationNumber = "";
            this.login = login;
            this.password = password;
        }

        public LoginModel build() {
            LoginModel model = new LoginModel(login, password);
            model.setNewAccount(newAccount);
            model.setConfirmCredentials(confirmCredentials);
            model.setRequiredFeatures(requiredFeatures);
            model.setOptions(options);
            model.setEmailNotificationAddress(emailNotificationAddress);
            model.setMsisdnNotificationNumber(msisdnNotificationNumber);
            return model;
        }

        public Builder setConfirmCredentials(boolean confirmCredentials) {
            this.confirmCredentials = confirmCredentials;
            return this;
        }

        public Builder setNewAccount(boolean newAccount) {
            this.newAccount = newAccount;
            return this;
        }

        /**
         * Passing null replaces the empty-array default, so getRequiredFeatures then returns null
         * and toString prints "null".
         */
        public Builder setRequiredFeatures(String[] requiredFeatures) {
            this.requiredFeatures = requiredFeatures;
            return this;
        }

        public Builder setOptions(Bundle options) {
            this.options = options;
            return this;
        }
    }
}
