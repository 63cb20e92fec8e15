package com.zeus.messengervk.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Reads booleans sent either as 0/1 (any non-zero number is true) or as true/false; writes them
 * as true/false.
 */
public class BooleanAsIntAdapter extends TypeAdapter<Boolean> {

    private static Gson gson;

    /**
     * The shared Gson with this adapter registered for boolean and Boolean.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            BooleanAsIntAdapter adapter = new BooleanAsIntAdapter();
            gson = new GsonBuilder()
                    .registerTypeAdapter(Boolean.class, adapter)
                    .registerTypeAdapter(boolean.class, adapter)
                    .create();
        }
        return gson;
    }

    /**
     * Reads the JSON into the fields of the given object with the shared Gson, as fromJson fills
     * a new instance. Fields that the JSON lacks keep their values. Returns the object.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fill(final T target, String json) {
        return (T) getGson().newBuilder().registerTypeAdapter(target.getClass(), new InstanceCreator<T>() {
            @Override
            public T createInstance(Type type) {
                return target;
            }
        }).create().fromJson(json, target.getClass());
    }

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null)
            out.nullValue();
        else
            out.value(value.booleanValue());
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            case NUMBER:
                return in.nextInt() != 0;
            default:
                return in.nextBoolean();
        }
    }
}
