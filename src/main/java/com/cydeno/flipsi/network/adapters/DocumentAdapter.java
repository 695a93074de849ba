/*
 * Reads one document JSON object into a Document for Gson, and deserialize just forwards to
 * parseDocument. netId, id, title, size, ext, url, and either ownerGroup or owner are required and
 * read with get, so any of them missing fails; only image is optional.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Document;

import java.lang.reflect.Type;

public class DocumentAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseDocument(je,type,jdc);
    }

    public Document parseDocument(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException{

        JsonObject jsonObject = je.getAsJsonObject();
        Document document = new Document();
        document.setNetworkId(jsonObject.get("netId").getAsInt());
        document.setDid(jsonObject.get("id").getAsString());


        // ownerGroup takes precedence over owner when both exist, and it also sets the group flag.
        if (jsonObject.has("ownerGroup")){
            document.setOwner(jsonObject.get("ownerGroup").getAsString());
            document.setGroup(true);
        }else {
            document.setOwner(jsonObject.get("owner").getAsString());
        }

        document.setTitle(jsonObject.get("title").getAsString());
        document.setSize(jsonObject.get("size").getAsLong());
        document.setExt(jsonObject.get("ext").getAsString());

        // Unlike in the audio adapter, url is mandatory here.
        document.setFileUrl(jsonObject.get("url").getAsString());

        // Without image, the thumbnail URL is left unset.
        if(jsonObject.has("image")){
            document.setThumbUrl(jsonObject.get("image").getAsString());
        }



        return document;
    }
}
