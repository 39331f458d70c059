package dorsafen.nmp.sdk.download;

/**
 * NMP SDK's DownloadState Enum reserves different states during download and <br/>
 * STATE_FAILED is the status for all error specifications in DownloadError
 */
public enum DownloadState {
	/**
     * Download created, but not started i.e Initialization and preparation are going on.
     */
    STATE_PREPARING(0x0000),
    
    /**
     * Prepared, waiting for download to start.
     */
    STATE_PREPARED(0x0001),
    
    /**
     * Download actively in progress.
     */
    STATE_RUNNING(0x0002),
    
    /**
     * Download has been paused. 
     */
    STATE_PAUSED(0x0003),

    /**
     * Download fully successful with all segments
     */
    STATE_SUCCESSFUL(0x0064),
    
    /**
     *  Download ends with failures during downloading (See DownloadError enum values for details)
     */
    STATE_FAILED(0x00C8);

    /**
     * The end states sit apart from the progress states: 0x0064 is 100 and 0x00C8 is 200.
     */
    private final int mValue;
    
    private DownloadState(int v) {
        mValue = v;
    }
    
    public int getValue() {
        return mValue;
    }
    
    /* package */ static DownloadState fromValue(int v) {
    	// Any value without a matching constant, such as 4 or 99, gives null.
    	for (DownloadState state : DownloadState.values()) {
            if (state.getValue() == v) return state;
        }
        return null;
    }
}
