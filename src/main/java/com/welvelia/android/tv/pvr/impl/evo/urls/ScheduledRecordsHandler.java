/*
 * SAX handler that builds an EvoRecord for each scheduledRecords element of a response. When the
 * element closes, it appends the record to a list kept for the caller and passes a separate
 * instance to the callback. The child tags scheduledRecordId, serviceId, name, beginDate and
 * endDate fill per-record fields, which the opening scheduledRecords tag resets. The base
 * ResultHandler tracks the error fields of the same stream. The list only grows, so a fresh
 * handler is needed for each request.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.pvr.impl.evo.model.EvoRecord;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class ScheduledRecordsHandler extends ResultHandler {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ScheduledRecordsHandler.class);

    /**
     * Title used when no name element is given.
     */
    private final String defaultName = "Information Non disponible";
    private final ScheduleCallback callback;

    /**
     * Cleared at each start tag, so at an end tag it holds the text since the latest start tag.
     */
    private final StringBuilder text5 = new StringBuilder();
    /**
     * Records in document order, read back through getRecords.
     */
    private final List<SFRRecord> records;

    private static final int scheduledRecordsTag = "scheduledRecords".hashCode();
    private static final int scheduledRecordIdTag = "scheduledRecordId".hashCode();
    private static final int serviceIdTag = "serviceId".hashCode();
    private static final int nameTag = "name".hashCode();
    private static final int beginDateTag = "beginDate".hashCode();
    private static final int endDateTag = "endDate".hashCode();

    private String scheduledRecordId = null;
    private String serviceId = "";
    private long beginDate;
    private long endDate;
    private String name3 = defaultName;

    public ScheduledRecordsHandler(final ScheduleCallback scheduledRecordCallback) {
        super();
        this.callback = scheduledRecordCallback;
        this.records = new ArrayList<SFRRecord>();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // While the inherited trimmed flag is set, the event is dropped entirely, base error
        // tracking included.
        if (!trimmed) {
            super.startElement(namespaceURI, localName, qName, atts);
            if (localName != null) {
                text5.setLength(0);
                final int tagNameRef = localName.hashCode();
                // Opening a record drops the values left from the previous one, so a missing child
                // tag falls back to these defaults instead of inheriting.
                if (scheduledRecordsTag == tagNameRef) {
                    scheduledRecordId = null;
                    serviceId = "";
                    name3 = defaultName;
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
            text5.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (!trimmed) {
            super.endElement(namespaceURI, localName, qName);
            if (localName != null) {
                final int tagNameRef = localName.hashCode();
                if (scheduledRecordsTag == tagNameRef) {
                    // A record without a non-empty id is neither listed nor sent to the callback.
                    if (scheduledRecordId != null && scheduledRecordId.length() > 0) {
                        records.add(EvoRecord.builder().withPvrId(scheduledRecordId).withBeginDate(beginDate).withEndDate(endDate).withTitle(name3).withChannelId(serviceId).build());
                    }
                    if (callback != null) {
                        if (scheduledRecordId != null && scheduledRecordId.length() > 0) {
                            // The callback gets its own instance built from the same fields, not
                            // the one placed in the list.
                            callback.onScheduledRecord(EvoRecord.builder().withPvrId(scheduledRecordId).withBeginDate(beginDate).withEndDate(endDate).withTitle(name3).withChannelId(serviceId).build());
                        }
                    }
                } else {
                    final StringBuilder text = this.text5;
                    if (scheduledRecordIdTag == tagNameRef) {
                        scheduledRecordId = text.toString();
                    } else if (serviceIdTag == tagNameRef) {
                        serviceId = text.toString();
                    } else if (nameTag == tagNameRef) {
                        name3 = textOrDefault(text, defaultName);
                    } else if (beginDateTag == tagNameRef) {
                        // Scaled from seconds to milliseconds, so 90 becomes 90000; the fallback
                        // passed to longOrDefault is 0.
                        beginDate = longOrDefault(text, 0l) * 1000;
                    } else if (endDateTag == tagNameRef) {
                        endDate = longOrDefault(text, 0l) * 1000l;
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, including any records parsed before an error.
     */
    public List<SFRRecord> getRecords() {
        return records;
    }

}
