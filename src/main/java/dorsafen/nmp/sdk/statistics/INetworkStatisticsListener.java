package dorsafen.nmp.sdk.statistics;

/**
 * Interface to be implemented by a class to receive events about network statistics.
 * It is registered with NetworkStatistics.setNetworkListener().
 *
 */

public interface INetworkStatisticsListener 
{
	
	/**
	 * Notifies the change of available bitrates.
	 * 
	 */
	void availableBitratesChanged();
	
	/**
	 * Notifies the change of selected bitrate.
	 * 
	 */
	void selectedBitrateChanged();
	
	/**
	 * Notifies url changed.
	 * 
	 */
	void urlChanged();
	
	/**
	 * Notifies error changed.
	 * 
	 */
	void errorChanged();
	

}
