/*
 * Serializable record of service attributes held in public mutable fields that any code may read
 * or write directly. Its constructor sets every list field to a new empty LinkedList, so callers
 * can add entries without null checks. String, boxed-number and Boolean fields stay null, and null
 * is what ServiceMetadata and its subclasses test for as an absent value.
 */
package com.welvelia.android.upnp.service.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ServiceDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<String> errors;

	public List<String> warnings;
	
	public String type;

	public String category;

	public String namespace;

	public UpnpClass upnpClass;

	/**
	 * Boxed types let null stand for "not given", distinct from false or zero.
	 */
	public Boolean readOnly;

	public Boolean enabled;

	public Integer priority;
	
	public String summary;

	public String locationUrl;

	public String presentationUrl;

	public Long maxSize;

	public Long timestamp;

	public Long expiry;
	
	public Long size;

	public Integer depth;
	
	public List<NameValuePair> inputArgs;

	public List<NameValuePair> outputArgs;

	public List<NameValuePair> eventArgs;

	public List<String> tags;

	public List<String> keywords;

	public List<String> aliases;

	public List<String> categories;

	public List<String> links;
	
	public List<String> notes;

	public List<String> imports;

	public List<String> exports;

	public List<String> dependencies;

	public String label;

	public String caption;

	public String iconUrl;

	public String baseUrl;

	public String accessUrl;

	public Integer width;

	public Integer height;

	public String protocol;

	public List<String> mediaTypes;

	public String mimeType;

	/**
	 * Final only fixes the list reference; its contents can still change, and
	 * ServiceMetadata.getProperties hands out this same list.
	 */
	public final List<ServiceProperty> properties;

	public String serviceId;

	public String friendlyName;

	public String modelName;

	public String deviceName;
	
	public String serialNumber;
	
	public String description;
	
	public String manufacturer;
	
	public List<String> extras;

	public List<String> scheduledStartTimes;

	/**
	 * A new instance has a null upnpClass, so ServiceMetadata.setDefinition throws for it until
	 * that field is set.
	 */
	public ServiceDefinition() {
		errors = new LinkedList<String>();
		warnings = new LinkedList<String>();
		tags = new LinkedList<String>();
		aliases = new LinkedList<String>();
		keywords = new LinkedList<String>();
		categories = new LinkedList<String>();
		links = new LinkedList<String>();
		notes = new LinkedList<String>();
		imports = new LinkedList<String>();
		exports = new LinkedList<String>();
		dependencies = new LinkedList<String>();
		mediaTypes = new LinkedList<String>();
		properties = new LinkedList<ServiceProperty>();
		extras = new LinkedList<String>();
		scheduledStartTimes = new LinkedList<String>();

		inputArgs = new LinkedList<NameValuePair>();
		outputArgs = new LinkedList<NameValuePair>();
		eventArgs = new LinkedList<NameValuePair>();
	}
}
