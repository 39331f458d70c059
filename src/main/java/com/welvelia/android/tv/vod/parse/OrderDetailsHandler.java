/*
 * Parses an order response into a PurchaseReceipt while the parent class tracks the status and
 * error part of the same document. The order element creates the builder from its attributes.
 * Price, duration, title and promotional_code elements switch on text capture, and their end tags
 * copy the buffered text into the builder. getOrder builds the receipt after parsing has finished.
 */
package com.welvelia.android.tv.vod.parse;

import com.welvelia.android.tv.model.vod.PurchaseReceipt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xml.sax.Attributes;

public class OrderDetailsHandler extends StatusResponseHandler {

    private static final  Logger log10 = LoggerFactory.getLogger(OrderDetailsHandler.class);


    /**
     * Element local names are compared by hash code, and these values are computed once.
     */
    private static final int orderHash = "order".hashCode();
    private static final int priceHash = "price".hashCode();
    private static final int durationHash = "duration".hashCode();
    private static final int titleHash = "title".hashCode();
    private static final int promoCodeHash = "promotional_code".hashCode();




    // Response data
    private PurchaseReceipt.Builder orderBuilder;


    private boolean capturingText;
    private final StringBuilder textBuffer = new StringBuilder();



    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // Lets the parent class record response and error tags before this class looks at the
        // element.
        super.startElement(uri, localName, qName, attributes);

        capturingText = false;
        // Each start tag clears the buffer, so only the text of the innermost element is kept.
        textBuffer.setLength(0);

        // Tags are matched on their hash code
        int hashCode = localName.hashCode();
        if (hashCode == orderHash) {
            orderBuilder = PurchaseReceipt.builder()
                    .setId(getStringAttribute(attributes, "id"))
                    .setStatus(getStringAttribute(attributes, "status"))
                    .setSuccess(getBooleanAttribute(attributes, "success"))
                    .setTransactionId(getStringAttribute(attributes, "transactionId"));

        } else if (hashCode == priceHash) {
            capturingText = true;

        } else if (hashCode == durationHash) {
            capturingText = true;

        } else if (hashCode == titleHash) {
            capturingText = true;

        } else if (hashCode == promoCodeHash) {
            // Reads the promo element's success attribute before its text; the builder exists only
            // if an order element came first.
            boolean promoSuccess = getBooleanAttribute(attributes, "success");
            orderBuilder.setCouponUsed(promoSuccess);
            capturingText = true;
        }

    }


    @Override
    public void endElement(String uri, String localName, String qName) {


        super.endElement(uri, localName, qName);


        capturingText = false;

        // End tags seen before any order element are ignored.
        if (orderBuilder != null) {
            int hashCode = localName.hashCode();
            if (hashCode == priceHash) {
                // Text that is not a valid float throws NumberFormatException, which
                // XmlResponseParser wraps as a network error.
                orderBuilder.setPrice(Float.parseFloat(textBuffer.toString()));
            }

            if (hashCode == durationHash) {
                // The duration text must be an integer string, read as minutes.
                orderBuilder.setDurationInMn(Integer.valueOf(textBuffer.toString()));
            }

            if (hashCode == titleHash) {
                orderBuilder.setTitle(textBuffer.toString());
            }

            if (hashCode == promoCodeHash) {
                orderBuilder.setCoupon(textBuffer.toString());
            }
        }

    }


    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);

        if (capturingText) {
            textBuffer.append(ch, start, length);
        }
    }


    /**
     * Needs an order element to have been parsed, since the builder is created only there.
     */
    public PurchaseReceipt getOrder() {

        return orderBuilder.build();

    }


}
