/*
 * Acts as a StreamPlayer that forwards each call to an inner player chosen from the provider's
 * offer type. refresh() creates, keeps or drops that inner player. Until a refresh installs one,
 * and after release or reset, the forwarding methods do nothing and isActive reports false. load,
 * reset, release and refresh share the instance lock, while resume, isActive, startStream and
 * stopStream read the delegate without it.
 */
package com.welvelia.android.mobiletv.otg;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.StreamPlayer;
import com.welvelia.android.tv.nmp.drm.DorsafenPlayer;

/**
 * Delegates stream protection to the player matching the offer type.
 */
public class StreamProtectionManager implements StreamPlayer {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StreamProtectionManager.class);

    /**
     * Protection kinds that refresh() can choose; NONE means no delegate is held.
     */
    private enum Protection {
        PRM_DORSAFEN,
        NONE
    }


    /**
     * Null whenever no protection is required; only refresh() assigns it and only release() clears
     * it.
     */
    private StreamPlayer delegate;
    private final ServiceProvider config;

    public StreamProtectionManager(ServiceProvider config) {
        this.config = config;
    }

    /**
     * The three fibre offers need Dorsafen and every other offer needs no protection. An existing
     * Dorsafen delegate is kept without a second refresh, and any other delegate is released before
     * being replaced. Exceptions are not propagated to the caller.
     */
    @Override
    public synchronized void refresh() {
        // Resolve the required protection
        try {
            Protection protection;
            // The offer is read again on every call, so a later refresh follows a change of offer.
            // For example, a delegate built for BOX_FTTB_SFR is released on the next refresh once
            // the offer reads BOX_ADSL.
            ServiceProvider.OfferType offer = this.config.getOfferType();
            switch(offer) {
                case BOX_FTTB_SFR:
                case BOX_FTTB_RED_FIBRE_SFR:
                case BOX_FTTB_NUMERICABLE: {
                    protection = Protection.PRM_DORSAFEN;
                    break;
                }
                default: {
                    protection = Protection.NONE;
                    break;
                }
            }

            switch(protection) {
                case PRM_DORSAFEN: {
                    if (delegate == null) {
                        // A newly built Dorsafen player is refreshed once here; later refreshes
                        // leave an existing one untouched.
                        delegate = new DorsafenPlayer(this.config.getAppContext(), this.config.getAccountService(), this.config.getEventDispatcher());
                        delegate.refresh();
                    }
                    else if (delegate instanceof DorsafenPlayer) {
                        // Player is already in its final state
                    }
                    else {
                        // The previous delegate is released before its replacement is built.
                        release();
                        delegate = new DorsafenPlayer(this.config.getAppContext(), this.config.getAccountService(), this.config.getEventDispatcher());
                        delegate.refresh();
                    }

                    break;
                }
                default: {
                    // When no protection is needed, any delegate that is held is released; an
                    // exception from that release is caught below.
                    release();
                    break;
                }
            }
        }
        catch (Exception serviceException) {
            // Should not happen
        }
    }

    @Override
    public synchronized void load() throws ServiceException {
        if (delegate != null) {
            delegate.load();
        }
    }

    @Override
    public synchronized void reset() throws ServiceException {
        // Reset has no separate behaviour of its own and drops the delegate exactly as release()
        // does.
        release();
    }

    @Override
    public synchronized void release() throws ServiceException {
        if (delegate != null) {
            // If the delegate's release throws, the exception propagates and the field keeps its
            // reference.
            delegate.release();
            delegate = null;
        }
    }

    @Override
    public void resume() throws ServiceException {
        if (delegate != null) {
            delegate.resume();
        }
    }

    @Override
    public boolean isActive() throws ServiceException {
        return (delegate != null)?delegate.isActive():false;
    }

    @Override
    public void startStream(SFRStream streamSet) throws ServiceException {
        if (delegate != null) {
            delegate.startStream(streamSet);
        }
    }

    @Override
    public void stopStream(SFRStream streamSet) throws ServiceException {
        if (delegate != null) {
            delegate.stopStream(streamSet);
        }
    }
}
