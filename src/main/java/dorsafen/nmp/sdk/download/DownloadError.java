package dorsafen.nmp.sdk.download;

/**
 * NMP SDK's Download error. In case of download fail, download listener will receive one of the
 * error type defined in this enum.
 */
public enum DownloadError {
	/** Unknown error */
	ERROR_UNKNOWN(0x0000),
	
	/** The URI is misformatted */
	ERROR_MISFORMATTED_URI(0x0001),
	
	/** The manifest is misformatted */
	ERROR_MISFORMATTED_MANIFEST(0x0002),
    
	/** The manifest is unsupported */
	ERROR_UNSUPPORTED_MANIFEST(0x0003),
    
    /** Can't download because HTTP connection receives a status code that is not handled */
    ERROR_HTTP_UNHANDLED_CODE(0x0004),
    
    /** Can't download because HTTP URL connection is retrieving wrong data */
    ERROR_HTTP_DATA_ERROR(0x0005),
    
    /** Can't download because of too many HTTP redirections */
    ERROR_HTTP_TOO_MANY_REDIRECTS(0x0006),
    
    /** Device does not have enough storage space for the current download */
    ERROR_INSUFFICIENT_SPACE(0x0007),
    
    /** Downloading of live content is not supported */
    ERROR_LIVE_CONTENT_NOT_SUPPORTED(0x0008),
    
    /** The Caller is not granted access to destination storage location */
    ERROR_NO_STORAGE_ACCESS(0x0009);

    /**
     * Codes must stay distinct, because fromValue stops at the first constant whose value matches.
     */
    private final int mValue;
    
    private DownloadError(int v) {
        mValue = v;
    }

    public int getValue() {
        return mValue;
    }
    
    /* package */ static DownloadError fromValue(int v) {
    	// Linear scan over values(), which returns a new array on each call; any code outside 0 to
    	// 9 gives null, so callers must check for it.
    	for (DownloadError state : DownloadError.values()) {
            if (state.getValue() == v) return state;
        }
        return null;
    }
}
