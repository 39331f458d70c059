/*
 * Converts one JSON string into a CatalogResponse in the same way Retrofit's Gson converter does
 * for a response body. It then checks the status and the list size, and reads the fields of both
 * catalog entries.
 */
package com.welvelia.android.tv.api.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/** The replay catalog body as the Retrofit client reads it: okhttp body, Gson converter, the code's model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CatalogResponseTest {

    @Test
    public void replayCatalogBodyBindsToTheModel() throws Exception {
        // The factory returns Converter<ResponseBody, ?>, hence the unchecked cast; null is passed
        // as the Retrofit instance, which this factory does not use.
        @SuppressWarnings("unchecked")
        Converter<ResponseBody, CatalogResponse> converter = (Converter<ResponseBody, CatalogResponse>)
                GsonConverterFactory.create().responseBodyConverter(CatalogResponse.class, new Annotation[0], null);
        // The second entry carries only a title, so it shows the values the model keeps for
        // omitted fields.
        CatalogResponse response = converter.convert(ResponseBody.create(MediaType.parse("application/json"),
                "{\"status\":\"GA0000\",\"data\":[{\"catalogId\":7,\"title\":\"Replay\",\"hasAccess\":true,\"order\":2},"
                        + "{\"title\":\"No id\"}]}"));

        // For the status code in this body, parseStatus(true) gives null.
        assertNull(response.parseStatus(true));
        assertEquals(2, response.getCatalogs().size());
        Catalog catalog = response.getCatalogs().get(0);
        assertEquals(7, catalog.getCatalogId());
        assertEquals("Replay", catalog.getTitle());
        assertTrue(catalog.hasAccess());
        assertEquals(2, catalog.getOrder());
        // a catalog sent without an id keeps -1, the "never set" value
        assertEquals(-1, response.getCatalogs().get(1).getCatalogId());
    }
}
