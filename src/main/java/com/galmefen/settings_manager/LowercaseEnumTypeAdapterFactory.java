/*
 * Converts enums to and from lowercase strings. c returns null for non-enum types; for an enum it
 * builds, once per type, a map from each constant's lowercased toString to that constant. The
 * returned adapter writes that lowercase form, or a JSON null for null, and reads a string back
 * through the map.
 */
package com.galmefen.settings_manager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import e.b.c.d0;
import e.b.c.e0;
import e.b.c.h0.a;
import e.b.c.j_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LowercaseEnumTypeAdapterFactory implements e0 {
    @Override // e.b.c.e0
    public <T> d0<T> c(j_2 gson, a<T> type) {
        Class<? super T> rawType = type.a_4;
        if (!rawType.isEnum()) {
            return null;
        }
        final Map<String, T> lowercaseToConstant = new HashMap<>();
        for (Object constant : rawType.getEnumConstants()) {
            // Locale.US keeps the keys independent of the device locale; two constants whose
            // lowercased toString values match collapse into one entry, and the later constant
            // wins.
            lowercaseToConstant.put(constant.toString().toLowerCase(Locale.US), (T) constant);
        }
        return new d0<T>() {
            @Override // e.b.c.d0
            public void b(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.toString().toLowerCase(Locale.US));
                }
            }

            @Override // e.b.c.d0
            public T a(JsonReader reader) throws IOException {
                if (reader.peek() != JsonToken.NULL) {
                    // The lookup is exact, so an uppercase or unknown string returns null rather
                    // than failing.
                    return lowercaseToConstant.get(reader.nextString());
                }
                reader.nextNull();
                return null;
            }
        };
    }
}
