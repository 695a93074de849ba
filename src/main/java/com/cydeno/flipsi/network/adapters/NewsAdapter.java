/*
 * Builds a News item from a feed entry. The shared type, netId, id and date fields are always
 * read, then a switch on type decides which payload to parse. Only type 1 has one: the post
 * object, which gets netId and accId and is deserialized by Gson as a WallPost. Any other type
 * gives a News with no payload.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class NewsAdapter implements JsonDeserializer {

    @Override
    public News deserialize(JsonElement jsonElement, Type type,
                            JsonDeserializationContext context) throws JsonParseException {
        return parseNews(jsonElement, type, context);
    }

    public News parseNews(JsonElement jsonElement, Type type,
                          JsonDeserializationContext context) throws JsonParseException {

        LogUtils.log("NewsGsonAdapter deserialize " + jsonElement);


        JsonObject object = jsonElement.getAsJsonObject();
        int newsType = object.get("type").getAsInt();
        int netId = object.get("netId").getAsInt();
        String accId = object.get("accId").getAsString();

        News news = new News();
        news.setType(newsType);
        news.setNetId(netId);
        news.setNid(object.get("id").getAsString());
        news.setCreateDate(object.get("date").getAsLong());


        switch (newsType) {
            // wall post
            case 1:

                JsonObject wallPostObject = object.getAsJsonObject("post");
                // The netId and accId added here come from the outer feed entry, where
                // NewsFeedResultAdapter injects them. addProperty writes them into the incoming
                // JSON tree itself.
                wallPostObject.addProperty("netId", netId);
                wallPostObject.addProperty("accId", accId);
                news.setWallPost(context.deserialize(wallPostObject, WallPost.class));

                break;
        }


        return news;
    }

}
