package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

/**
 * Builds a Video. id, netId, duration and date are read without a presence check, and the rest are
 * optional.
 */
public class VideoAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseVideo(json, typeOfT, context);
    }

    public Video parseVideo(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("VideoGsonAdapter " + json);
        final JsonObject jsonObj = json.l();
        final Video video = new Video();
        video.setVid(jsonObj.c("id").c());
        video.setNetworkId(jsonObj.c("netId").f());
        if (jsonObj.b("owner")) video.setOwner(jsonObj.c("owner").c());
        // When both are present, ownerGroup overwrites owner.
        if (jsonObj.b("ownerGroup")) video.setOwner(jsonObj.c("ownerGroup").c());
        if (jsonObj.b("title")) video.setTitle(jsonObj.c("title").c());
        if (jsonObj.b("description")) video.setDescription(jsonObj.c("description").c());
        video.setDuration(jsonObj.c("duration").e());
        video.setDate(jsonObj.c("date").e());
        if (jsonObj.b("image.s")) video.setImage_s(jsonObj.c("image.s").c());
        if (jsonObj.b("image.m")) video.setImage_m(jsonObj.c("image.m").c());
        if (jsonObj.b("image.l")) video.setImage_l(jsonObj.c("image.l").c());
        if (jsonObj.b("accessKey")) video.setAccess_key(jsonObj.c("accessKey").c());
        if (jsonObj.b("playerUrl")) video.setPlayer(jsonObj.c("playerUrl").c());
        if (jsonObj.b("views")) video.setViews(jsonObj.c("views").f());
        if (jsonObj.b("comments")) video.setComments(jsonObj.c("comments").f());
        if (jsonObj.b("likes")) video.setLikes(jsonObj.c("likes").f());
        // liked and canComment are true only for the value 1.
        if (jsonObj.b("liked")) video.setLiked(jsonObj.c("liked").f() == 1);
        if (jsonObj.b("canComment")) video.setCanComment(jsonObj.c("canComment").f() == 1);
        return video;
    }
}
