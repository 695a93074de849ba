/*
 * Maps a gift JSON object into a Gift; deserialize delegates to parseGift, which requires id and
 * netId and copies the two image sizes only when they are present.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Gift;

import java.lang.reflect.Type;

public class GiftAdapter implements JsonDeserializer {

    @Override
    public Gift deserialize(JsonElement jsonElement, Type type,
                            JsonDeserializationContext context) throws JsonParseException {
        return parseGift(jsonElement, type, context);
    }

    public Gift parseGift(JsonElement jsonElement, Type type,
                          JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Gift gift = new Gift();
        gift.setGid(object.get("id").getAsString());
        gift.setNetworkId(object.get("netId").getAsInt());

        // JsonObject.has matches the whole key name, so these are flat keys literally named
        // "image.m" and "image.s", not nested objects. When a key is absent, its setter is never
        // called.
        if (object.has("image.m")) {
            gift.setImage_m(object.get("image.m").getAsString());
        }

        if (object.has("image.s")) {
            gift.setImage_s(object.get("image.s").getAsString());
        }

        return gift;
    }
}
