/*
 * Contract for a caption style attribute that validates a value against an element and then stores
 * it.
 */
package dorsafen.nmp.sdk.caption;

interface ISMPTEAttribute {
	public boolean set(String value, String elemement);
	public String get();
	public String getDefault();
}
