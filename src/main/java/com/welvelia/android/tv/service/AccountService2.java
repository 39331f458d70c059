/*
 * Extends the account-manager and rental contracts with whole-account operations (update by kind,
 * list, load with validation) and defines the exceptions these raise. AccountException carries one
 * of a fixed set of shared ErrorType constants and, optionally, the Subscription involved.
 * AccountLockedException and InvalidCredentialsException add the account name and source to it.
 * AccountValidationException gathers several AccountExceptions into one throwable, can only be
 * created through its builder, and lets callers test for specific codes. loadAccounts declares it
 * as its failure type, so a single load can report many account errors at once.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.common.EventListener2;

import java.util.ArrayList;
import java.util.List;

public interface AccountService2 extends RentalService, AccountManager2 {

	/**
	 * Update an existing account.
	 * @param accountKind Kind of account.
	 * @param eventListener Service event listener.
	 * @throws ServiceException Technical error
	 */
	void updateAccount(ServiceInfo2.Kind accountKind, EventListener2 eventListener) throws ServiceException;

	/**
	 * Load currently associated accounts for active user/profile. 
	 * @return List of active accounts.
	 * @throws AccountException Error during account loading.
	 */
	List<Subscription> listAccounts() throws AccountException;

	/**
	 * Load user account.
	 * @param eventListener Service event listener.
	 * @return List of active user accounts.
	 * @throws AccountValidationException Loading, credential verification or technical account error.
	 */
	List<Subscription> loadAccounts(EventListener2 eventListener) throws AccountValidationException;

	/**
	 * Account service exception.
	 */
	class AccountException extends ServiceException {

		/**
		 * Shared error-type constants. hasErrorCode compares types by reference, so callers must
		 * pass these exact instances; a fresh ErrorType built from the same string would not
		 * match.
		 */
		public final static ErrorType AUTHENTICATION = new ErrorType("AUTHENTICATION");
		public final static ErrorType NO_ACCOUNT = new ErrorType("NO_ACCOUNT");

		/**
		 * Variants of the missing-account, wrong-kind and unsupported-account cases, split by
		 * account kind so each kind can be matched on its own.
		 */
		public final static ErrorType NO_ACCOUNT_FIXE = new ErrorType("NO_ACCOUNT_FIXE");
		public final static ErrorType NO_ACCOUNT_MOBILE = new ErrorType("NO_ACCOUNT_MOBILE");
		public final static ErrorType NO_ACCOUNT_OTT = new ErrorType("NO_ACCOUNT_OTT");
		public final static ErrorType ACCOUNT_IS_NOT_A_FIXE_ACCOUNT = new ErrorType("ACCOUNT_IS_NOT_A_FIXE_ACCOUNT");
		public final static ErrorType ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT = new ErrorType("ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT");
		public final static ErrorType ACCOUNT_IS_NOT_WHAT_EXPECTED = new ErrorType("ACCOUNT_IS_NOT_WHAT_EXPECTED");
		public final static ErrorType ACCOUNT_SRR_FIXE_NOT_SUPPORTED = new ErrorType("ACCOUNT_SRR_FIXE_NOT_SUPPORTED");
		public final static ErrorType ACCOUNT_SRR_MOBILE_NOT_SUPPORTED = new ErrorType("ACCOUNT_SRR_MOBILE_NOT_SUPPORTED");
		public final static ErrorType ACCOUNT_OTT_NOT_SUPPORTED =  new ErrorType("ACCOUNT_OTT_NOT_SUPPORTED");
		
		public final static ErrorType UNSUPPORTED_ACCOUNT_MANAGER_VERSION = new ErrorType("UNSUPPORTED_ACCOUNT_MANAGER_VERSION");

		/**
		 * Loading failures, one for the account itself and one for its auth token.
		 */
		public final static ErrorType ACCOUNT_LOADING_FAILED = new ErrorType("ACCOUNT_LOADING_FAILED");
		public final static ErrorType AUTH_TOKEN_LOADING_FAILED = new ErrorType("AUTH_TOKEN_LOADING_FAILED");

		public final static ErrorType BAD_NC_ACCOUNT_RENEW_PASSWORD = new ErrorType("BAD_NC_ACCOUNT_RENEW_PASSWORD");
		public final static ErrorType BAD_AGS_ACCOUNT_RENEW = new ErrorType("BAD_AGS_ACCOUNT_RENEW");

		public final static ErrorType ACCOUNT_FIX_REMOVED = new ErrorType("ACCOUNT_FIX_REMOVED");
		
		public final static ErrorType ACCOUNT_MOBILE_REMOVED = new ErrorType("ACCOUNT_MOBILE_REMOVED");
		
		public final static ErrorType ACCOUNT_OTT_REMOVED = new ErrorType("ACCOUNT_OTT_REMOVED");

		/**
		 * Mandatory-update failures are split first by kind (MOBILE, then FIX below) and then by
		 * the AGS, UPS, NC or UNKNOWN suffix, so a caller can match the exact combination.
		 */
		public final static ErrorType ACCOUNT_MOBILE_AGS_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_MOBILE_AGS_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_MOBILE_TERMINATED = new ErrorType("ACCOUNT_MOBILE_TERMINATED");
		public final static ErrorType ACCOUNT_MOBILE_UPS_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_MOBILE_UPS_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_MOBILE_NC_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_MOBILE_NC_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_MOBILE_UNKNOWN_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_MOBILE_UNKNOWN_MANDATORY_UPDATE_FAILED");
		
		public final static ErrorType ACCOUNT_FIX_AGS_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_FIX_AGS_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_FIX_TERMINATED = new ErrorType("ACCOUNT_FIX_TERMINATED");
		public final static ErrorType ACCOUNT_FIX_MOVED_TO_OTT = new ErrorType("ACCOUNT_FIX_MOVED_TO_OTT");
		public final static ErrorType ACCOUNT_FIX_UPS_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_FIX_UPS_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_FIX_NC_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_FIX_NC_MANDATORY_UPDATE_FAILED");
		public final static ErrorType ACCOUNT_FIX_UNKNOWN_MANDATORY_UPDATE_FAILED = new ErrorType("ACCOUNT_FIX_UNKNOWN_MANDATORY_UPDATE_FAILED");
		
		public final static ErrorType ACCOUNT_VALIDATION_APP_SETTINGS_INCONSISTENT = new ErrorType("ACCOUNT_VALIDATION_APP_SETTINGS_INCONSISTENT");
		
		/**
		 * The Subscription this error relates to. Of the constructors, only the (ErrorType,
		 * Subscription) one sets it; all the others leave it null.
		 */
		Subscription account;

		public AccountException(ErrorType et) {
			super(et);
		}

		public AccountException(ErrorType et, String msg) {
			super(et, msg);
		}

		public AccountException(ErrorType et, Subscription a) {
			super(et);
			this.account = a;
		}

		public AccountException(ErrorType et, String msg, Throwable cause) {
			super(et, msg, cause);
		}

		/**
		 * Wraps any throwable. A ServiceException cause lends its error type and has its detail
		 * appended: message "load" with a cause whose detail is "timeout" becomes "load /
		 * timeout". Any other cause, or a null one, gives the unknown type and leaves the message
		 * unchanged. The cause is kept in every case.
		 */
		public AccountException(Throwable th, String message) {
			super(
				th==null || !(th instanceof ServiceException) ? ServiceException.unknown : ((ServiceException)th).errorType,
				th==null || !(th instanceof ServiceException) ? message : message + " / " + ((ServiceException)th).detail,
				th
			);
		}

		public Subscription getAccount() {
			return account;
		}

	}
	
	class AccountValidationException extends ServiceException {

		/**
		 * Collected errors in the order the builder added them. getErrors hands out this same
		 * list, not a copy, so changes made through it show up here.
		 */
		private List<AccountService2.AccountException> errors = new ArrayList<> ();
		
		/**
		 * Stays false unless the builder sets it. This class only stores the flag and never reads
		 * it, so acting on it is left to callers.
		 */
		private boolean ignoreErrors = false;
		
		/**
		 * Private, so instances come only from the builder. The error type is always
		 * AUTHENTICATION, whatever errors are collected.
		 */
		private AccountValidationException() {
			super(AccountException.AUTHENTICATION);
		}
		
		public List<AccountService2.AccountException> getErrors() {
			return errors;
		}

		public boolean isIgnoreErrors() {
			return ignoreErrors;
		}
		
		/**
		 * Returns true as soon as any collected error's type is one of the given types, compared
		 * by reference. With no collected errors or no types given, it returns false. Example:
		 * errors [NO_ACCOUNT, AUTHENTICATION] checked against (ACCOUNT_FIX_REMOVED,
		 * AUTHENTICATION) fails on the first error and matches on the second.
		 */
		public boolean hasErrorCode(ErrorType ...ets) {
			for(AccountService2.AccountException ae : errors) {
				for(ErrorType et : ets) {
					if(ae.getErrorType()==et) {
						return true;
					}
				}
			}
			return false;
		}
		
		
		
		public static final AccountValidationExceptionBuilder builder() {
			return new AccountValidationExceptionBuilder();
		}
		
		public static class AccountValidationExceptionBuilder {
			
			/**
			 * The builder creates one exception up front and every add call changes it in place.
			 * build returns that same instance, so calls made after build still change the
			 * exception already handed out.
			 */
			private AccountValidationException build = new AccountValidationException();
			
			protected AccountValidationExceptionBuilder() {
				super();
			}

			public AccountValidationException build() {
				return build;
			}

			/**
			 * Lets a caller decide whether to throw at all, since build returns an exception even
			 * when nothing was added.
			 */
			public boolean hasErrors() {
				return !build.errors.isEmpty();
			}
			
			/**
			 * A bare message is wrapped as an AccountException with the unknown error type, so
			 * hasErrorCode can match it only through ServiceException.unknown.
			 */
			public AccountValidationExceptionBuilder addMessage(String message) {
				build.errors.add(
					new AccountException(ServiceException.unknown, message)
				);
				return this;
			}
			
			public AccountValidationExceptionBuilder addErrorCode(ErrorType errorType) {
				build.errors.add(
					new AccountException(errorType)
				);
				return this;
			}
			
			public AccountValidationExceptionBuilder setIgnoreErrors(boolean ignoreErrors) {
				build.ignoreErrors = ignoreErrors;
				return this;
			}

			public AccountValidationExceptionBuilder addError(AccountException ae) {
				build.errors.add(ae);
				return this;
			}
		}

	}
	
	class AccountLockedException extends AccountException {
	

		boolean locked = false;
		
		ServiceInfo2.Source accountType;
		
		String accountName;
		

		/**
		 * Uses the accountLocked error type, with a message of the form "Account <name> (<source
		 * name>) is locked". accountType must not be null, because its name() is called while
		 * building the message; a null accountName simply prints as "null".
		 */
		public AccountLockedException(String accountName, ServiceInfo2.Source accountType, boolean locked) {
			super(accountLocked, "Account "+accountName+" ("+accountType.name()+") is locked");
			this.accountName = accountName;
			this.accountType = accountType;
			this.locked = locked;
		}
		
		public String getAccountName() {
			return accountName;
		}

	}
	
	class InvalidCredentialsException extends AccountException {
	

		boolean renewable = false;
		
		ServiceInfo2.Source accountType;
		
		String accountName;
		

		/**
		 * Follows the same pattern as the locked variant, but uses the badAccountCredentials error
		 * type and exposes the renewable flag through isRenewable.
		 */
		public InvalidCredentialsException(String accountName, ServiceInfo2.Source accountType, boolean renewable) {
			super(badAccountCredentials, "Account "+accountName+" ("+accountType.name()+") credential are invalid");
			this.accountName = accountName;
			this.accountType = accountType;
			this.renewable = renewable;
		}
		
		public String getAccountName() {
			return accountName;
		}
		
		public boolean isRenewable() {
			return renewable;
		}

	}

}
