/*
 * Serves VOD playback through a Sharecast session driven by a shared CastController.
 * getVodStreamForItem only describes the stream, and getVodStream, getVodStreamAt and
 * isVodAvailable then play, seek or stop the session. Each of those three registers a one-shot
 * listener through the static CastController.addListener and sends the command. It then blocks the
 * calling thread on a CountDownLatch, with no timeout, until a callback arrives, removes the
 * listener and reports the outcome to the event tracker. The listener either fills the stream with
 * the session's URL and ids or stores the ServiceException that the method then rethrows.
 */
package com.welvelia.android.tv.sharecast;

import android.webkit.URLUtil;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService2;
import com.welvelia.android.tv.cast.session.CastController;
import com.welvelia.android.tv.cast.session.SessionListener;

import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;

/**
 * Sharecast Stream Provider.
 * Implements {@link VodService2}
 *
 */
public class SharecastStreamProvider implements VodService2, CastController.CastListener {

   private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SharecastStreamProvider.class);

   private final CastController sharecastController;

   private final AppContext settings;
   private final AccountService2 accountManager;
   private final RemoteControl sharecastService;
   private final AppEventListenerRegistry eventTracker;

   public SharecastStreamProvider(AppContext settings, AccountService2 accountManager, RemoteControl sharecastService, AppEventListenerRegistry eventTracker) {
      this.settings = settings;
      this.accountManager = accountManager;
      this.sharecastService = sharecastService;
      this.eventTracker = eventTracker;
      // The controller comes from CastController.getInstance rather than being created here, and
      // this provider registers itself as its cast listener; the two cast callbacks below do
      // nothing.
      this.sharecastController = CastController.getInstance(settings, this.sharecastService);
      this.sharecastController.setCastListener(this);
   }

   @Override
   public void onSessionOpened() {
      // do not care here
   }

   @Override
   public void onUnlockRequired() {
      // do not care here
   }

   /**
    * Builds the stream description from the item alone, with no session or network call. The
    * filename goes into both the URL and the FILENAME extra, and pixel quality is fixed at 720p
    * whatever QUALITY says. DURATION_MS is the seconds times 1000 as text, e.g. 5400 becomes
    * "5400000", and a null duration gives "0". getVideoQuality() must not be null, since name() is
    * called on it.
    */
   @Override
   public SFRStream getVodStreamForItem(VodNCItem vodNCItem) {
      // only prepare the data needed for the LaBox stream, the token is filled in later
      return SFRStream.builder().setOfferType(ServiceInfo2.Kind.FIXE)
            .setDrmType(SFRStream.DrmType.DORSAFEN_PRM).setProtocol(SFRStream.Protocol.DORSAFEN)
            .setUrl(vodNCItem.getFilename()).setContentType(SFRStream.ContentType.SHARECAST_VOD)
            .putExtra("FILENAME", vodNCItem.getFilename())
            .putExtra("QUALITY", vodNCItem.getVideoQuality().name())
            .setPixelQuality(SFRCommonType.VIDEO_PIXEL_QUALITY._720p)
            .putExtra("DURATION_MS", vodNCItem.getDurationInSeconds() != null ? "" + vodNCItem.getDurationInSeconds() * 1000 : "0")
            .build();
   }

   /**
    * Both checks run before any listener is registered, so a null stream or an account without a
    * FIXE offer fails at once, leaving no listener behind and tracking no event.
    */
   @Override
   public SFRStream getVodStream(SFRStream vodStream) throws ServiceException {
      // start SharecastSession
      if (vodStream == null) {
         throw new VodService2.VodException(VodService2.VodException.VodErrorCode.NO_VOD_CONTENT);
      } else if (accountManager.findOffer(ServiceInfo2.Kind.FIXE) == null) {
         throw new ServiceException(VodService2.VodException.fixeAccountRequired, "Sharecast only support account +" + ServiceInfo2.Kind.FIXE.name());
      }

      // The latch starts at one, so the first callback that counts it down, a session notification
      // or an error, releases the waiting thread.
      CountDownLatch latch = new CountDownLatch(1);
      StartListener listener = new StartListener(vodStream, latch);
      // The listener is registered before play() so that a callback raised while play() runs still
      // reaches it.
      CastController.addListener(listener);
      ReportEvent.Builder reqInfo = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_LABOX_SHARECAST_START_SESSION);
      sharecastController.play(vodStream, true);
      try {
         // await() has no timeout. If the thread is interrupted it stops waiting early, and the
         // code below reads whatever the listener holds, which without a callback is the unchanged
         // input stream and no error.
         latch.await();
      } catch (InterruptedException ie) {
         // shouldn't happen
      }
      // Removed before the result is read, so no later callback can change the listener's state,
      // and before either the return or the throw, so nothing stays registered.
      CastController.removeListener(listener);
      try {
         SFRStream stream = listener.getStream();
         eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.SUCCESS).build());
         return stream;
      } catch (ServiceException ne) {
         // These two codes are tracked as SUCCESS so they do not count as failures in the report,
         // yet the exception is still rethrown to the caller like any other.
         if (ne.getErrorType() == VodService2.VodException.VodErrorCode.NO_MORE_CAST_AVAILABLE
               || ne.getErrorType() == VodService2.VodException.VodErrorCode.NO_RES_CAUSE_PIP_IN_USE) {
            // normal error - not concerned by this
            eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.SUCCESS).build());
         } else {
            // the real failure
            eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.FAILURE).setValue(ne.getErrorType() + " " + ne.getMessage()).setThrowable(ne).build());
         }
         throw ne;
      }
   }

   /**
    * Seeks the running session with the same register, wait, remove and track steps as
    * getVodStream, but with no null or account check. The offset is in milliseconds and seek()
    * receives whole seconds, e.g. 95500 becomes 95. The listener writes the refreshed session URL
    * and ids into vodExtStream itself, so the caller's object is updated and returned.
    */
   @Override
   public SFRStream getVodStreamAt(SFRStream vodExtStream, long offset) throws ServiceException {
      CountDownLatch latch = new CountDownLatch(1);
      StartListener listener = new StartListener(vodExtStream, latch);
      CastController.addListener(listener);
      ReportEvent.Builder reqInfo = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_LABOX_SHARECAST_SEEK_SESSION);
      sharecastController.seek(offset / 1000);
      try {
         latch.await();
      } catch (InterruptedException ie) {
         // shouldn't happen
      }
      CastController.removeListener(listener);
      try {
         SFRStream stream = listener.getStream();
         eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.SUCCESS).build());
         return stream;
      } catch (ServiceException ne) {
         if (ne.getErrorType() == VodService2.VodException.VodErrorCode.NO_MORE_CAST_AVAILABLE
               || ne.getErrorType() == VodService2.VodException.VodErrorCode.NO_RES_CAUSE_PIP_IN_USE) {
            // normal error - not concerned by this
            eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.SUCCESS).build());
         } else {
            // the real failure
            eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.FAILURE).setValue(ne.getErrorType() + " " + ne.getMessage()).setThrowable(ne).build());
         }
         throw ne;
      }
   }

   /**
    * Stops the session and returns true only when stop() accepted the request and the listener
    * then got onStop. If stop() returns false, the method does not wait and returns false. A
    * successful stop tracks no event; only a failure is reported before the exception is rethrown.
    */
   @Override
   public boolean isVodAvailable() throws ServiceException {
      // stop SharecastSession
      boolean stopResult = false;
      CountDownLatch latch = new CountDownLatch(1);
      StopListener listener = new StopListener(latch);
      CastController.addListener(listener);
      ReportEvent.Builder reqInfo = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_LABOX_SHARECAST_STOP_SESSION);
      if (sharecastController.stop()) {
         try {
            latch.await();
         } catch (InterruptedException ie) {
            // shouldn't happen
         }
         try {
            stopResult = listener.getResult();
         } catch (ServiceException ne) {
            eventTracker.trackEvent(reqInfo.setKey(ReportEvent.Outcome.FAILURE).setValue(ne.getErrorType() + " " + ne.getMessage()).setThrowable(ne).build());
            // The throw skips the removal below, so the listener is removed here first.
            CastController.removeListener(listener);
            throw ne;
         }
      }
      CastController.removeListener(listener);
      return stopResult;
   }

   /**
    * Callback
    */
   private class StartListener implements SessionListener {

      /**
       * Starts as the caller's stream and is changed in place by onNotification, so getStream
       * returns that same object with its token and extras filled.
       */
      private SFRStream stream;
      /**
       * Stored by either callback; when set, getStream throws it instead of returning the stream.
       */
      private ServiceException error;
      private CountDownLatch latch;

      public StartListener(SFRStream baseStream, CountDownLatch latch) {
         this.stream = baseStream;
         this.latch = latch;
      }

      /**
       * URLUtil.isNetworkUrl accepts only http and https URLs, so a null, empty or other-scheme
       * stream URL counts as invalid.
       */
      private boolean hasNetworkUrl(SharecastSession session) {
         return URLUtil.isNetworkUrl(session.getStreamUrl());
      }

      @Override
      public void onNotification(SharecastSession session, boolean cancelled) {
         // Every branch ends at the countDown below, so the waiting thread is released even when
         // the session is null or invalid.
         if (session == null) {
            error = new ServiceException(ServiceException.unknown, "onSharecastSession returned a NULL session");
         } else {
            // An invalid URL records an error, but the token and session id are still copied, so
            // the stream is altered even though getStream will throw.
            if (!hasNetworkUrl(session)) {
               error = new ServiceException(ServiceException.unknown, "Invalid Sharecast session");
            }
            stream.setToken(session.getStreamUrl());
            stream.putExtra("CONTENT_SESSION_ID", session.getContentSessionId());
            // A cancelled notification keeps the token and session id but leaves LICENSE_KEY
            // unset.
            if (!cancelled) {
               stream.putExtra("LICENSE_KEY", session.getLicenseKey());
            }
         }
         latch.countDown();
      }

      @Override
      public void onStop() {
         // unused here
      }

      @Override
      public void onError(ServiceException error) {
         // The parameter shadows the field, hence this.error.
         this.error = error;
         latch.countDown();
      }

      /**
       * A stored error takes precedence; otherwise the stream is returned, whether or not a
       * notification filled it.
       */
      public SFRStream getStream() throws ServiceException {
         if (error != null) {
            throw error;
         } else {
            return stream;
         }
      }
   }

   /**
    * Tracks the outcome of stop(): result turns true only in onStop, session notifications are
    * ignored, and onError stores the exception that getResult rethrows.
    */
   private class StopListener implements SessionListener {

      /**
       * Stays false when the latch is released by onError or when no callback was received.
       */
      private boolean result = false;
      private ServiceException error;
      private CountDownLatch latch;

      public StopListener(CountDownLatch latch) {
         this.latch = latch;
      }

      @Override
      public void onNotification(SharecastSession session, boolean cancelled) {
         // unused here
      }

      @Override
      public void onStop() {
         result = true;
         latch.countDown();
      }

      @Override
      public void onError(ServiceException error) {
         this.error = error;
         latch.countDown();
      }

      public boolean getResult() throws ServiceException {
         if (error != null) {
            throw error;
         } else {
            return result;
         }
      }
   }

}
