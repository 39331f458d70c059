/*
 * Lets Retrofit send and receive String bodies as plain text. A String response is read whole from
 * the body, and a String request argument is wrapped in a text/plain body. Any other type gets
 * null, which tells Retrofit to ask its next converter factory.
 */
package com.welvelia.android.theme.licensing.converter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class TextPlainConverterFactory extends Converter.Factory {

	private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		if (String.class.equals(type)) {
			return new Converter<ResponseBody, String>() {
				@Override
				public String convert(ResponseBody value) throws IOException {
					return readBody(value);
				}
				public String readBody(ResponseBody value) throws IOException {
					// ResponseBody.string reads the whole body into memory and closes it.
					return value.string();
				}
			};
		}
		return null;
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
		if (String.class.equals(type)) {
			return new Converter<String, RequestBody>() {
				@Override
				public RequestBody convert(String value) throws IOException {
					return toRequestBody(value);
				}
				public RequestBody toRequestBody(String value) throws IOException {
					// OkHttp encodes the text as UTF-8 and adds that charset to the content type,
					// since text/plain here carries none.
					return RequestBody.create(TEXT_PLAIN, value);
				}
			};
		}
		return null;
	}

	@Override
	public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		return super.stringConverter(type, annotations, retrofit);
	}
}
