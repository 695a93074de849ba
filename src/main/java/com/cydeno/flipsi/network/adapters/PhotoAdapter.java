/*
 * Maps a photo JSON object into a Photo. netId, id, album, width, height, date and an owner are
 * required. description, six image sizes, the like/comment/tag counters, the permission flags and
 * geo are copied only when present.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Photo;

import java.lang.reflect.Type;

public class PhotoAdapter implements JsonDeserializer {


    @Override
    public Photo deserialize(JsonElement jsonElement, Type type,
                             JsonDeserializationContext context) throws JsonParseException {
        return parsePhoto(jsonElement, type, context);
    }

    public Photo parsePhoto(JsonElement jsonElement, Type type,
                            JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Photo photo = new Photo();
        photo.setNetworkId(object.get("netId").getAsInt());
        photo.setPid(object.get("id").getAsString());
        photo.setAlbumId(object.get("album").getAsString());
        // A group-owned photo carries ownerGroup, which wins over owner and sets the group flag;
        // otherwise owner must be present.
        if (object.has("ownerGroup")) {
            photo.setOwner(object.get("ownerGroup").getAsString());
            photo.setGroup(true);
        } else {
            photo.setOwner(object.get("owner").getAsString());
        }

        photo.setWidth(object.get("width").getAsInt());
        photo.setHeight(object.get("height").getAsInt());
        photo.setDate(object.get("date").getAsLong());

        if (object.has("description")) {
            photo.setDescription(object.get("description").getAsString());
        }

        // The image sizes, from xs to xxl, are flat dotted keys. Each one is checked separately,
        // so any subset may be present and missing sizes are skipped.
        if (object.has("image.xs")) {
            photo.setImage_xs(object.get("image.xs").getAsString());
        }

        if (object.has("image.s")) {
            photo.setImage_s(object.get("image.s").getAsString());
        }

        if (object.has("image.m")) {
            photo.setImage_m(object.get("image.m").getAsString());
        }

        if (object.has("image.l")) {
            photo.setImage_l(object.get("image.l").getAsString());
        }

        if (object.has("image.xl")) {
            photo.setImage_xl(object.get("image.xl").getAsString());
        }

        if (object.has("image.xxl")) {
            photo.setImage_xxl(object.get("image.xxl").getAsString());
        }

        if (object.has("likes")) {
            photo.setLikes(object.get("likes").getAsInt());
        }

        // liked, canComment and canRepost are numeric flags where only 1 means true. An absent key
        // leaves the Photo's default untouched rather than forcing false.
        if (object.has("liked")) {
            photo.setLiked(object.get("liked").getAsInt() == 1 ? true : false);
        }

        if (object.has("comments")) {
            photo.setComments(object.get("comments").getAsInt());
        }

        if (object.has("canComment")) {
            photo.setCanComment(object.get("canComment").getAsInt() == 1 ? true : false);
        }

        if (object.has("tags")) {
            photo.setTags(object.get("tags").getAsInt());
        }

        if (object.has("canRepost")) {
            photo.setCanRepost(object.get("canRepost").getAsInt() == 1 ? true : false);
        }

        if (object.has("geo")) {
            // geo is kept as one raw string, unlike MessageAdapter, which splits it into latitude
            // and longitude.
            photo.setGeo(object.get("geo").getAsString());
        }

        return photo;
    }

}
