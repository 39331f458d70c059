/*
 * Defines the contract of a DRM agent that subclasses implement: callers register change
 * listeners, initialize the agent, import or prefetch licenses, and read entitlements, sessions,
 * status and errors. Nearly every operation is abstract. The concrete methods are convenience
 * overloads that fill in default arguments and forward to the full abstract form, so a subclass
 * only implements the longest signature of each. The nested enums are the state and error values
 * that the matching getters return.
 */
package dorsafen.cpak.api;

import java.util.Calendar;
import java.util.List;

public abstract class PakCoreDrmAgent {
    /**
     * Each add method here has a matching remove method further down. The add methods return a
     * boolean, while the remove methods return nothing.
     */
    public abstract boolean addHomeDomainsChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract boolean addLicenseImportationStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract boolean addPakStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract boolean addPrefetchLicensesStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract boolean addSessionsChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract boolean addStorageErrorListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void eraseStoredEntitlements();

    /**
     * Overload of the no-argument erase that takes an explicit list of entitlements, such as one
     * returned by the generate methods below.
     */
    public abstract void eraseStoredEntitlements(List<PakCoreDrmEntitlement> list);

    public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean flag);

    public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(byte[] data, String value);

    public abstract List<PakCoreDrmEntitlement> generateListofDrmEntitlements(byte[] data, String value, boolean flag);

    public abstract String getDeviceId();

    public abstract String getDeviceUniqueId();

    public abstract List<PakCoreDrmSession> getDrmSessions();

    public abstract PakCoreHomeDomainsInformation getHomeDomainsInformation();

    public abstract String getInitializationPayloadForServer();

    public abstract String getInitializationPayloadForServer(String value);

    /**
     * The status type is nested in IPakCoreCommunicationStatus rather than declared in this class.
     */
    public abstract IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    public abstract String getLastGlobalError();

    public abstract String getLastHttpStatus();

    public abstract EPakStorageError getLastStorageError();

    public abstract ELicenseImportationState getLicenseImportationState();

    public abstract ELicensePrefetchingState getLicensePrefetchingState();

    public abstract String getMetadata(String key);

    public abstract String getPrefetchLicensesPayloadForServer(String value);

    public abstract Calendar getSecureTime();

    public abstract String getServerPrivateData();

    /**
     * Returns the IPakCorePakState interface. EPakState below implements it, so its constants can
     * be returned here.
     */
    public abstract IPakCorePakState getState();

    public abstract void initialize(String value);

    public abstract void removeHomeDomainsChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void removeLicenseImportationStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void removePakStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void removePrefetchLicensesStateChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void removeSessionsChangedListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void removeStorageErrorListener(IPakCoreNotifListener iPakCoreNotifListener);

    public abstract void setUserAgent(String userAgent);

    /**
     * Passes false as the flag, so importLicenses(list) behaves the same as importLicenses(list,
     * false).
     */
    public boolean importLicenses(List<IPakCoreLicense> licenses) {
        return importLicenses(licenses, false);
    }

    public abstract boolean importLicenses(List<IPakCoreLicense> licenses, boolean flag);

    /**
     * Forwards all three strings unchanged and passes false as the flag.
     */
    public void silentInitialize(String boxURL, String userAgent, String serverPrivateData) {
        silentInitialize(boxURL, userAgent, serverPrivateData, false);
    }

    public abstract void silentInitialize(String boxURL, String userAgent, String serverPrivateData, boolean flag);

    /**
     * Passes an empty string for persistentFeatures and false for the flag.
     */
    public boolean prefetchLicenses(String streamId, String drmType) {
        return prefetchLicenses(streamId, drmType, "", false);
    }

    /**
     * Same as the three-string call above, with the flag set to false.
     */
    public boolean prefetchLicenses(String streamId, String drmType, String persistentFeatures) {
        return prefetchLicenses(streamId, drmType, persistentFeatures, false);
    }

    public abstract boolean prefetchLicenses(String streamId, String drmType, String persistentFeatures, boolean flag);

    /**
     * Implements IPakCorePakState so its constants can be returned from getState.
     */
    public enum EPakState implements IPakCorePakState {
        READY,
        INITIALIZING,
        ERROR_CONNECTION_REQUIRED,
        FATAL_ERROR,
        FATAL_ERROR_OPERATOR,
        FATAL_ERROR_STORAGE_PERMISSION
    }

    /**
     * Value returned by getLicenseImportationState.
     */
    public enum ELicenseImportationState {
        UNSTARTED,
        IN_PROGRESS,
        DONE
    }

    /**
     * Value returned by getLicensePrefetchingState. Unlike importation, it has an error outcome.
     */
    public enum ELicensePrefetchingState {
        UNSTARTED,
        IN_PROGRESS,
        DONE,
        ERROR_COMMUNICATION_FAILED
    }

    /**
     * Value returned by getLastStorageError. NO_ERROR means no storage error is being reported.
     */
    public enum EPakStorageError {
        NO_ERROR,
        DATABASE_OR_DISK_FULL,
        NOT_ALLOWED,
        DB_ERROR
    }
}
