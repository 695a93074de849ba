/*
 * Gson deserializer that returns any JSON element re-serialized as a string, so a field of any
 * shape can be kept as raw text.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RawJsonAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseRaw(json, typeOfT, context);
    }

    public String parseRaw(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // toString yields compact JSON, for example {"a":1}, not the server's original spacing.
        return json.toString();
    }

}
