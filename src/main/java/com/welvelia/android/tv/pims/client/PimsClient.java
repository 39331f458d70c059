/*
 * Sends a mobile subscriber's MSISDN, AES-encrypted, to a provider's PIMS endpoint by HTTP POST,
 * and reads a provider's subscription status by HTTP GET. Endpoint URLs, key and IV are copied
 * once from the session's channel metadata in the constructor and shared by every call.
 * isPimsEligible and sendPimsFeedback share state through PimsNotifyState: a successful send
 * stores the time, and isPimsEligible then returns false for that provider until the threshold
 * moves past it. Each network attempt reports a success or failure event to the registry, and
 * internal transport errors are rethrown as PimsException.
 */
package com.welvelia.android.tv.pims.client;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.pims.PimsNotifyState;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PimsClient {
    private static final Logger log = LoggerFactory.getLogger(PimsClient.class);

    private AppContext session;
    private AppEventListenerRegistry callback;
    private AccountService2 accountManager;

    private Context context;

    /**
     * All three endpoints are taken unchanged from channel metadata. statusUrl is a prefix that
     * gets the MSISDN appended.
     */
    private String statusUrl;
    private String zivePostUrl;
    private String canalPlayPostUrl;

    /**
     * The platform-default bytes of these strings become the AES key and the CBC IV. Their byte
     * lengths must therefore suit AES, 16, 24 or 32 for the key and 16 for the IV, or encryption
     * throws.
     */
    private String aesKey;
    private String aesIv;

    /**
     * Strings are copied into fields here, so later changes to the metadata object are not seen by
     * this instance.
     */
    public PimsClient(AppContext session, AppEventListenerRegistry registry, AccountService2 accountManager) {
        this.session = session;
        this.callback = registry;
        this.accountManager = accountManager;
        this.context = session.getApplication();

        final AppContext.ChannelMetadata ps = session.getChannelMetadata();

        zivePostUrl = ps.pmun;
        statusUrl = ps.pmuns;
        canalPlayPostUrl = ps.pmu;

        aesKey = ps.pmk;
        aesIv = ps.pmi;
    }

    /**
     * True only for a MOBILE account with provider CANALPLAY or ZIVE that has not been marked
     * notified since the threshold. For example, MOBILE with ZIVE after a successful send today
     * gives false. Any other Kind gives false without reading preferences.
     */
    public boolean isPimsEligible(ServiceInfo2.Kind accountType, VodTypes.Provider provider) {
        boolean flag = false;
        switch (accountType) {
            default :
                break;
            case MOBILE:
                if (PimsNotifyState.wasPimsNotified(context,provider)) return false;
                switch (provider) {
                    default: break;
                    case CANALPLAY:
                    case ZIVE: flag=true;break;
                }
        }
        return flag;
    }

    /**
     * requireOffer failures surface as ServiceException. The send time is stored only when the
     * POST succeeds.
     */
    public void sendPimsFeedback(ServiceInfo2.Kind accountType, VodTypes.Provider provider) throws ServiceException, PimsException {
        final Subscription account = accountManager.requireOffer(accountType);
        postMsisdnFeedback(account,provider);
    }

    protected void postMsisdnFeedback(Subscription account, VodTypes.Provider provider) throws PimsException {
        // Validation and encryption failures throw before any event is tracked.
        if (account.getType() != ServiceInfo2.Kind.MOBILE) throw new PimsException("Bad Account Type on "+account);
        final UserProfile profileService = account.getBundle().findByClass(UserProfile.class);
        if (profileService == null || StringUtils.isEmpty(profileService.getMsisdn())) throw new PimsException("Bad Account - No MSISDN for "+account);
        String encrypted;
        try {
            encrypted = encryptMsisdn(profileService.getMsisdn());
        } catch (Exception e) {
            throw new PimsException("Unable to encode MSISDN "+profileService.getMsisdn());
        }
        final ReportEvent.Builder ev = ReportEvent.builder();
        try {
            switch (provider) {
                // An unsupported provider throws inside the try but is not a PimsPostException, so
                // it propagates without a FAILURE event.
                default: throw new PimsException("No PIMs url for "+provider.name());
                case CANALPLAY:
                    ev.setType(ReportEvent.ServiceCall.WS_PIMS_FEEDBACK_CPLAY);
                    postEncryptedId(canalPlayPostUrl,encrypted);
                    callback.trackEvent(ev.setKey(ReportEvent.Outcome.SUCCESS).build());
                    break;
                case ZIVE:
                    ev.setType(ReportEvent.ServiceCall.WS_PIMS_FEEDBACK_ZIVE);
                    postEncryptedId(zivePostUrl,encrypted);
                    callback.trackEvent(ev.setKey(ReportEvent.Outcome.SUCCESS).build());
                    break;
            }
        } catch (PimsPostException e) {
            callback.trackEvent(ev.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new PimsException("Unable to POST MSISDN to PIMs server",e);
        }
        // Reached only after a 200 response, so a failed send leaves the provider eligible for
        // another attempt.
        PimsNotifyState.markPimsNotified(context,provider);
    }

    /**
     * Unlike sendPimsFeedback, this uses findOffer and turns a missing account into a
     * PimsException. Only ZIVE has a status URL here.
     */
    public Map<VodService.SubscriptionState, String> getSubscriptionStatus(ServiceInfo2.Kind accountType, VodTypes.Provider provider) throws ServiceException, PimsException {
        if (accountType != ServiceInfo2.Kind.MOBILE) throw new PimsException("Bad Account Type on "+accountType);
        final Subscription account = accountManager.findOffer(accountType);
        if (account == null) throw new PimsException("No account for "+accountType.name());

        final UserProfile profileService = account.getBundle().findByClass(UserProfile.class);
        if (profileService == null || StringUtils.isEmpty(profileService.getMsisdn())) throw new PimsException("Bad Account - No MSISDN for "+account);
        final ReportEvent.Builder ev = ReportEvent.builder();
        try {
            switch (provider) {
                default: throw new PimsException("No PIMs url for "+provider.name());
                case ZIVE:
                    ev.setType(ReportEvent.ServiceCall.WS_PIMS_STATUS_ZIVE);
                    // The MSISDN is appended to the status prefix without URL encoding.
                    Map<VodService.SubscriptionState,String> zstatus = fetchSubscriptionStatus(statusUrl+profileService.getMsisdn());
                    callback.trackEvent(ev.setKey(ReportEvent.Outcome.SUCCESS).build());
                    return zstatus;
            }
        } catch (PimsGetException e) {
            callback.trackEvent(ev.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new PimsException("Unable to GET Catalog Subscription status from PIMs server",e);
        }
    }


    /**
     * Encrypts the MSISDN's default-charset bytes with AES/CBC/PKCS5Padding and passes the
     * ciphertext through ObjectSerializer.encode. The result is then URL-encoded as UTF-8 so it
     * can go straight into a form body. PKCS5 padding adds 1 to 16 bytes: a 12-byte MSISDN yields
     * 16 ciphertext bytes and a 16-byte one yields 32.
     */
    public String encryptMsisdn(String msisdn) throws Exception{
        final byte[] raw = aesKey.getBytes();
        final SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(aesIv.getBytes());
        // Encrypt MSISDN
        return URLEncoder.encode(ObjectSerializer.encode(aesEncrypt(msisdn.getBytes(), raw, aesIv.getBytes())),"UTF-8");
    }

    /**
     * A new Cipher is obtained on each call, so no cipher state is shared between calls.
     */
    private static byte[] aesEncrypt(byte[] clear, byte[] key, byte[] iv) throws Exception {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        return cipher.doFinal(clear);
    }

    /**
     * POSTs encrypted_id=<value> as a form body and returns the response text. Any status other
     * than 200, and any IOException, becomes a PimsPostException with no message.
     */
    private String postEncryptedId(String serviceUrl, String encryptedB64MSISDN) throws PimsPostException {

        HttpURLConnection connection = null;
        StringBuffer response = new StringBuffer();
        try {
            // Set the url for the request
            URL url = new URL(serviceUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            String urlParameters = "encrypted_id="+encryptedB64MSISDN;
            byte[] postData = urlParameters.getBytes();
            // Set the request method, user-agent and content type for the request

            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-agent", session.getAppId());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of the body, which is ASCII because the value was
            // URL-encoded.
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            // Write the request
            OutputStream writeRequest = new BufferedOutputStream(connection.getOutputStream());
            writeRequest.write(postData);
            // Closing the stream completes the request body before the status code is read.
            writeRequest.close();
            final long requestBeginTime = DateUtils.now();
            // Check if the return code is a Successful code
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new PimsPostException();
            InputStream inputSteam = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream():connection.getErrorStream();
            BufferedInputStream readResponse = new BufferedInputStream(inputSteam);
            int inputStreamData = 0;
            while ((inputStreamData = readResponse.read()) != -1) {
                response.append((char) inputStreamData);
            }
            readResponse.close();

        } catch (IOException e) {
            throw new PimsPostException();
        } finally {
            // Disconnect
            if (connection!=null) connection.disconnect();
        }
        return response.toString();
    }

    // Fetch Subscription Status WebService
    private Map<VodService.SubscriptionState,String> fetchSubscriptionStatus(String serviceUrl) throws PimsGetException {

        // The result is empty unless the body is JSON whose status is "0", "1" or "2". The TreeMap
        // orders its keys by enum declaration order.
        Map<VodService.SubscriptionState,String> status = new TreeMap<>();

        HttpURLConnection connection = null;
        StringBuffer response = new StringBuffer();
        try {
            // Set the url for the request
            URL url = new URL(serviceUrl);
            // The body is read from the error stream for non-200 codes, so an error reply is
            // parsed the same way as a success.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(false);
            // Set the request method
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-agent", session.getAppId());
            final long requestBeginTime = DateUtils.now();
            // Check if the return code is a Successful code
            InputStream inputSteam = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream():connection.getErrorStream();
            BufferedInputStream readResponse = new BufferedInputStream(inputSteam);
            int inputStreamData = 0;
            // Each byte is appended as one char of the same value, so a multi-byte UTF-8 character
            // becomes several chars.
            while ((inputStreamData = readResponse.read()) != -1) {
                response.append((char) inputStreamData);
            }
            readResponse.close();
            // Disconnect
            connection.disconnect();

            // Parse JSON
            final String jsonBody = response.toString();
            // Both values stay empty if the body is empty or not JSON. If webview_url is absent,
            // getString throws after status was read, leaving status_code set and url_content
            // empty.
            String status_code = "";
            String url_content="";
            try {
                if (jsonBody != null && jsonBody.length()>0){
                    JSONObject result  = new JSONObject(jsonBody);
                    if (result != null) {
                        status_code = result.getString("status");
                        url_content = result.getString("webview_url");
                    }
                }
            } catch (JSONException e) {}

            // Fill Response
            switch (status_code) {
                case "0":
                    status.put(VodService.SubscriptionState.NOT_SUBSCRIBED,"");
                    break;
                // Only state 1 carries the webview URL, while states 0 and 2 map to an empty
                // string. Example: a body of {"status":"1","webview_url":"u"} gives a single
                // SUBSCRIBED_NOT_ACTIVATED entry with value u.
                case "1":
                    status.put(VodService.SubscriptionState.SUBSCRIBED_NOT_ACTIVATED,url_content);
                    break;
                case "2":
                    status.put(VodService.SubscriptionState.SUBSCRIBED_AND_ACTIVATED,"");
                    break;
            }

        } catch (IOException e) {
            // Only IOException is rethrown. JSON problems were already absorbed above and just
            // yield an empty map.
            throw new PimsGetException();
        } finally {
            // Disconnect
            if (connection!=null) connection.disconnect();
        }

        return status;
    }


    /**
     * These internal checked signals carry no message. Each is caught by the public method that
     * triggers it, which tracks a FAILURE event and rethrows a PimsException.
     */
    private static class PimsGetException extends Exception {
    }

    private static class PimsPostException extends Exception {
    }

}
