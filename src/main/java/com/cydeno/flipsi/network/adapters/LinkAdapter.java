/*
 * Maps a link JSON object into a Link; deserialize delegates to parseLink, which requires the
 * identifying keys and copies each descriptive field only when it is present.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Link;

import java.lang.reflect.Type;

public class LinkAdapter implements JsonDeserializer {


    @Override
    public Link deserialize(JsonElement jsonElement, Type type,
                            JsonDeserializationContext context) throws JsonParseException {
        return parseLink(jsonElement, type, context);
    }

    public Link parseLink(JsonElement jsonElement, Type type,
                          JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Link link = new Link();
        // objId, netId and accId must be present. The id gets a prefix, so objId "m5" becomes
        // "link_m5", the same pattern GeoAdapter uses with "geo_".
        link.setLid("link_" + object.get("objId").getAsString());
        link.setNetworkId(object.get("netId").getAsInt());
        link.setAccId(object.get("accId").getAsString());
        // url, title, description and image are each optional and read as strings only when their
        // key exists.
        if (object.has("url")) {
            link.setUrl(object.get("url").getAsString());
        }

        if (object.has("title")) {
            link.setTitle(object.get("title").getAsString());
        }

        if (object.has("description")) {
            link.setDescription(object.get("description").getAsString());
        }

        if (object.has("image")) {
            link.setImage(object.get("image").getAsString());
        }
        return link;
    }

}
