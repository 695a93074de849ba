/*
 * Gson deserializer that builds a Video from one flat JSON object via parseVideo. id, netId,
 * duration and date are required. The other fields, including dotted image keys, are set only when
 * present, and the integer flags become booleans by comparison with 1.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class VideoAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseVideo(json, typeOfT, context);
    }

    public Video parseVideo(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("VideoGsonAdapter " + json);
        final JsonObject jsonObj = json.getAsJsonObject();
        final Video video = new Video();
        // id and netId must exist. netId is normally added by VideoResultAdapter before delegating
        // here.
        video.setVid(jsonObj.get("id").getAsString());
        video.setNetworkId(jsonObj.get("netId").getAsInt());
        if (jsonObj.has("owner")) video.setOwner(jsonObj.get("owner").getAsString());
        // Both owner keys go to the same setter, so when both exist ownerGroup wins because it is
        // applied second.
        if (jsonObj.has("ownerGroup")) video.setOwner(jsonObj.get("ownerGroup").getAsString());
        if (jsonObj.has("title")) video.setTitle(jsonObj.get("title").getAsString());
        if (jsonObj.has("description")) video.setDescription(jsonObj.get("description").getAsString());
        // duration and date are read without a has check, so a video missing either one throws.
        video.setDuration(jsonObj.get("duration").getAsLong());
        video.setDate(jsonObj.get("date").getAsLong());
        if (jsonObj.has("image.s")) video.setImage_s(jsonObj.get("image.s").getAsString());
        if (jsonObj.has("image.m")) video.setImage_m(jsonObj.get("image.m").getAsString());
        if (jsonObj.has("image.l")) video.setImage_l(jsonObj.get("image.l").getAsString());
        if (jsonObj.has("accessKey")) video.setAccess_key(jsonObj.get("accessKey").getAsString());
        if (jsonObj.has("playerUrl")) video.setPlayer(jsonObj.get("playerUrl").getAsString());
        if (jsonObj.has("views")) video.setViews(jsonObj.get("views").getAsInt());
        if (jsonObj.has("comments")) video.setComments(jsonObj.get("comments").getAsInt());
        if (jsonObj.has("likes")) video.setLikes(jsonObj.get("likes").getAsInt());
        // Only the value 1 counts as true for liked and canComment; any other number gives false.
        if (jsonObj.has("liked")) video.setLiked(jsonObj.get("liked").getAsInt() == 1);
        if (jsonObj.has("canComment")) video.setCanComment(jsonObj.get("canComment").getAsInt() == 1);
        return video;
    }
}
