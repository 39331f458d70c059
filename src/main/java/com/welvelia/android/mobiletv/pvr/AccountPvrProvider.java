/*
 * Routes every record operation to one of two backends, chosen from the account's fixed-line
 * subscription. Each RecordService call first asks getPvrProviderImpl for the backend, then
 * forwards its arguments unchanged. The chosen backend is cached in the delegate field and rebuilt
 * only when the subscription calls for the other backend type or after clearRecords. The backend
 * choice runs under the object's lock, but only listRecords holds that lock while the forwarded
 * call itself runs.
 */
package com.welvelia.android.mobiletv.pvr;

import com.welvelia.android.mobiletv.pvr.labox.LaboxHttpClient;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.impl.evo.EvoPvrRecordProvider;
import com.welvelia.android.tv.pvr.impl.labox.LaBoxPvrManager;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class AccountPvrProvider implements RecordService {

    private static final Logger LOG = LoggerFactory.getLogger(AccountPvrProvider.class);

    /**
     * The application context, account service, channel source and remote control are handed to
     * whichever backend is built; this class uses only the account service itself.
     */
    private final AppContext appContext;
    private final AccountService2 accountManager;
    private final RemoteControl httpHelper;
    private final AppEventListenerRegistry channelSource;

    /**
     * Cached backend, which is either a LaBoxPvrManager or an EvoPvrRecordProvider; null until
     * first use or after clearRecords.
     */
    private RecordService delegate;

    public AccountPvrProvider(AppContext appContext, AccountService2 accountManager,
                              AppEventListenerRegistry channelSource,
                              RemoteControl httpHelper) {
        this.appContext = appContext;
        this.accountManager = accountManager;
        this.channelSource = channelSource;
        this.httpHelper = httpHelper;
    }

    @Override
    public synchronized List<SFRRecord> listRecords() throws RecordException {
        RecordService impl = getPvrProviderImpl();
        if (impl == null) {
            throw new PvrException(PvrException.fixeAccountRequired, "loadRecordsSync() - Fix account required");
        }
        return impl.listRecords();
    }

    @Override
    public SFRRecord createRecord(SFRChannel channel, String recordId, long start, long stop, RepeatType freq) throws RecordException {
        RecordService impl = getPvrProviderImpl();
        if (impl == null) {
            throw new PvrException(PvrException.fixeAccountRequired, "scheduleRecordSync() - Fix account required");
        }
        return impl.createRecord(channel, recordId, start, stop, freq);
    }

    @Override
    public SFRRecord updateRecord(SFRRecord record) throws RecordException {
        RecordService impl = getPvrProviderImpl();
        if (impl == null) {
            throw new PvrException(PvrException.fixeAccountRequired, "deleteRecordSync() - Fix account required");
        }
        return impl.updateRecord(record);
    }

    @Override
    public StreamSession getRecordStatus(String recordId, boolean playable) throws RecordException {
        RecordService impl = getPvrProviderImpl();
        if (impl == null) {
            throw new PvrException(PvrException.fixeAccountRequired, "openSessionSync() - Fix account required");
        }
        return impl.getRecordStatus(recordId, playable);
    }

    @Override
    public RepeatType[] getStorageStatuses() throws RecordException {
        RecordService impl = getPvrProviderImpl();
        if (impl == null) {
            throw new PvrException(PvrException.fixeAccountRequired, "reinitializeSync() - Fix account required");
        }
        return impl.getStorageStatuses();
    }

    /**
     * The chosen backend's answer; false when no backend can be chosen for the current subscription.
     */
    @Override
    public boolean getRecordCapabilities() {
        try {
            return getPvrProviderImpl().getRecordCapabilities();
        } catch (RecordException e) {
            return false;
        }
    }

    @Override
    public synchronized void clearRecords() {
        // Only drops the cached backend; the next call builds a fresh one from the then-current
        // subscription.
        delegate = null;
    }

    /**
     * Picks the backend from the FIXE subscription. Source NC or any fixed-wholesale subscription
     * gets LaBox; SFR_ACCOUNT without wholesale gets Evo. Example: SFR_ACCOUNT plus wholesale
     * takes the first branch, so LaBox. No subscription, or another source without wholesale,
     * reaches the final throw with code unknown.
     */
    private synchronized RecordService getPvrProviderImpl() throws RecordException {
        try {
            Subscription subscription = accountManager.findOffer(ServiceInfo2.Kind.FIXE);
            if (subscription != null) {
                if (subscription.getSource() == ServiceInfo2.Source.NC || Subscription.SubscriptionHelper.isFixedWholesale(subscription)) {
                    // Reuses the cached backend when it is already the right type, so its state
                    // survives repeated calls. A subscription change replaces it with a new
                    // instance.
                    if (delegate == null || !(delegate instanceof LaBoxPvrManager)) {
                        delegate = new LaBoxPvrManager(appContext, accountManager, httpHelper, channelSource, new LaboxHttpClient(appContext, httpHelper));
                    }
                    return delegate;
                } else if (subscription.getSource() == ServiceInfo2.Source.SFR_ACCOUNT && !Subscription.SubscriptionHelper.isFixedWholesale(subscription)) {
                    if (delegate == null || !(delegate instanceof EvoPvrRecordProvider)) {
                        delegate = new EvoPvrRecordProvider(appContext, accountManager, channelSource);
                    }
                    return delegate;
                }
            }
        } catch (Exception e) {
            // Any failure during selection, whether from findOffer or a backend constructor, is
            // wrapped with its cause.
            throw new PvrException(e, "getPvrProviderImpl() - failed with exception: " + e);
        }
        throw new PvrException(PvrException.unknown, "getPvrProviderImpl() - no implementation available");
    }

}
