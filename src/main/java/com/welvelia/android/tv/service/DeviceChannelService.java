package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.device.Device;

import java.util.List;

/**
 * Every check here can throw ServiceException, so a failed lookup is reported apart from a false
 * result.
 */
public interface DeviceChannelService {

	/**
	 * Get the devices attached to the mobile account
	 * 
	 * @return list of devices
	 * @throws ServiceException 
	 */
	public List<Device> getMobileDevices() throws ServiceException;
	
	/**
	 * Detach a device from the mobile account
	 * @param id device id
	 * @return whether it was detached
	 */
	boolean removeMobileDevice(String id) throws ServiceException;
	
	/**
	 * Get the devices attached to the OTT account
	 * @return list of devices
	 * @throws ServiceException
	 */
	public List<Device> getOttDevices() throws ServiceException;
	
	/**
	 * Detach a device from the OTT account
	 * @param id device id
	 * @return whether it was detached
	 * @throws ServiceException 
	 */
	boolean removeOttDevice(String id) throws ServiceException;
	
	/**
	 * Get the devices attached to the fixed-line account
	 * 
	 * @return list of devices
	 * @throws ServiceException 
	 */
	public List<Device> getFixeDevices() throws ServiceException;
	
	/**
	 * Detach a device from the fixed-line account
	 * @param id device id
	 * @return whether it was detached
	 */
	boolean removeFixeDevice(String id) throws ServiceException;
	
	/**
	 * Get the devices of the authentication service, for the fixed-line account
	 * 
	 * @return list of devices
	 * @throws ServiceException 
	 */
	public List<Device> getAuthentDevices() throws ServiceException;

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
