/*
 * Maps a group JSON object into a Group through deserialize and parseGroup. id, netId, name, type,
 * following, followers and closed are required, while the image URLs are optional.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Group;

import java.lang.reflect.Type;

public class GroupAdapter implements JsonDeserializer {

    @Override
    public Group deserialize(JsonElement jsonElement, Type type,
                             JsonDeserializationContext context) throws JsonParseException {
        return parseGroup(jsonElement, type, context);
    }

    public Group parseGroup(JsonElement jsonElement, Type type,
                            JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Group group = new Group();
        group.setGid(object.get("id").getAsString());
        group.setNetworkId(object.get("netId").getAsInt());
        group.setName(object.get("name").getAsString());
        group.setType(object.get("type").getAsInt());
        // following and closed are numeric flags: only 1 means true, so 0, 2 or any other number
        // maps to false.
        group.setFollowing(object.get("following").getAsInt() == 1 ? true : false);
        group.setFollowers(object.get("followers").getAsInt());
        group.setClosed(object.get("closed").getAsInt() == 1 ? true : false);

        // These are flat keys with a literal dot, matched by full name. When one is missing, its
        // setter is skipped and the Group keeps its default.
        if (object.has("image.m")) {
            group.setImage_m(object.get("image.m").getAsString());
        }

        if (object.has("image.s")) {
            group.setImage_s(object.get("image.s").getAsString());
        }

        return group;
    }
}
