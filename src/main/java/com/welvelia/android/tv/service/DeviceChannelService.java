package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.device.Device;

import java.util.List;

/**
 * Every check here can throw ServiceException, so a failed lookup is reported apart from a false
 * result.
 */
public interface DeviceChannelService {

	/**
	 * Get the list of Android device channels
	 * 
	 * @return list of Android device channels
	 * @throws ServiceException 
	 */
	public List<Device> getChannels() throws ServiceException;
	
	/**
	 * Check if the id is a channel Id
	 * @param channelId
	 * @return channel availability
	 */
	boolean isChannel(String channelId) throws ServiceException;
	
	/**
	 * Get the list of android device premium channels 
	 * @return list of android device premium channels
	 * @throws ServiceException
	 */
	public List<Device> getPremiumChannels() throws ServiceException;
	
	/**
	 * Check if the id is a Premium Provider Id
	 * @param providerId
	 * @return premium availability
	 * @throws ServiceException 
	 */
	boolean isPremium(String providerId) throws ServiceException;
	
	/**
	 * Get the list of Android device favorite channels
	 * 
	 * @return list of Android device favorite channels
	 * @throws ServiceException 
	 */
	public List<Device> getFavoriteChannels() throws ServiceException;
	
	/**
	 * Check if ChannelId is a Favorite Provider Id
	 * @param channelId
	 * @return favorite availability
	 */
	boolean isFavorite(String channelId) throws ServiceException;
	
	/**
	 * Get the list of Android device hidden channels
	 * 
	 * @return list of Android device hidden channels
	 * @throws ServiceException 
	 */
	public List<Device> getHiddenChannels() throws ServiceException;

	/**
	 * Check if ChannelId is a Hidden Provider Id
	 * @param channelId
	 * @return hidden availability
	 */
	boolean isHidden(String channelId) throws ServiceException;
	
	/**
	 * The only constructor takes a DeviceIdErrorCode, and BAD_DEVICE_ID is the only code defined
	 * here.
	 */
	static class DeviceIdException extends ServiceException {

	public static class DeviceIdErrorCode extends ErrorType {

			
	    /**
	     * Public constructor, so further codes may be created elsewhere. Each one is a distinct
	     * object from BAD_DEVICE_ID.
	     */
	    public DeviceIdErrorCode(String code) {
			super(code);
		}
	        		
		public static final DeviceIdErrorCode BAD_DEVICE_ID = new DeviceIdErrorCode("BAD_DEVICE_ID");
		}

		public DeviceIdException(DeviceIdErrorCode type) {
			super(type);
		}
	}
}
