package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Sticker;

import java.lang.reflect.Type;

/**
 * Builds a Sticker. id, netId and productId are read without a presence check. Image variants and
 * size are optional and stay unset when absent.
 */
public class StickerAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseSticker(json, typeOfT, context);
    }

    public Sticker parseSticker(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObj = json.l();
        final Sticker sticker = new Sticker();
        sticker.setSid(jsonObj.c("id").c());
        sticker.setNetworkId(jsonObj.c("netId").f());
        sticker.setProductId(jsonObj.c("productId").c());
        // The dotted names are passed as single member names, exactly as written.
        if (jsonObj.b("image.m")) sticker.setImage_m(jsonObj.c("image.m").c());
        if (jsonObj.b("image.s")) sticker.setImage_s(jsonObj.c("image.s").c());
        if (jsonObj.b("image.xs")) sticker.setImage_xs(jsonObj.c("image.xs").c());
        if (jsonObj.b("width")) sticker.setWidth(jsonObj.c("width").f());
        if (jsonObj.b("height")) sticker.setHeight(jsonObj.c("height").f());
        return sticker;
    }
}
