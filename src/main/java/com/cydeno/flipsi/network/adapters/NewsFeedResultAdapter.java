/*
 * Parses one page of the news feed into a NewsFeedResult. The news, users and groups arrays are
 * walked in turn, and each element gets request values from args before the Gson context
 * deserializes it as News, User or Group. The result also carries the cursor for the next page and
 * a flag telling the caller whether cached news should be dropped.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class NewsFeedResultAdapter implements JsonDeserializer {


    @Override
    public NewsFeedResult deserialize(JsonElement jsonElement, Type type,
                                      JsonDeserializationContext context) throws JsonParseException {
        return parseNewsFeedResult(jsonElement, type, context);
    }

    public NewsFeedResult parseNewsFeedResult(JsonElement jsonElement, Type type,
                                              JsonDeserializationContext context) throws JsonParseException {
        JsonObject resultObject = jsonElement.getAsJsonObject();

        LogUtils.log("NewsFeedResultAdapter deserialize " + resultObject.toString());


        JsonArray newsArray = resultObject.getAsJsonArray("news");
        JsonArray usersArray = resultObject.getAsJsonArray("users");
        JsonArray groupsArray = resultObject.getAsJsonArray("groups");

        // The top-level pagingNext is the cursor handed back for the next request, and it is null
        // when the key is absent.
        String pagingNext = resultObject.has("pagingNext") ? resultObject.get("pagingNext").getAsString() : null;

        JsonObject argsObject = resultObject.getAsJsonObject("args");

        int netId = argsObject.get("netId").getAsInt();
        // Each element type gets a different set of injected values: news gets netId and accId,
        // users get netId plus uid under the key my_uid, and groups get only netId.
        String uid = argsObject.get("uid").getAsString();
        String accId = argsObject.get("accId").getAsString();


        ArrayList<News> news = new ArrayList<>();
        Iterator<JsonElement> itemsIterator = newsArray.iterator();

        while (itemsIterator.hasNext()) {
            JsonObject itemObject = itemsIterator.next().getAsJsonObject();
            itemObject.addProperty("netId", netId);
            itemObject.addProperty("accId", accId);
            news.add(context.deserialize(itemObject, News.class));
        }


        ArrayList<User> users = new ArrayList<>();
        Iterator<JsonElement> iteratorUsers = usersArray.iterator();

        while (iteratorUsers.hasNext()) {
            JsonObject itemObject = iteratorUsers.next().getAsJsonObject();
            itemObject.addProperty("netId", netId);
            itemObject.addProperty("my_uid", uid);
            users.add(context.deserialize(itemObject, User.class));
        }

        ArrayList<Group> groups = new ArrayList<>();
        Iterator<JsonElement> iteratorGroups = groupsArray.iterator();

        while (iteratorGroups.hasNext()) {
            JsonObject itemObject = iteratorGroups.next().getAsJsonObject();
            itemObject.addProperty("netId", netId);
            groups.add(context.deserialize(itemObject, Group.class));
        }


        NewsFeedResult result = new NewsFeedResult();
        result.setNetworkId(netId);
        result.setNewsList(news);
        result.setUsers(users);
        result.setGroups(groups);
        result.setPagingNext(pagingNext);
        // The cache is cleared only for a first page that returned news, meaning the request args
        // have no pagingNext and the news array is not empty. An empty first page keeps the cache,
        // and a page requested with pagingNext never clears it. This checks args, not the
        // top-level pagingNext read above.
        result.setNeedClearCache(newsArray.size() > 0 && !argsObject.has("pagingNext"));


        return result;
    }

}
