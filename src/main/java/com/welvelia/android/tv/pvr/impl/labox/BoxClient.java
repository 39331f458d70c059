package com.welvelia.android.tv.pvr.impl.labox;

/**
 * requestBox is the direct path and sendBox the fallback. Both return the raw text that the
 * response classes parse.
 */
public interface BoxClient {

	/**
	 * Send the request directly to the box. <p/> Used when the decoder is a Fibre One Box.
	 * 
	 * @param pRequest
	 *            The request to send.
	 * @return The raw response of the request.
	 * @throws LaBoxException
	 */
	String requestBox(final String pRequest) throws LaBoxException;

	/**
	 * Send the request to the box. <p/> Used otherwise, and when {@link #requestBox(String)} fails.
	 * 
	 * @param pRequest
	 *            The request to send.
	 * @return The raw response of the request.
	 * @throws LaBoxException
	 */
	String sendBox(final String pRequest) throws LaBoxException;
}
