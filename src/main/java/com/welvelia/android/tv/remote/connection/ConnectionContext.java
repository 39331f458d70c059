/*
 * Supplies the app-side services and settings that a connection manager and its sessions rely on:
 * logging, timers, progress listeners, device discovery, and the stored network addresses and mode
 * flags.
 */
package com.welvelia.android.tv.remote.connection;

import android.app.Application;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.remote.connection2.RemoteEnums;
import com.welvelia.android.tv.service.DeviceDiscovery;

public interface ConnectionContext {
    Application getApplication();

    void addListener(ProgressListener listener);

    void logEvent(RemoteEnums.RemoteEvent event, RemoteEnums.StatusCode status);

    void startTimer(RemoteEnums.ScanType scanType, long delayMs);

    void startTimerWithAction(RemoteEnums.ScanType scanType, long delay, RemoteEnums.ErrorType errorType);

    void logMessage(String msg);

    boolean isDeviceOfType(DecoderType type, String deviceName);

    DeviceDiscovery getBoxDiscovery();

    boolean isValidIp(String ip4);

    void removeListener(ProgressListener listener);

    /**
     * ConnectionManager splits a non-empty value on dots and parses part four as the host number,
     * so the value needs four numeric dotted parts.
     */
    String getBoxIp();

    boolean isValidSubnet(String ip4);

    String getSubnet();

    /**
     * Read with Integer.parseInt as the last host number of a subnet scan, so it must be a decimal
     * string.
     */
    String getMaxHost();

    boolean isAutoSelect();

    boolean isDebugMode();

    boolean isRemoteEnabled();
}
