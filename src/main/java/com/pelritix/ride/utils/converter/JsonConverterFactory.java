/*
 * Retrofit converter factory that handles only response types declared as JSONObject, reading the
 * whole body as a string and parsing it.
 */
package com.pelritix.ride.utils.converter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns every response body into an org.json JSONObject.
 */
public class JsonConverterFactory extends Converter.Factory {

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != JSONObject.class) {
            // Returning null lets Retrofit ask the next registered factory for any other type.
            return null;
        }
        return new Converter<ResponseBody, JSONObject>() {
            @Override
            public JSONObject convert(ResponseBody value) throws IOException {
                try {
                    return new JSONObject(value.string());
                } catch (JSONException e) {
                    // Wrapped as an IOException, so a malformed body reaches Retrofit's failure
                    // path the same way a network error does.
                    throw new IOException(e);
                } finally {
                    // Closed in every case, so the connection is released even when reading or
                    // parsing fails.
                    value.close();
                }
            }
        };
    }
}
