/*
 * Runs the UPnP ContentDirectory Browse action for the direct children of an object and turns the
 * SOAP reply into a ServiceSession. The asynchronous browse wraps the synchronous path in a
 * SoapExecutor.Call and passes it, with the callback, to SoapExecutor. The synchronous overloads
 * narrow down to the six-argument one. That method invokes the action through
 * DeviceDescriptionLoader, parses the DIDL-Lite Result with the singleton's DidlParser, and copies
 * the paging counters from the reply.
 */
package com.welvelia.android.upnp.didl;

import com.welvelia.android.upnp.DeviceDescriptionLoader;
import com.welvelia.android.upnp.ResultCallback2;
import com.welvelia.android.upnp.SoapException;
import com.welvelia.android.upnp.SoapExecutor;
import com.welvelia.android.upnp.SoapResponse;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.UpnpServiceBase;
import com.welvelia.android.upnp.service.model.ServiceDescriptor;
import com.welvelia.android.model.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class ContentDirectoryBrowser implements BrowseCallback {

	private static final String TAG = ContentDirectoryBrowser.class.getSimpleName();
	/**
	 * Created lazily on the first getInstance call and reused after that, so every caller shares
	 * one DidlParser.
	 */
	private static ContentDirectoryBrowser sInstance;
	
	private final DeviceDescriptionLoader soapClient;
	private final SoapExecutor serviceManager;
	
	private DidlParser parser;
	
	private ContentDirectoryBrowser() {
		soapClient = DeviceDescriptionLoader.getInstance();
		serviceManager = SoapExecutor.getInstance();
		parser = new DidlParser();
	}
	
	public static ContentDirectoryBrowser getInstance() {
		if (sInstance == null) {
			sInstance = new ContentDirectoryBrowser();
		}
		return sInstance;
	}
	
	private <T> void execute(ResultCallback2<T> callback, SoapExecutor.Call<T> task) {
		serviceManager.execute(callback, task);
	}
	
	@Override
	public void browse(final UpnpServiceBase item, final String objectId, ResultCallback2<ServiceSession> callback) {
		
		// The anonymous call runs the two-argument synchronous browse, so asynchronous requests
		// always start at index 0 and pass a count of 0.
		execute(callback, new SoapExecutor.Call<ServiceSession>() {
			
			@Override
			public ServiceSession call() throws SoapException {
				return browseDirectly();
			}
			
			public ServiceSession browseDirectly() throws SoapException {
				return browse(item, objectId);
			}
		});
	}
	
	public ServiceSession browse(final UpnpServiceBase item, final String objectId) throws SoapException {				

		// A count of 0 is sent as RequestedCount "0", which the ContentDirectory standard treats
		// as a request for all matching children.
		return browse(item, objectId, 0, 0);
	}
	
	public ServiceSession browse(final UpnpServiceBase item, final String objectId, final int startIndex, final int count) throws SoapException {
		
		return browse(item, objectId, startIndex, count, "*", null);
	}
	
	public ServiceSession browse(final UpnpServiceBase item, final String objectId, final int startIndex, final int count, final String filter, final String sort) throws SoapException {
		
		// Arguments follow the Browse action's input order: ObjectID, BrowseFlag, Filter,
		// StartingIndex, RequestedCount, SortCriteria.
		SoapResponse response = soapClient.invokeActionByName(item, "urn:upnp-org:serviceId:ContentDirectory", "Browse", objectId, "BrowseDirectChildren", filter, String.valueOf(startIndex), String.valueOf(count), sort);
		
		NameValuePair result = response.findParameter("Result");
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(result.getValue().getBytes("utf-8"));
			
			ServiceDescriptor xml = parser.parse(is);
			
			ServiceSession cd = new ServiceSession();
			// The start index echoes the request, while count and total come from the reply: a
			// request at 20 answered with NumberReturned 10 and TotalMatches 57 yields a session
			// of 20, 10 and 57.
			cd.setStartIndex(startIndex);
			cd.setCount(Integer.valueOf(response.findParameter("NumberReturned").getValue()));
			cd.setTotalMatches(Integer.valueOf(response.findParameter("TotalMatches").getValue()));
			cd.setDescriptor(xml);
			return cd;
		} catch (UnsupportedEncodingException e) {
			throw new SoapException(e);
		}
	}
}
