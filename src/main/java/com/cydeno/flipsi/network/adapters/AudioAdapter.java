/*
 * Gson deserializer that turns one audio JSON object into an Audio; deserialize only forwards to
 * parseAudio. Required keys are read straight with get, and optional ones sit behind has checks.
 * netId, id, artist, title and duration must be present, and so must ownerGroup or owner, because
 * a missing key makes get return null and the chained getAs call then fails.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Audio;

import java.lang.reflect.Type;

public class AudioAdapter implements JsonDeserializer{
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseAudio(je,type,jdc);
    }

    public Audio parseAudio(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException{

        JsonObject jsonObject = je.getAsJsonObject();

        Audio audio = new Audio();
        audio.setNetworkId(jsonObject.get("netId").getAsInt());
        audio.setAid(jsonObject.get("id").getAsString());


        // ownerGroup wins over owner. When both keys exist, the owner comes from ownerGroup and
        // the group flag is set; otherwise the group flag is not touched.
        if (jsonObject.has("ownerGroup")){
            audio.setOwner(jsonObject.get("ownerGroup").getAsString());
            audio.setGroup(true);
        }else {
            audio.setOwner(jsonObject.get("owner").getAsString());
        }
        audio.setArtist(jsonObject.get("artist").getAsString());
        audio.setTitle(jsonObject.get("title").getAsString());
        audio.setDuration(jsonObject.get("duration").getAsLong());
        // A missing url leaves the audio URL unset instead of failing, unlike the required keys
        // above.
        if(jsonObject.has("url")){
            audio.setAudioUrl(jsonObject.get("url").getAsString());
        }

        if (jsonObject.has("lyricsId"))
            audio.setLyricsId(jsonObject.get("lyricsId").getAsString());

        if (jsonObject.has("lyrics"))
            audio.setLyrics(jsonObject.get("lyrics").getAsString());


        if (jsonObject.has("albumId"))
            audio.setAlbumId(jsonObject.get("albumId").getAsString());

        // hideOnSearch arrives as an integer and only the value 1 maps to true, so 0, 2 or -1 all
        // give false.
        if (jsonObject.has("hideOnSearch"))
            audio.setHideOnSearch((jsonObject.get("hideOnSearch").getAsInt() == 1));


        return audio;
    }
}
