package com.welvelia.android.theme.licensing.converter;

import b.ab;
import b.ad;
import b.v;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter that handles plain String bodies and declines every other type.
 */
public class TextPlainConverterFactory extends Converter.Factory {

	/**
	 * Request bodies built here are always sent with the "text/plain" media type.
	 */
	private static final v TEXT_PLAIN = v.a("text/plain");

	@Override
	public Converter<ad, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		// Only an exact String target is handled; subclasses or other types fall through.
		if (String.class.equals(type)) {
			return new Converter<ad, String>() {
				@Override
				public String convert(ad value) throws IOException {
					return readBody(value);
				}
				public String readBody(ad value) throws IOException {
					return value.string();
				}
			};
		}
		// Returning null tells Retrofit this factory declines, so the next registered factory is
		// tried.
		return null;
	}

	@Override
	public Converter<?, ab> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
		if (String.class.equals(type)) {
			return new Converter<String, ab>() {
				@Override
				public ab convert(String value) throws IOException {
					return toRequestBody(value);
				}
				public ab toRequestBody(String value) throws IOException {
					// The String is handed over as is, with no trimming or re-encoding.
					return ab.create(TEXT_PLAIN, value);
				}
			};
		}
		return null;
	}

	/**
	 * Adds nothing and keeps the base class behaviour.
	 */
	@Override
	public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		return super.stringConverter(type, annotations, retrofit);
	}
}
