package android.support.v4.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonJobIntentService extends JobIntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonJobIntentService.class);

    /**
     * Kept in this package so it can override package-private dequeueWork; returning null ends the
     * work loop.
     */
    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            // A permission failure while dequeuing is treated as no pending work
            return null;
        }
    }
}
