/*
 * Runs each ListManager operation on devices as its own AsyncTask. The device service is called in
 * doInBackground, a ServiceException is kept in that task's own exception field, and the outcome
 * goes to the given ListListener from onPostExecute. The three listener methods load a device list
 * and report onItemsAdded, or onCleared on failure. The mobile list, the OTT list, or the fixe
 * list followed by the authent list is loaded. The three device methods call a service operation
 * with the device id and report onItemAdded on a true status, otherwise onItemRemoved. Apart from
 * the application reference, tasks share no state, and each call starts a new task.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.device.Device;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ListManager;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and updates the devices in background tasks.
 */
public class ContentDataManager implements ListManager {

    /**
     * Logger.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ContentDataManager.class);

    /**
     * Application.
     */
    private SFRTvApplication application;

    /**
     * Default constructor.
     *
     * @param application The application
     */
    public ContentDataManager(final SFRTvApplication application) {
        super();
        this.application = application;
    }

    @Override
    public void addListener(final ListListener listener) {
        // Loads the mobile device list off the main thread. Nothing is cached, so every call
        // issues a fresh request.
        new AsyncTask<Void, Void, List<Device>>() {

            // Written only on the worker thread when the service call fails. It is read in
            // onPostExecute, which AsyncTask runs after doInBackground returns.
            private Exception exception;

            @Override
            protected List<Device> doInBackground(final Void[] params) {
                return loadDevices(params);
            }

            @Override
            protected void onPostExecute(final List<Device> devices) {
                publishDevices(devices);
            }

            /**
             * Load device in background.
             * @param params The parameters
             * @return The new list
             */
            protected List<Device> loadDevices(final Void[] params) {
                // Stays null when the call throws. publishDevices chooses the error path from the
                // exception field, not from a null list.
                List<Device> devices = null;

                try {
                    devices = application.getServiceProvider().getDeviceService().getMobileDevices();
                } catch (ServiceException e) {
                    exception = e;
                }

                return devices;
            }

            /**
             * Publish the list of devices.
             *
             * @param devices The new list
             */
            protected void publishDevices(final List<Device> devices) {
                // A failure clears the listener's list. A success is published only if the task
                // was not cancelled. With a null listener either result is dropped.
                if (exception != null) {
                    if (listener != null) {
                        listener.onCleared();
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onItemsAdded(devices);
                    }
                }
            }

        }.execute();
    }

    @Override
    public void add(final Device device, final ListListener listener) {
        // Runs the device service call in the background and turns its Boolean status into an
        // added or removed event for this one device.
        new AsyncTask<Void, Void, Boolean>() {

            private Exception exception;

            @Override
            protected Boolean doInBackground(final Void[] params) {
                return addDevice(params);
            }

            @Override
            protected void onPostExecute(final Boolean ok) {
                publishResult(ok);
            }

            /**
             * Add the device.
             * @param params The parameters
             * @return The status
             */
            protected Boolean addDevice(final Void[] params) {
                Boolean ok = null;

                try {
                    // Sends only the device id to removeMobileDevice. The Boolean it returns is
                    // the status publishResult reads.
                    ok = application.getServiceProvider().getDeviceService().removeMobileDevice(device.getId());
                } catch (ServiceException e) {
                    exception = e;
                }

                return ok;
            }

            /**
             * Publish the new device.
             * @param ok The status
             */
            protected void publishResult(final Boolean ok) {
                // A service error reports the device as removed. That is the same event as a false
                // status, so the listener sees no difference between the two.
                if (exception != null) {
                    if (listener != null) {
                        listener.onItemRemoved(device);
                    }
                } else if (!isCancelled()) {
                    // Example: a status of true gives onItemAdded(device), and a status of false
                    // gives onItemRemoved(device).
                    if (ok) {
                        if (listener != null) {
                            listener.onItemAdded(device);
                        }
                    } else {
                        if (listener != null) {
                            listener.onItemRemoved(device);
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public void replaceListener(final ListListener listener) {
        // Same flow as addListener, except that the list comes from getOttDevices.
        new AsyncTask<Void, Void, List<Device>>() {

            private Exception exception;

            @Override
            protected List<Device> doInBackground(final Void[] params) {
                return loadDevices(params);
            }

            @Override
            protected void onPostExecute(final List<Device> devices) {
                publishDevices(devices);
            }

            /**
             * Load device in background.
             * @param params The parameters
             * @return The new list
             */
            protected List<Device> loadDevices(final Void[] params) {
                List<Device> devices = null;

                try {
                    devices = application.getServiceProvider().getDeviceService().getOttDevices();
                } catch (ServiceException e) {
                    exception = e;
                }

                return devices;
            }

            /**
             * Publish the list of devices.
             *
             * @param devices The new list
             */
            protected void publishDevices(final List<Device> devices) {
                if (exception != null) {
                    if (listener != null) {
                        listener.onCleared();
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onItemsAdded(devices);
                    }
                }
            }

        }.execute();
    }

    @Override
    public void replace(final Device device, final ListListener listener) {
        // Same flow as add, except that the call goes to removeOttDevice with the device id.
        new AsyncTask<Void, Void, Boolean>() {

            private Exception exception;

            @Override
            protected Boolean doInBackground(final Void[] params) {
                return replaceDevice(params);
            }

            @Override
            protected void onPostExecute(final Boolean ok) {
                publishResult(ok);
            }

            /**
             * Replace the device.
             * @param params The parameters
             * @return The status
             */
            protected Boolean replaceDevice(final Void[] params) {
                Boolean ok = null;

                try {
                    ok = application.getServiceProvider().getDeviceService().removeOttDevice(device.getId());
                } catch (ServiceException e) {
                    exception = e;
                }

                return ok;
            }

            /**
             * Publish the new device.
             * @param ok The status
             */
            protected void publishResult(final Boolean ok) {
                if (exception != null) {
                    if (listener != null) {
                        listener.onItemRemoved(device);
                    }
                } else if (!isCancelled()) {
                    if (ok) {
                        if (listener != null) {
                            listener.onItemAdded(device);
                        }
                    } else {
                        if (listener != null) {
                            listener.onItemRemoved(device);
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public void removeListener(final ListListener listener) {
        // Builds one combined list, with fixe devices first and authent devices appended after
        // them.
        new AsyncTask<Void, Void, List<Device>>() {

            private Exception exception;

            @Override
            protected List<Device> doInBackground(final Void[] params) {
                return loadAllDevices(params);
            }

            @Override
            protected void onPostExecute(final List<Device> devices) {
                publishDevices(devices);
            }

            /**
             * Load all devices.
             *
             * @param params The parameters
             * @return The list of compatible devices
             */
            protected List<Device> loadAllDevices(final Void[] params) {
                // Starts as an empty list, so addAll below still has a target if the first call
                // throws. In that case the exception field still sends publishDevices to
                // onCleared.
                List<Device> devices = new ArrayList<Device>();

                try {
                    // Replaces the empty list with the returned one. addAll below appends to this
                    // returned list, so it has to accept additions.
                    devices = application.getServiceProvider().getDeviceService().getFixeDevices();
                } catch (ServiceException e) {
                    exception = e;
                }

                // Runs even if the first call failed. Example: fixe returns 2 devices and authent
                // returns 3, so the listener receives one list of 5.
                try {
                    devices.addAll(application.getServiceProvider().getDeviceService().getAuthentDevices());
                } catch (ServiceException e) {
                    // A failure here also discards the fixe devices. It overwrites any earlier
                    // exception, so only the last error is kept.
                    exception = e;
                    devices = null;
                }

                return devices;
            }

            /**
             * Publish the list of devices.
             *
             * @param devices The new list
             */
            protected void publishDevices(final List<Device> devices) {
                // A failure in either call ends here in onCleared, so a partial list is not
                // published.
                if (exception != null) {
                    if (listener != null) {
                        listener.onCleared();
                    }
                } else if (!isCancelled()) {
                    if (listener != null) {
                        listener.onItemsAdded(devices);
                    }
                }
            }

        }.execute();
    }

    @Override
    public void remove(final Device device, final ListListener listener) {
        // Picks the removal call from the device's connection type, then reports the status the
        // same way add does.
        new AsyncTask<Void, Void, Boolean>() {

            private Exception exception;

            @Override
            protected Boolean doInBackground(final Void[] params) {
                return removeDevice(params);
            }

            @Override
            protected void onPostExecute(final Boolean ok) {
                publishResult(ok);
            }

            /**
             * Remove the device.
             * @param params The parameters
             * @return The status
             */
            protected Boolean removeDevice(final Void[] params) {
                Boolean ok = null;

                // DSL devices go to removeFixeDevice and FTTB devices go to removeAuthentDevice.
                // For any other connection type no call is made and the status stays null.
                if (device.getConnectionType().equals(Device.ConnectionType.DSL)) {
                    try {
                        ok = application.getServiceProvider().getDeviceService().removeFixeDevice(device.getId());
                    } catch (ServiceException e) {
                        exception = e;
                    }
                } else if (device.getConnectionType().equals(Device.ConnectionType.FTTB)) {
                    try {
                        ok = application.getServiceProvider().getDeviceService().removeAuthentDevice(device.getId());
                    } catch (ServiceException e) {
                        exception = e;
                    }
                }

                return ok;
            }

            /**
             * Publish the new device.
             * @param ok The status
             */
            protected void publishResult(final Boolean ok) {
                // Both an error and a false status report onItemRemoved. Only a true status
                // reports onItemAdded.
                if (exception != null) {
                    if (listener != null) {
                        listener.onItemRemoved(device);
                    }
                } else if (!isCancelled()) {
                    if (ok) {
                        if (listener != null) {
                            listener.onItemAdded(device);
                        }
                    } else {
                        if (listener != null) {
                            listener.onItemRemoved(device);
                        }
                    }
                }
            }
        }.execute();
    }

}
