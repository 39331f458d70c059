/*
 * SAX handler that turns each records element of a response into an EvoRecord and passes it to the
 * callback as soon as the element closes; no list is kept. The child tags id, serviceId,
 * beginDate, endDate and name fill per-record fields, which the opening records tag resets. The
 * base ResultHandler sees every event first and tracks the error fields.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.pvr.impl.evo.model.EvoRecord;

import org.xml.sax.Attributes;

public final class RecordListHandler extends ResultHandler {

    /**
     * Title used when no name element is given.
     */
    private final String defaultName = "Information Non disponible";
    private final RecordCallback callback;

    /**
     * Cleared at every start tag, so at an end tag it holds only the text since the most recent
     * start tag, which is the leaf element's own text.
     */
    private final StringBuilder text4 = new StringBuilder();

    /**
     * Tags are matched by comparing String.hashCode values of the local name.
     */
    private static final int recordsTag = "records".hashCode();
    private static final int idTag = "id".hashCode();
    private static final int serviceIdTag = "serviceId".hashCode();
    private static final int beginDateTag = "beginDate".hashCode();
    private static final int endDateTag = "endDate".hashCode();
    private static final int nameTag = "name".hashCode();

    private String recordId = null;
    private String serviceId = "";
    private long beginDate;
    private long endDate;
    private String name2 = defaultName;

    public RecordListHandler(final RecordCallback scheduledRecordCallback) {
        super();
        this.callback = scheduledRecordCallback;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // While the inherited trimmed flag is set, the event is dropped entirely, base error
        // tracking included.
        if (!trimmed) {
            super.startElement(namespaceURI, localName, qName, atts);
            if (localName != null) {
                text4.setLength(0);
                final int tagNameRef = localName.hashCode();
                // Opening a record clears the values of the previous one, so a missing child tag
                // gives these defaults instead of stale data.
                if (recordsTag == tagNameRef) {
                    recordId = null;
                    serviceId = "";
                    name2 = defaultName;
                    beginDate = 0l;
                    endDate = 0l;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!trimmed) {
            super.characters(ch, start, length);
            text4.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (!trimmed) {
            super.endElement(namespaceURI, localName, qName);
            if (localName != null) {
                final int tagNameRef = localName.hashCode();
                if (recordsTag == tagNameRef) {
                    if (callback != null) {
                        // A record without a non-empty id is skipped without notice.
                        if (recordId != null && recordId.length() > 0) {
                            callback.onRecord(EvoRecord.builder().withPvrId(recordId).withBeginDate(beginDate).withEndDate(endDate).withTitle(name2).withChannelId(serviceId).build());
                        }
                    }
                } else {
                    final StringBuilder text = this.text4;
                    if (idTag == tagNameRef) {
                        recordId = text.toString();
                    } else if (serviceIdTag == tagNameRef) {
                        serviceId = text.toString();
                    } else if (beginDateTag == tagNameRef) {
                        // Seconds from the response become milliseconds: "90" gives 90000.
                        // Non-numeric text throws NumberFormatException out of the parse, and
                        // XmlRequest wraps it as an unknown PvrEvoException.
                        beginDate = Long.parseLong(text.toString()) * 1000l;
                    } else if (endDateTag == tagNameRef) {
                        endDate = Long.parseLong(text.toString()) * 1000l;
                    } else if (nameTag == tagNameRef) {
                        this.name2 = textOrDefault(text, defaultName);
                    }
                }
            }
        }
    }
}
