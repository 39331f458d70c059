/*
 * Lets Retrofit exchange plain strings in both directions. A String response body is read whole as
 * text, and a String request body is sent as text/plain. Any other type gets null, so Retrofit
 * moves on to its next registered converter factory.
 */
package com.welvelia.android.alerting.network.converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter used to get the raw response content
 */
public class TextConverterFactory extends Converter.Factory {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, final Annotation[] annotations,
                                                            final Retrofit retrofit) {
        // Returning null for non-String types tells Retrofit this factory declines them.
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(final ResponseBody value) throws IOException {
                    // string() buffers the entire body in memory and decodes it with the charset
                    // from the response Content-Type, falling back to UTF-8.
                    return value.string();
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(final Type type, final Annotation[] parameterAnnotations,
                                                          final Annotation[] methodAnnotations, final Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(final String value) throws IOException {
                    // The body is always tagged text/plain, whatever the string holds.
                    return RequestBody.create(TEXT_PLAIN, value);
                }
            };
        }
        return null;
    }
}
