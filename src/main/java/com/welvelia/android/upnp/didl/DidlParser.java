/*
 * Parses a DIDL-Lite document into a ServiceDescriptor, using android.sax listeners over an
 * XmlPull-backed SAX reader. parse builds a fresh RootElement, binds listeners for the container
 * and item children of the root, and runs the reader. BaseObjectListener.start creates a
 * ServiceDefinition in the shared item field, and the listeners from bindProperties fill it as its
 * child elements stream past. The end listeners then wrap it in a type chosen from its upnp:class
 * and add it to result. The item, result and error fields hold state for one parse call and are
 * cleared when it returns or throws.
 */
package com.welvelia.android.upnp.didl;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.text.TextUtils;

import com.welvelia.android.upnp.SoapException;
import com.welvelia.android.upnp.service.model.MissingPropertyException;
import com.welvelia.android.upnp.service.model.NameValuePair;
import com.welvelia.android.upnp.service.model.ServiceDefinition;
import com.welvelia.android.upnp.service.model.ServiceDescriptor;
import com.welvelia.android.upnp.service.model.ServiceProperty;
import com.welvelia.android.upnp.service.model.UpnpClass;
import com.welvelia.android.upnp.service.model.info.ActionArgument;
import com.welvelia.android.upnp.service.model.info.ActionBase;
import com.welvelia.android.upnp.service.model.info.DeviceIcon;
import com.welvelia.android.upnp.service.model.info.DeviceInfo;
import com.welvelia.android.upnp.service.model.info.EventSubscription;
import com.welvelia.android.upnp.service.model.info.IconInfo;
import com.welvelia.android.upnp.service.model.info.RenewableSubscription;
import com.welvelia.android.upnp.service.model.info.ResourceInfo;
import com.welvelia.android.upnp.service.model.info.ServiceAction;
import com.welvelia.android.upnp.service.model.info.ServiceBase;
import com.welvelia.android.upnp.service.model.info.ServiceEvent;
import com.welvelia.android.upnp.service.model.info.ServiceStateVariable;
import com.welvelia.android.upnp.service.model.info.SubscriptionRequest;
import com.welvelia.android.upnp.service.model.variable.BooleanVariable;
import com.welvelia.android.upnp.service.model.variable.EnumVariable;
import com.welvelia.android.upnp.service.model.variable.ExtendedVariable;
import com.welvelia.android.upnp.service.model.variable.IntegerVariable;
import com.welvelia.android.upnp.service.model.variable.ListVariable;
import com.welvelia.android.upnp.service.model.variable.RangeVariable;
import com.welvelia.android.upnp.service.model.variable.ReadOnlyVariable;
import com.welvelia.android.upnp.service.model.variable.StringVariable;
import com.welvelia.android.upnp.service.model.variable.TimeVariable;
import com.welvelia.android.upnp.service.model.variable.TypedVariable;
import com.welvelia.android.upnp.service.model.variable.UriVariable;
import com.welvelia.android.upnp.service.model.variable.VariableBase;
import com.welvelia.android.upnp.service.model.variable.WritableVariable;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

public class DidlParser {

	private static final String TAG = DidlParser.class.getSimpleName();

	/**
	 * The object being built for the current container or item; BaseObjectListener.start replaces
	 * it, and every property listener writes into it until the element ends.
	 */
	protected ServiceDefinition item;
	
	/**
	 * Collects the finished objects of the document being parsed; set at the start of parse and
	 * cleared in its finally block.
	 */
	ServiceDescriptor result;
	
	/**
	 * Holds the MissingPropertyException from an object whose setDefinition failed; if several
	 * objects fail, each overwrites the previous one, so only the last is thrown.
	 */
	MissingPropertyException error;
	
	/**
	 * Synchronized because result, item and error are instance fields shared by every callback of
	 * one parse, and a concurrent parse on the same instance would overwrite them mid-document. A
	 * new RootElement and listener set is built on each call.
	 */
	public synchronized ServiceDescriptor parse(final InputStream in) throws SoapException {
		result = new ServiceDescriptor();
		// android.sax binds exact element paths, so only container and item elements directly
		// under this DIDL-Lite root are matched; deeper objects are ignored.
		RootElement root = new RootElement("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "DIDL-Lite");
		bindElements(root);
		try {
			// Driver adapts an XmlPull parser to the SAX XMLReader interface; creating it can
			// throw XmlPullParserException, which is wrapped in a SoapException like the other
			// parse failures.
			XMLReader parser = new Driver();
			parser.setContentHandler(root.getContentHandler());
			parser.parse(new InputSource(in));
			// an object that failed to build is reported once the whole document is parsed
			if (error != null) {
				throw new SoapException(error);
			}
			return result;
		} catch (XmlPullParserException e1) {
			throw new SoapException(e1);
		} catch (SAXException e) {
			throw new SoapException(e);
		} catch (IOException e) {
			throw new SoapException(e);
		}
		finally {
			// Resetting error here matters because a leftover failure would otherwise be rethrown
			// for the next, valid document; item and result are dropped for the same reason.
			result = null;
			item = null;
			error = null;
		}
	}
	
	
	/**
	 * Protected so a subclass can bind further elements on the same root; containers and items are
	 * bound independently, so their order here does not change the outcome.
	 */
	protected void bindElements(final RootElement root) {
		bindContainers(root);
		bindItems(root);
	}
	
	
	/**
	 * Factory for the object that each container or item element starts; a subclass can return a
	 * subtype of ServiceDefinition.
	 */
	protected ServiceDefinition createObject() {
		return new ServiceDefinition();
	}

	private void bindItems(final RootElement root) {
		// Item elements get the shared property bindings first, then a listener that creates the
		// object on start and classifies it on end.
		Element didlItem = root.getChild("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
		bindProperties(didlItem);
		didlItem.setElementListener(new BaseObjectListener() {
			
			@Override
			public void start(Attributes attributes) {
				super.start(attributes);
				// The refID attribute is stored in summary and is null when absent.
				item.summary = attributes.getValue("refID");
			}

			@Override
			public void end() {
				// Picks a VariableBase subtype by exact match on the upnp:class text; for example
				// "object.item.videoItem.movie" yields a RangeVariable. A deeper or unknown class
				// such as "object.item.audioItem.musicTrack.x" matches nothing and falls to
				// VariableBase, as does plain "object.item". TextUtils.equals tolerates a null
				// class name.
				VariableBase object;
				if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.audioItem")) {
					object = new ExtendedVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.audioItem.musicTrack")) {
					object = new BooleanVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.audioItem.audioBroadcast")) {
					object = new WritableVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.audioItem.audioBook")) {
					object = new ReadOnlyVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.videoItem")) {
					object = new TypedVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.videoItem.movie")) {
					object = new RangeVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.videoItem.videoBroadcast")) {
					object = new EnumVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.videoItem.musicVideoClip")) {
					object = new StringVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.imageItem")) {
					object = new ListVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.imageItem.photo")) {
					object = new IntegerVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.playlistItem")) {
					object = new TimeVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item.textItem")) {
					object = new UriVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.item")) {
					object = new VariableBase();
				}
				else {
					object = new VariableBase();
				}
				// The object is added to the result even when setDefinition throws; the exception
				// is only recorded, parsing continues through the rest of the document, and parse
				// throws it at the end.
				try {
					object.setDefinition(item);
				}
				catch (MissingPropertyException e) {
					error = e;
				}
				result.addVariable(object);
			}
		});
	}

	private void bindContainers(final RootElement root) {
		// Container elements share the same property bindings as items, plus attributes of their
		// own and a separate type table.
		Element didlContainer = root.getChild("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
		bindProperties(didlContainer);
		didlContainer.setElementListener(new BaseObjectListener() {
			
			@Override
			public void start(Attributes attributes) {
				super.start(attributes);
				// childCount goes to priority through Integer.parseInt, so non-numeric text throws
				// NumberFormatException from inside the parser callback. searchable goes to
				// enabled through parseBoolean. A missing attribute leaves the field as
				// createObject set it.
				String value = attributes.getValue("childCount");
				if (value != null) {
					item.priority = Integer.parseInt(value);
				}
				value = attributes.getValue("searchable");
				if (value != null) {
					item.enabled = parseBoolean(value);
				}
			}

			@Override
			public void end() {
				// Same exact-match dispatch as for items; for example
				// "object.container.storageFolder" yields an EventSubscription, while unmatched
				// classes and plain "object.container" give ServiceBase.
				ServiceBase object;
				if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.album")) {
					object = new DeviceInfo();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.album.musicAlbum")) {
					object = new ServiceStateVariable();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.album.photoAlbum")) {
					object = new DeviceIcon();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.genre")) {
					object = new ActionBase();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.genre.musicGenre")) {
					object = new ServiceAction();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.genre.movieGenre")) {
					object = new ActionArgument();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.playlistContainer")) {
					object = new ServiceEvent();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.person")) {
					object = new ResourceInfo();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.person.musicArtist")) {
					object = new IconInfo();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.storageSystem")) {
					object = new SubscriptionRequest();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.storageVolume")) {
					object = new RenewableSubscription();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container.storageFolder")) {
					object = new EventSubscription();
				}
				else if (TextUtils.equals(item.upnpClass.getClassName(), "object.container")) {
					object = new ServiceBase();
				}
				else {
					object = new ServiceBase();
				}
				// As with items, a failure is recorded and the object is still added through
				// addService.
				try {
					object.setDefinition(item);
				}
				catch (MissingPropertyException e) {
					error = e;
				}
				result.addService(object);
			}
		});
	}
	
	/**
	 * Registers one listener per DIDL property on the given container or item element. A text
	 * property either assigns its body to a single field, where a repeated element keeps only the
	 * last value, or appends it to a list, which keeps every occurrence in document order.
	 * Properties that also read attributes use TextElementListener: start creates an entry and end
	 * completes it.
	 */
	private void bindProperties(Element didlObject) {
		// dc:title text goes to namespace and dc:creator to locationUrl; a second occurrence
		// overwrites the first.
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.namespace = body;
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "creator").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.locationUrl = body;
			}
		});
		
		// Each res element adds a ServiceProperty whose value is protocolInfo, left unset when the
		// attribute is missing. end then sets the name of the last entry to the element body.
		// Because res elements are bound only at this path and cannot nest here, the last entry is
		// the one just started.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "res").setTextElementListener(new TextElementListener() {
			@Override
			public void start(Attributes attributes) {
				ServiceProperty res = new ServiceProperty();
				String value = attributes.getValue("protocolInfo");
				if (value != null) {
					res.setValue(value);
				}
				item.properties.add(res);
			}
			
			@Override
			public void end(String body) {
				int last = item.properties.size() - 1;
				item.properties.get(last).setName(body);
			}
		});
		
		// A new UpnpClass is created on start and named on end; the item and container end
		// listeners read this class name to choose the object type.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "class").setTextElementListener(new TextElementListener() {
			@Override
			public void start(Attributes attributes) {
				item.upnpClass = new UpnpClass();
			}
			
			@Override
			public void end(String body) {
				item.upnpClass.setClassName(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "writeStatus").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.accessUrl = body;
			}
		});
		
		// artist, actor and author each append a NameValuePair holding the role attribute,
		// possibly null, to inputArgs, outputArgs and eventArgs respectively; end names that last
		// pair with the element body.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist").setTextElementListener(new TextElementListener() {
			@Override
			public void start(Attributes attributes) {
				NameValuePair pair = new NameValuePair();
				pair.setValue(attributes.getValue("role"));
				item.inputArgs.add(pair);
			}
			
			@Override
			public void end(String body) {
				item.inputArgs.get(item.inputArgs.size() - 1).setName(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "actor").setTextElementListener(new TextElementListener() {
			@Override
			public void start(Attributes attributes) {
				NameValuePair pair = new NameValuePair();
				pair.setValue(attributes.getValue("role"));
				item.outputArgs.add(pair);
			}
			
			@Override
			public void end(String body) {
				item.outputArgs.get(item.outputArgs.size() - 1).setName(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "author").setTextElementListener(new TextElementListener() {
			@Override
			public void start(Attributes attributes) {
				NameValuePair pair = new NameValuePair();
				pair.setValue(attributes.getValue("role"));
				item.eventArgs.add(pair);
			}
			
			@Override
			public void end(String body) {
				item.eventArgs.get(item.eventArgs.size() - 1).setName(body);
			}
		});
		
		// producer, director, publisher, contributor, genre, album, playlist and albumArtURI each
		// append to their own list: tags, aliases, keywords, categories, links, imports, exports
		// and dependencies.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "producer").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.tags.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "director").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.aliases.add(body);
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "publisher").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.keywords.add(body);
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "contributor").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.categories.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "genre").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.links.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "album").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.imports.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "playlist").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.exports.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.dependencies.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "artistDiscographyURI").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.label = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "lyricsURI").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.caption = body;
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "relation").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.warnings.add(body);
			}
		});
		
		// storageTotal, storageUsed, storageFree and storageMaxPartition are read with
		// Long.parseLong into maxSize, timestamp, expiry and size, so non-numeric text throws
		// NumberFormatException.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "storageTotal").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.maxSize = Long.parseLong(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "storageUsed").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.timestamp = Long.parseLong(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "storageFree").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.expiry = Long.parseLong(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "storageMaxPartition").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.size = Long.parseLong(body);
			}
		});
		
		// storageMedium and the description, rating, date and radio elements below each overwrite
		// one string field, so only their last occurrence survives.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "storageMedium").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.serviceId = body;
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.deviceName = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "longDescription").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.manufacturer = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.modelName = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "region").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.description = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "rating").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.serialNumber = body;
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "rights").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.errors.add(body);
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "date").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.friendlyName = body;
			}
		});
		
		didlObject.getChild("http://purl.org/dc/elements/1.1/", "language").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.notes.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "radioCallSign").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.presentationUrl = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "radioStationID").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.iconUrl = body;
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "radioBand").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.baseUrl = body;
			}
		});
		
		// channelNr, DVDRegionCode and originalTrackNumber use Integer.valueOf into width, height
		// and depth, which also throws NumberFormatException on non-numeric text.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "channelNr").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.width = Integer.valueOf(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "channelName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.mimeType = body;
			}
		});
		
		// Start and end times both append, one to scheduledStartTimes and the other to extras, so
		// every occurrence of each is kept in order.
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "scheduledStartTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.scheduledStartTimes.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "scheduledEndTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.extras.add(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "DVDRegionCode").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.height = Integer.valueOf(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.depth = Integer.valueOf(body);
			}
		});
		
		didlObject.getChild("urn:schemas-upnp-org:metadata-1-0/upnp/", "toc").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.protocol = body;
			}
		});
	}
	
	/**
	 * Shared start logic for containers and items. It creates a new object through createObject,
	 * which replaces the previous one in item, then copies the id, parentID and restricted
	 * attributes. Subclasses call super.start first so the object exists before they set their own
	 * attributes; end is left to each subclass. As an inner class it writes the enclosing parser's
	 * item field.
	 */
	abstract class BaseObjectListener implements ElementListener {
		
		@Override
		public void start(Attributes attributes) {
			item = createObject();
			item.type = attributes.getValue("id");
			item.category = attributes.getValue("parentID");
			String value = attributes.getValue("restricted");
			if (value != null) {
				item.readOnly = parseBoolean(value);
			}
		}
	}
	
	// accepts "1"/"0" as well as "true"/"false"
	private Boolean parseBoolean(String value) {
		if (value.equals("1")) {
			return Boolean.valueOf(true);
		}
		if (value.equals("0")) {
			return Boolean.valueOf(false);
		}
		// Any other text goes to Boolean.valueOf, which returns true only for "true" in any letter
		// case, so "yes" yields false.
		return Boolean.valueOf(value);
	}
}
