/*
 * Adapts the application's settings, service provider and lifecycle dispatcher to the
 * ConnectionContext that the remote-control connection code uses. The box IP and the address range
 * are read from SettingsStore, and logMessage writes the box IP back. Version checks parse strings
 * with AppVersion and compare them to minimum versions held in settings. logEvent turns a remote
 * event and status into a user-action report for the event dispatcher. Debug mode, remote-enabled
 * and subnet validity are fixed answers.
 */
package com.welvelia.android.tv.root.remote;

import android.app.Application;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.remote.connection2.RemoteEnums;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.service.DeviceDiscovery;
import com.welvelia.android.util.AppVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteHostAdapter implements ConnectionContext {

	private static final Logger LOG = LoggerFactory.getLogger(RemoteHostAdapter.class);

	private final SFRTvApplication app;

	public RemoteHostAdapter(SFRTvApplication app) {
		this.app = app;
	}

	@Override
	public DeviceDiscovery getBoxDiscovery() {
		return app.getServiceProvider().getDeviceDiscovery();
	}

	@Override
	public Application getApplication() {
		return app;
	}

	@Override
	public String getBoxIp() {
		return SettingsStore.getCurrentStbIp(app);
	}

	@Override
	public void logMessage(String s) {
		// The message is stored as the current set-top box IP, so the next getBoxIp call returns
		// this string.
		SettingsStore.setCurrentStbIp(app, s);
	}

	@Override
	public boolean isValidIp(String ip) {
		// The argument is parsed as an AppVersion and must be newer than the evolution
		// remote-control minimum version read from settings.
		return new AppVersion(ip).isNewerThan(new AppVersion(SettingsStore.getEvoRemoteControlMinVersion(app)));
	}

	@Override
	public boolean isValidSubnet(String subnet) {
		return true;
	}

	@Override
	public boolean isDeviceOfType(DecoderType type, String uiVersion) {
		boolean result = false;

		// STB7, fibre one-box and OTT GTV always match. Evolution and Netgem match only when
		// uiVersion is newer than their configured minimum UI version. Any other decoder type
		// leaves result false.
		switch (type) {
			case DECODEUR_DSL_STB7:
				result = true;
				break;
			case DECODEUR_DSL_EVOLUTION:
				result = isEvoUiVersionValid(uiVersion);
				break;
			case DECODEUR_DSL_NETGEM:
				result = isNetgemUiVersionValid(uiVersion);
				break;
			case DECODEUR_FIBRE_ONE_BOX:
				result = true;
				break;
			case DECODEUR_OTT_GTV:
				result = true;
				break;
		}
		return result;
	}

	@Override
	public void addListener(ProgressListener progressListener) {
		// app is final and set in the constructor, so this check only matters when the adapter was
		// built with null.
		if (app != null) {
			app.getLifecycleDispatcher().addRemoteListener(progressListener);
		}
	}

	@Override
	public void removeListener(ProgressListener progressListener) {
		if (app != null) {
			app.getLifecycleDispatcher().removeRemoteListener(progressListener);
		}
	}

	@Override
	public String getSubnet() {
		return SettingsStore.getMinAddress(app);
	}

	@Override
	public String getMaxHost() {
		return SettingsStore.getMaxAddress(app);
	}

	@Override
	public boolean isDebugMode() {
		return true;
	}

	@Override
	public boolean isAutoSelect() {
		// Auto-select follows the parental-info enabled flag, not a remote-control setting.
		return app.getServiceProvider().getAppContext().getParentalInfo().enabled;
	}

	@Override
	public boolean isRemoteEnabled() {
		return false;
	}

	@Override
	public void startTimer(RemoteEnums.ScanType remoteEnums, long l) {
		// No timer is started for any scan type
		remoteEnums.ordinal();
	}

	@Override
	public void startTimerWithAction(RemoteEnums.ScanType remoteEnums, long l, RemoteEnums.ErrorType errorType) {
		// No timer is started for any error or scan type
		errorType.ordinal();
		remoteEnums.ordinal();
	}

	@Override
	public void logEvent(RemoteEnums.RemoteEvent remoteEnums, RemoteEnums.StatusCode statusCode) {
		Report.ReportKey eventReport;
		// Events with no case of their own, for example other RemoteEvent values, are reported
		// under the disconnection key.
		switch (remoteEnums) {
			case remote_disconnection:
				eventReport = Report.ReportKey.USER_ACTION_REMOTE_DISCONNECTION;
				break;
			case remote_connexion:
				eventReport = Report.ReportKey.USER_ACTION_REMOTE_CONNECTION;
				break;
			case remote_scan:
				eventReport = Report.ReportKey.USER_ACTION_REMOTE_SCAN;
				break;
			case remote_start_scan:
				eventReport = Report.ReportKey.USER_ACTION_REMOTE_START_SCAN;
				break;
			default:
				eventReport = Report.ReportKey.USER_ACTION_REMOTE_DISCONNECTION;
				break;
		}
		Report.ReportValue valueReport;
		// A status with no case becomes REMOTE_UNKNOWN. For example, remote_connexion with ok is
		// tracked as USER_ACTION_REMOTE_CONNECTION with the REMOTE_OK label.
		switch (statusCode) {
			case busy:
				valueReport = Report.ReportValue.REMOTE_BUSY;
				break;
			case command_failure:
				valueReport = Report.ReportValue.REMOTE_COMMAND_FAILURE;
				break;
			case echo_timeout_failure:
				valueReport = Report.ReportValue.REMOTE_ECHO_TIMEOUT_FAILURE;
				break;
			case low_wifi:
				valueReport = Report.ReportValue.REMOTE_LOW_WIFI;
				break;
			case net_chg:
				valueReport = Report.ReportValue.REMOTE_NET_CHG;
				break;
			case netgem:
				valueReport = Report.ReportValue.REMOTE_NETGEM;
				break;
			case nok:
				valueReport = Report.ReportValue.REMOTE_NOK;
				break;
			case noip:
				valueReport = Report.ReportValue.REMOTE_NOIP;
				break;
			case notfound:
				valueReport = Report.ReportValue.REMOTE_NOTFOUND;
				break;
			case nowifi:
				valueReport = Report.ReportValue.REMOTE_NO_WIFI;
				break;
			case ok:
				valueReport = Report.ReportValue.REMOTE_OK;
				break;
			default:
				valueReport = Report.ReportValue.REMOTE_UNKNOWN;
				break;
		}
		// The message is the label that the report value returns for the application context, not
		// the enum name.
		app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION).setKey(eventReport).setMessage(valueReport.getLabel(app)).build());
	}


	private boolean isEvoUiVersionValid(String uiVersion) {
		return new AppVersion(uiVersion).isNewerThan(new AppVersion(SettingsStore.getEvoRemoteUIMinVersion(app)));
	}

	private boolean isNetgemUiVersionValid(String uiVersion) {
		return new AppVersion(uiVersion).isNewerThan(new AppVersion(SettingsStore.getNetgemRemoteUIMinVersion(app)));
	}
}
