/*
 * XmlRequest that reads the text of a list of named elements into a string array, using a
 * ValueCollector as its SAX handler. fetchValues sets the names and the output array on the
 * collector and then runs the request.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.pvr.impl.evo.PvrEvoException;
import com.welvelia.android.tv.service.AppContext;

public class StringArrayRequest extends XmlRequest {

    /**
     * Overwritten by every instance created through the public constructor, so it refers to the
     * newest collector.
     */
    protected static ValueCollector parser;

    private final ValueCollector collector;

    private static final org.slf4j.Logger log11 = org.slf4j.LoggerFactory.getLogger(StringArrayRequest.class);

    public static final String defaultUrl = null;
    public static final String defaultNamespace = null;

    public StringArrayRequest(String encoding) {
        this(encoding, parser = new ValueCollector());
    }

    private StringArrayRequest(String encoding, ValueCollector collector) {
        super(defaultUrl, defaultNamespace, collector, 2, encoding);
        this.collector = collector;
    }

    /**
     * The result is sized to usedValues and filled by position, and names absent from the response
     * stay null. The second argument is passed on as the authorization argument of execute.
     */
    public String[] fetchValues(AppContext appContext, String authorization, String[] usedValues) throws PvrEvoException {
        String[] result = new String[usedValues.length];
        collector.requestedNames = usedValues;
        collector.values = result;
        super.execute(appContext, authorization, null);
        return result;
    }
}
