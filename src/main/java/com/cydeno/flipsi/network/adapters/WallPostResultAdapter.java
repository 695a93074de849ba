/*
 * Parses a wall feed response holding three parallel arrays, "posts", "users" and "groups", plus
 * an "args" object. The values from "args" are written into each array element before it is passed
 * back to the Gson context: posts get "netId" and "accId", users get "netId" and "my_uid", groups
 * get only "netId". The three lists and the network id are then stored on a WallPostResult.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.WallPostResult;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class WallPostResultAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseWallPostResult(json, typeOfT, context);
	}

	public WallPostResult parseWallPostResult(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		LogUtils.log("WallPostResultAdapter " + json);
		
		JsonObject myObject = json.getAsJsonObject();

		// All three arrays and "args" are required; getAsJsonArray returns null for a missing key,
		// and iterating it then throws.
		JsonArray postsJsArr = myObject.getAsJsonArray("posts");
		JsonArray userJsArr = myObject.getAsJsonArray("users");
		JsonArray groupJsArr = myObject.getAsJsonArray("groups");
		JsonObject args = myObject.getAsJsonObject("args");

		int netId = args.get("netId").getAsInt();
		String my_uid = args.get("my_uid").getAsString();
		String accId = args.get("accId").getAsString();

		ArrayList<WallPost> postsList = new ArrayList<WallPost>();
		for (JsonElement element : postsJsArr) {
			JsonObject objectItem = element.getAsJsonObject();
			// WallPostGsonAdapter reads "netId" and "accId" before anything else, so these
			// injections must come before delegating.
			objectItem.addProperty("netId", netId);
			objectItem.addProperty("accId", accId);
			WallPost wallPost = context.deserialize(objectItem, WallPost.class);
			postsList.add(wallPost);
		}

		ArrayList<User> userList = new ArrayList<User>();
		for (JsonElement element : userJsArr) {
			JsonObject objectItem = element.getAsJsonObject();
			objectItem.addProperty("netId", netId);
			// Users receive "my_uid" in addition to "netId", while groups below receive only
			// "netId".
			objectItem.addProperty("my_uid", my_uid);
			userList.add((User) context.deserialize(objectItem, User.class));
		}

		ArrayList<Group> groupList = new ArrayList<Group>();
		for (JsonElement element : groupJsArr) {
			JsonObject objectItem = element.getAsJsonObject();
			objectItem.addProperty("netId", netId);
			groupList.add((Group) context.deserialize(objectItem, Group.class));
		}
		
		// Posts, users and groups are stored as separate lists; nothing here links a post to its
		// author or group entry.
		WallPostResult wallPostResult = new WallPostResult();
		wallPostResult.setNetworkId(netId);
		wallPostResult.setWallList(postsList);
		wallPostResult.setUsers(userList);
		wallPostResult.setGroups(groupList);
		
		return wallPostResult;
	}

}
