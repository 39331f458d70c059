/*
 * Java face of a native key-value store. Every storage operation is a native method, and
 * nativeReference keeps the handle that the constructor receives. When the wrapper is garbage
 * collected, finalize calls releaseJniResource.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.securestorage.PakCoreSecureStorageAgent;

class PakCoreSecureStorageAgentWrapper extends PakCoreSecureStorageAgent {
    /**
     * No Java code here reads this handle after the constructor stores it.
     */
    private long nativeReference;

    public PakCoreSecureStorageAgentWrapper(long nativeReference) {
        this.nativeReference = nativeReference;
    }

    @Override
    protected void finalize() {
        // Errors are printed and swallowed. If super.finalize throws, releaseJniResource is
        // skipped for that run.
        try {
            super.finalize();
            releaseJniResource();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public native void releaseJniResource();

    @Override
    public native void clear();

    @Override
    public native String getItem(String key);

    @Override
    public native void removeItem(String key);

    @Override
    public native boolean setItem(String key, String value);

    @Override
    public String getName() {
        return "SecureStorageAgent";
    }
}
