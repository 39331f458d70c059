/*
 * Serves device listing and removal for one account across four groups: mobile, OTT and fixe go
 * through VodDeviceManager with the matching ServiceInfo2.Kind, while the authent group goes
 * through DeviceRestClient with a token taken from the account's fixe offer. The constructor
 * copies the AppContext content and asset info into the static ServiceConfig fields, which the URL
 * builders in the rest and xml packages read, so an instance must exist before those builders run.
 * Each VodDeviceManager call passes its kind through rememberAccessType, which tracks the last
 * kind used.
 */
package com.welvelia.android.tv.devices;

import android.text.TextUtils;

import com.welvelia.android.tv.devices.service.rest.DeviceRestClient;
import com.welvelia.android.tv.devices.service.xml.VodDeviceManager;
import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.DeviceChannelService;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class DeviceServiceImpl implements DeviceChannelService {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DeviceServiceImpl.class);
    private final AppContext config;
    private ServiceInfo2.Kind deviceType;

    private AppEventListenerRegistry callback;
    private AccountService2 authProvider;


    public DeviceServiceImpl(AppContext config, AppEventListenerRegistry callback, AccountService2 authProvider) {
        this.config = config;
        this.authProvider = authProvider;
        this.callback = callback;
        // These assignments are global, so a second instance built with another AppContext
        // replaces the values for every reader of ServiceConfig.
        ServiceConfig.environment = config.getContentInfo();
        ServiceConfig.userSession = config.getAssetInfo();
    }

    @Override
    public List<Device> getMobileDevices() throws ServiceException {
        return VodDeviceManager.getAttachedDevices(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.MOBILE));
    }


    @Override
    public boolean removeMobileDevice(String id) throws ServiceException {
        // A null or empty id fails here with BAD_DEVICE_ID before any request is made; every
        // remove method starts with the same guard.
        if (TextUtils.isEmpty(id)) throw new DeviceIdException(DeviceIdException.DeviceIdErrorCode.BAD_DEVICE_ID);
        return VodDeviceManager.destroyDevice(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.MOBILE), id);
    }

    @Override
    public List<Device> getOttDevices() throws ServiceException {
        return VodDeviceManager.getAttachedDevices(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.OTT));
    }

    @Override
    public boolean removeOttDevice(String id) throws ServiceException {
        if (TextUtils.isEmpty(id)) throw new DeviceIdException(DeviceIdException.DeviceIdErrorCode.BAD_DEVICE_ID);
        return VodDeviceManager.destroyDevice(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.OTT), id);
    }


    @Override
    public List<Device> getFixeDevices() throws ServiceException {
        return VodDeviceManager.getAttachedDevices(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.FIXE));
    }

    @Override
    public boolean removeFixeDevice(String id) throws ServiceException {
        if (TextUtils.isEmpty(id)) throw new DeviceIdException(DeviceIdException.DeviceIdErrorCode.BAD_DEVICE_ID);
        return VodDeviceManager.destroyDevice(callback, config, authProvider, rememberAccessType(ServiceInfo2.Kind.FIXE), id);
    }


    @Override
    public List<Device> getAuthentDevices() throws ServiceException {
        // This path skips rememberAccessType, so the remembered kind stays as it was.
        return DeviceRestClient.fetchDevices(config, callback, getFixeToken());
    }

    @Override
    public boolean removeAuthentDevice(String id) throws ServiceException {
        if (TextUtils.isEmpty(id)) throw new DeviceIdException(DeviceIdException.DeviceIdErrorCode.BAD_DEVICE_ID);
        return DeviceRestClient.removeDevice(config, callback, getFixeToken(), id);
    }

    private String getFixeToken() {
        // The token is what ProfileUserDataHelper.getNcIdOf reads from the fixe offer returned by
        // findOffer, and the same value serves both listing and removal.
        return ProfileUserData.ProfileUserDataHelper.getNcIdOf(authProvider.findOffer(ServiceInfo2.Kind.FIXE));
    }

    /**
     * Returns its argument unchanged. The first call only records the kind. A later call with a
     * different kind, for example OTT after MOBILE, first calls VodDeviceManager.buildStoreParams
     * and then records the new kind, and a repeat of the same kind does nothing.
     */
    private ServiceInfo2.Kind rememberAccessType(ServiceInfo2.Kind type) {
        if (deviceType == null) {
            deviceType = type;
        } else if (deviceType != null && deviceType != type) {
            VodDeviceManager.buildStoreParams();
            deviceType = type;
        }

        return type;
    }
}
