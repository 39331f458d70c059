/*
 * Runs three account web-service calls as AsyncTasks and routes each result to the caller's
 * callback through a CallbackNotifier. dispatchAccount verifies a login through InfoTask and a
 * TokenResultHandler. dispatchProfile asks for a token sent by email through EmailCodeTask, and
 * dispatchProfileAsync resets the password by SMS through SmsCodeTask, both using an
 * AuthResultHandler. Each task makes the call and parses the reply in doInBackground, logs an ok
 * or error event under its own action, and turns any exception into an error response instead of
 * throwing. Results are handed over in onPostExecute on the main thread.
 */
package com.welvelia.android.accounts.auth;

import android.content.Context;
import android.os.AsyncTask;
import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.accounts.auth3.AccountApi;
import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.auth3.NotificationMedia;
import com.welvelia.android.accounts.d.response.ResponseParser;
import com.welvelia.android.accounts.login.callbacks.AccountResultCallback;
import com.welvelia.android.accounts.login.callbacks.ActionListener;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.ProfileListener;
import com.welvelia.android.accounts.login.callbacks.ProfileResultCallback;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.AccountStatusInfo;
import com.welvelia.android.accounts.model.response.CheckLoginResponse;
import com.welvelia.android.accounts.model.response.EmptyResponse;
import com.welvelia.android.accounts.model.response.PasswordResponse;
import com.welvelia.android.accounts.model.response.UsernameDomain;
import com.welvelia.android.accounts.service.WsErrorFactory;
import com.welvelia.android.sea.report.ReportCallback;

public class AuthTaskRunner implements LoginDispatcher {

	private static final String EMPTY_VALUE = "";


	private Context context;
	/**
	 * Replaced on every dispatchAccount. Each InfoTask keeps the handler that was current
	 * when it was created and delivers to that one.
	 */
	private ActionListener handler;
	private AccountApi deviceInfo;
	private ReportCallback logger;

	public AuthTaskRunner(Context context, AccountApi deviceInfo, ReportCallback logger) {
		// Only the application context is kept, so tasks that outlive the calling activity do not
		// hold a reference to it.
		this.context = context.getApplicationContext();
		this.deviceInfo = deviceInfo;
		this.logger = logger;
	}

    @Override
	public void dispatchAccount(LoginModel loginModel, AccountResultCallback accountQueryListener, Object... args) {
        // The args given here are stored in the notifier and sent back with the result whenever no
        // extra args are passed at notification time.
        CallbackNotifier<CheckLoginResponse> notifier = new CallbackNotifier<CheckLoginResponse>(accountQueryListener, args);
		handler = new TokenResultHandler(notifier);
		// The handler is assigned before the task is created; InfoTask keeps it when constructed.
		new InfoTask(loginModel).execute();
	}

    @Override
	public void dispatchProfile(LoginModel loginModel, ProfileResultCallback profileQueryListener, Object... args) {
        CallbackNotifier<PasswordResponse> notifier = new CallbackNotifier<PasswordResponse>(profileQueryListener, args); 		
        
		// The handler is created for each call and held only by its task, unlike dispatchAccount's
		// shared field, so concurrent profile requests each reach their own callback.
		ProfileListener delegate = new AuthResultHandler( this, notifier);
		new EmailCodeTask(loginModel, delegate).execute();
	}

	@Override
	public void dispatchProfileAsync(LoginModel loginModel, ProfileResultCallback profileQueryListener, Object... args) {

		CallbackNotifier<PasswordResponse> notifier = new CallbackNotifier<PasswordResponse>(profileQueryListener, args);

        ProfileListener delegate = new AuthResultHandler( this, notifier);
		// Same wiring as dispatchProfile, but the task asks for a password reset sent by SMS.
		new SmsCodeTask(loginModel, delegate).execute();
	}


	public class InfoTask extends AsyncTask<Void, Void, CheckLoginResponse> {
		private LoginModel model;
		private final ActionListener taskHandler = handler;

		public InfoTask(LoginModel model) {
			this.model = model;
		}

		@Override
		protected CheckLoginResponse doInBackground(Void... params) {

            CheckLoginResponse response;
			try {
				// fetch status
                AccountStatusInfo status= ResponseParser.parseVerifierLogin(deviceInfo.verifyLogin( context, model.getLogin()));

				// Logged only after parseVerifierLogin returns, so a parsing failure is logged as
				// an error instead.
				logger.onResult( WsErrorFactory.create().setAction(WsErrorFactory.WsActions.verifierLoginAction).setStatus("ok").setDetail("").build());
				response = new CheckLoginResponse(model, status);

			} catch (AuthException e) {

                // An AuthException supplies its own message resource as the error code; any other
                // exception, including one thrown while parsing, maps to service unavailable.
                response = buildError(e.getMessage(), e.getMessageResource());
			} catch (Exception e) {

                response = buildError(e.getMessage(), AccountIds.ResourceIds.exception_service_unavailable);
			}

            return response;
		}

        /**
         * The arguments here are message then code, the reverse of the buildError order in the
         * other two tasks.
         */
        private CheckLoginResponse buildError( String errorMsg, int errorName) {

            logger.onResult( WsErrorFactory.create().setAction(WsErrorFactory.WsActions.verifierLoginAction).setStatus("error").setDetail( errorMsg).build());

			// The failed response keeps the same model that a success would carry.
			final CheckLoginResponse pw = new CheckLoginResponse(model, new AccountException( errorName));

			return pw;
        }


        @Override
		protected void onPostExecute(CheckLoginResponse result) {

			// Runs on the main thread after doInBackground, and is not called if the task was
			// cancelled.
			deliverResult(result);
		}
		
		protected void deliverResult(CheckLoginResponse result) {
			taskHandler.onResult(result);
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation goes to this task's handler's onDone, which reports service
			// unavailable.
			taskHandler.onDone();
		}
	}

	public class EmailCodeTask extends AsyncTask<Void, Void, PasswordResponse> {
		private LoginModel model;
		private final ProfileListener listener;

        public EmailCodeTask(LoginModel model, ProfileListener listener) {
            this.model = model;
            this.listener = listener;
        }

        @Override
		protected PasswordResponse doInBackground(Void... params) {

            PasswordResponse response;

            try {
				//send token by email notification
                EmptyResponse result = ResponseParser.parseCreateToken( deviceInfo.createToken(context, model.getLogin(), NotificationMedia.EMAIL));

				logger.onResult( WsErrorFactory.create().setAction( WsErrorFactory.WsActions.creerTokenAction).setStatus("ok").setDetail("").build());
				// EMAIL is passed both to the service call and to the response, so the callback
				// can see which medium was used.
				response = new PasswordResponse( model, NotificationMedia.EMAIL, result);

			} catch (AuthException e) {

                // Same mapping as InfoTask: the AuthException's message resource, or service
                // unavailable for any other exception.
                response = buildError( e.getMessageResource(), NotificationMedia.EMAIL , e.getMessage());
			} catch (Exception e) {
				response = buildError( AccountIds.ResourceIds.exception_service_unavailable, NotificationMedia.EMAIL, e.getMessage());
			}

			return response;
		}

        private PasswordResponse buildError( int errorCode, NotificationMedia notificationMedia, String errorMsg) {

            logger.onResult( WsErrorFactory.create().setAction( WsErrorFactory.WsActions.creerTokenAction).setStatus("error").setDetail( errorMsg).build());

			final PasswordResponse pw = new PasswordResponse(model, notificationMedia, new AccountException( errorCode) );

			return pw;
        }


        @Override
		protected void onPostExecute(PasswordResponse result) {

			deliverResult(result);
		}

		protected void deliverResult(PasswordResponse result) {
			listener.onResult(result);
		}

		@Override
		protected void onCancelled() {
			// Cancellation reaches AuthResultHandler's onDone, which reports service unavailable.
			listener.onDone();
		}
	}

	/**
	 * Unlike the two public tasks, it has no onCancelled override, so a cancelled SMS task calls
	 * neither onResult nor onDone on its listener.
	 */
	private class SmsCodeTask extends AsyncTask<Void, Void, PasswordResponse> {
		private final LoginModel model;
		private final ProfileListener listener;

		public SmsCodeTask(LoginModel model, ProfileListener listener) {
            this.model = model;
			this.listener = listener;
		}

        @Override
		protected PasswordResponse doInBackground(Void... params) {

            PasswordResponse response;
            try {
				
				// Calls resetPassword, not createToken, with SMS as the medium, and parses the
				// reply into a UsernameDomain.
				UsernameDomain responseDomain = ResponseParser.parseResetPassword( deviceInfo.resetPassword(context, model.getLogin(), NotificationMedia.SMS));

				logger.onResult( WsErrorFactory.create().setAction( WsErrorFactory.WsActions.resetPasswordAction).setStatus("ok").setDetail("").build());
				response = new PasswordResponse(model, NotificationMedia.SMS, responseDomain);

			} catch (AuthException e) {

                response = buildError(e.getMessageResource(), NotificationMedia.SMS, e.getMessage());
			} catch (Exception e) {
				response = buildError( AccountIds.ResourceIds.exception_service_unavailable, NotificationMedia.SMS, e.getMessage());
			}

            return response;
		}

        private PasswordResponse buildError( int error, NotificationMedia notificationMedia, String errorMsg) {

            logger.onResult( WsErrorFactory.create().setAction( WsErrorFactory.WsActions.resetPasswordAction).setStatus("error").setDetail( errorMsg).build());

			final PasswordResponse pw = new PasswordResponse(model, notificationMedia, new AccountException( error) );

			return pw;
        }

        @Override
		protected void onPostExecute(PasswordResponse result) {

			deliverResult(result);
		}

		protected void deliverResult(PasswordResponse result) {
			listener.onResult(result);
		}
	}
}
