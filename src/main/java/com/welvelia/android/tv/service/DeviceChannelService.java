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
	 * Detach a device from the mobile account
	 * @param id device id
	 * @return whether it was detached
	 */
	boolean removeMobileDevice(String id) throws ServiceException;
	
	/**
	 * Get the list of android device premium channels 
	 * @return list of android device premium channels
	 * @throws ServiceException
	 */
	public List<Device> getPremiumChannels() throws ServiceException;
	
	/**
	 * Detach a device from the OTT account
	 * @param id device id
	 * @return whether it was detached
	 * @throws ServiceException 
	 */
	boolean removeOttDevice(String id) throws ServiceException;
	
	/**
	 * Get the list of Android device favorite channels
	 * 
	 * @return list of Android device favorite channels
	 * @throws ServiceException 
	 */
	public List<Device> getFavoriteChannels() throws ServiceException;
	
	/**
	 * Detach a device from the fixed-line account
	 * @param id device id
	 * @return whether it was detached
	 */
	boolean removeFixeDevice(String id) throws ServiceException;
	
	/**
	 * Get the list of Android device hidden channels
	 * 
	 * @return list of Android device hidden channels
	 * @throws ServiceException 
	 */
	public List<Device> getHiddenChannels() throws ServiceException;

	/**
	 * Detach a device from the NC account
	 * @param id device id
	 * @return whether it was detached
	 */
	boolean removeAuthentDevice(String id) throws ServiceException;
	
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
