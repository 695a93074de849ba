/*
 * Gson deserializer that builds a Sticker from one JSON object, through parseSticker. id, netId
 * and productId are required, and the image variants and dimensions are set only when their keys
 * exist.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Sticker;

import java.lang.reflect.Type;

public class StickerAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseSticker(json, typeOfT, context);
    }

    public Sticker parseSticker(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObj = json.getAsJsonObject();
        final Sticker sticker = new Sticker();
        // A missing id, netId or productId makes get return null and the call throw.
        sticker.setSid(jsonObj.get("id").getAsString());
        sticker.setNetworkId(jsonObj.get("netId").getAsInt());
        sticker.setProductId(jsonObj.get("productId").getAsString());
        // Keys such as "image.m" are literal top-level names containing a dot, not paths into a
        // nested "image" object.
        if (jsonObj.has("image.m")) sticker.setImage_m(jsonObj.get("image.m").getAsString());
        if (jsonObj.has("image.s")) sticker.setImage_s(jsonObj.get("image.s").getAsString());
        if (jsonObj.has("image.xs")) sticker.setImage_xs(jsonObj.get("image.xs").getAsString());
        if (jsonObj.has("width")) sticker.setWidth(jsonObj.get("width").getAsInt());
        if (jsonObj.has("height")) sticker.setHeight(jsonObj.get("height").getAsInt());
        return sticker;
    }
}
