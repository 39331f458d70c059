/*
 * Fetches and parses the SCPD description of every service of a device in parallel on a shared
 * thread pool, blocking the caller until all have finished, and invokes SOAP actions on those
 * services. loadServiceDescriptions supplies the default UPnP namespace.
 * loadServiceDescriptionsInNamespace hands one fetchDescription task per service to ExecutorPool
 * and waits on a private lock for a completion count. Each task stores its parsed
 * ServiceDescription on its own Service2, which invokeActionByName later reads to find actions.
 */
package com.welvelia.android.upnp;

import com.welvelia.android.cache.CacheManager;
import com.welvelia.android.model.Action;
import com.welvelia.android.model.Device;
import com.welvelia.android.model.NameValuePair;
import com.welvelia.android.model.Service2;
import com.welvelia.android.model.ServiceDescription;
import com.welvelia.android.util2.UrlUtils;
import com.welvelia.android.util2.ValueHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.Executor;

public class DeviceDescriptionLoader {
  private static final String TAG = DeviceDescriptionLoader.class
      .getSimpleName();
  private static DeviceDescriptionLoader instance;
  private final Executor executor;
  private final CacheManager soapEngine;

  private DeviceDescriptionLoader() {
    super();
    this.executor = ExecutorPool.getInstance();
    this.soapEngine = CacheManager.getInstance();
  }

  public static DeviceDescriptionLoader getInstance() {
    if (instance == null) {
      instance = new DeviceDescriptionLoader();
    }
    return instance;
  }

  /**
   * Resolves the service's control URL against baseUrl and fetches it with 10-second connect and
   * read timeouts, then stores the parsed description on the service. I/O failures, timeouts
   * included, are wrapped in SoapException, and parser failures already arrive as SoapException.
   */
  private void fetchDescription(Service2 service, String baseUrl,
      String namespace) throws SoapException {
    String descriptionUrl = service.getControlUrl();
    try {
      // resolve the absolute URL and open the connection
      URL url = new URL(UrlUtils.resolve(baseUrl, descriptionUrl));
      URLConnection fetcher = url.openConnection();
      fetcher.setConnectTimeout(10000);
      fetcher.setReadTimeout(10000);
      InputStream is = fetcher.getInputStream();
      try {
        // setup the XML parser
        ServiceDescriptionParser parser = new ServiceDescriptionParser();
        // parse the document
        ServiceDescription sd = parser.parse(is, namespace);
        service.setDescription(sd);
      } finally {
        // Closes the stream even when parsing throws.
        is.close();
      }
    } catch (IOException ioe) {
      throw new SoapException(ioe);
    }
  }

  public void loadServiceDescriptions(final Device device)
      throws SoapException {
    loadServiceDescriptionsInNamespace(device,
        "urn:schemas-upnp-org:service-1-0");
  }

  public void loadServiceDescriptionsInNamespace(final Device device,
      final String namespace) throws SoapException {
    // A fresh lock per call, so concurrent loads for different devices never receive each other's
    // notifications.
    final Object lock = new Object();
    // The caller holds the lock while submitting, so no task can bump the counter before the
    // caller reaches wait() and releases it, and the final notify cannot be missed.
    synchronized (lock) {
      final List<Service2> services = device.getServices();
      // An empty service list gives 0, so the wait loop is skipped and the method returns at once
      // without error.
      final int serviceCount = services.size();
      // The counter and the error slot are shared with the worker tasks; the counter is only
      // changed while holding lock.
      final ValueHolder<Integer> completed = new ValueHolder<Integer>(0);
      final ValueHolder<SoapException> error = new ValueHolder<SoapException>();
      final String baseUrl = device.getBaseUrl();
      for (final Service2 service : services) {
        executor.execute(new Runnable() {
          public void run() {
            try {
              fetchDescription(service, baseUrl, namespace);
            } catch (SoapException soap) {
              // If several services fail, the error written last is the one thrown.
              error.mValue = soap;
            } finally {
              synchronized (lock) {
                completed.mValue = Integer.valueOf(completed.mValue.intValue()+1);
                // Only the task that brings the count to serviceCount wakes the caller; with 3
                // services, the third task to finish notifies.
                if (completed.mValue.intValue() == serviceCount) {
                  lock.notify();
                }
              }
            }
          }
        });
      }

      // wait for completion of the calls
      try {
        // The loop re-checks the count after every wakeup. An interrupt ends the wait early and
        // is reported as an error.
        while (completed.mValue.intValue() < serviceCount) {
          lock.wait();
        }
      } catch (InterruptedException ignored) {
        // interruption ends the wait early
        Thread.currentThread().interrupt();
        throw new SoapException(new InterruptedIOException(
            "interrupted while loading service descriptions"));
      }

      // Checked only after every task has finished, so all other services have either their
      // description set or have failed.
      if (error.mValue != null) {
        throw error.mValue;
      }
    }
  }

  public SoapResponse invokeAction(Service2 service, String action,
      String baseUrl, List<NameValuePair> parameters) throws SoapException {
    SoapCall soapCall = new SoapCall(service, action, baseUrl, parameters);
    return soapCall.execute();
  }

  /**
   * Looks up the service and the action by name, then builds input arguments from the string
   * parameters through the action's description. Throws an unchecked RuntimeException, not
   * SoapException, when either is missing, and needs the service's description loaded first.
   */
  public SoapResponse invokeActionByName(Device device, String service,
      String action, String... parameters) throws SoapException {
    Service2 svc = device.findService(service);
    if (svc == null) {
      throw new RuntimeException("No " + service
          + " service in device: " + device.getUdn());
    }
    Action serviceAction = svc.getDescription().findAction(action);
    if (serviceAction == null) {
      throw new RuntimeException("No action " + action
          + " in device: " + device.getUdn());
    }
    return invokeAction(svc, serviceAction.getName(), device.getBaseUrl(),
        serviceAction.createInputArguments(parameters));
  }
}
