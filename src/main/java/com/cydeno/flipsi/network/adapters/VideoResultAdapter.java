/*
 * Gson deserializer that builds a VideoResult from a response with "args", "count" and a "videos"
 * array. It copies netId from args into each video object and lets context.deserialize turn each
 * one into a Video, which requires that key.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.VideoResult;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VideoResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseVideoResult(json, typeOfT, context);
    }

    public VideoResult parseVideoResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("VideoResultAdapter " + json);
        final JsonObject jsonObj = json.getAsJsonObject();
        final JsonObject argsObj = jsonObj.getAsJsonObject("args");
        // args.netId is required, and it is the only value taken from args.
        final int netId = argsObj.get("netId").getAsInt();

        final VideoResult result = new VideoResult();
        // count is taken from the server as given, not computed from the list, so it can differ
        // from the number of videos parsed.
        result.setCount(jsonObj.get("count").getAsInt());

        // "videos" is required. An empty array gives an empty list rather than null.
        final JsonArray array = jsonObj.getAsJsonArray("videos");
        final ArrayList<Video> videos = new ArrayList<Video>();
        for (JsonElement element : array) {
            final JsonObject videoJson =  element.getAsJsonObject();
            // This changes the input element in place so the Video deserializer finds its required
            // netId.
            videoJson.addProperty("netId", netId);

            videos.add(context.deserialize(videoJson, Video.class));
        }
        result.setVideoList(videos);

        return result;
    }
}
