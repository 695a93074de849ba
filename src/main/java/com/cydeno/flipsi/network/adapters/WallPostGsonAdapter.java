/*
 * Turns one wall post JSON object into a WallPost. "netId" and "accId" are required and must be
 * injected by the caller; WallPostResultAdapter does this for each post. A post with no "id" gets
 * only those two values and the id "deleted_1". Otherwise core fields are read, integer flags
 * become booleans by comparing with 1, and two nested lists are built: repost history entries are
 * handed back to the context as WallPosts, and attachments as Attachments. Before delegating, the
 * network, account and this post's id are written into each nested object, and each attachment id
 * is made unique per post.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class WallPostGsonAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseWallPost(json, typeOfT, context);
	}

	public WallPost parseWallPost(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		WallPost wallPost = new WallPost();

		// Both values are read before the "id" check, so even a deleted post throws if the caller
		// forgot to inject them.
		int netId = jsonObject.get("netId").getAsInt();
		String accId = jsonObject.get("accId").getAsString();
		wallPost.setNetworkId(netId);
		wallPost.setAccountId(accId);

		// "id", "author", "date" and either "ownerGroup" or "owner" are required in this branch;
		// all other fields are optional and keep WallPost's defaults when absent.
		if (jsonObject.has("id")) {
			wallPost.setWpid(jsonObject.get("id").getAsString());
			LogUtils.log("WallPostGsonAdapter deserialize " + wallPost.getWpid());
			if (jsonObject.has("ownerGroup")) {
				wallPost.setOwner(jsonObject.get("ownerGroup").getAsString());
				wallPost.setGroup(true);
			} else {
				wallPost.setOwner(jsonObject.get("owner").getAsString());
			}
			wallPost.setAuthor(jsonObject.get("author").getAsString());
			if (jsonObject.has("signer"))
				wallPost.setSigner(jsonObject.get("signer").getAsString());
			wallPost.setDate(jsonObject.get("date").getAsLong());

			if (jsonObject.has("body"))
				wallPost.setBody(jsonObject.get("body").getAsString());

			if (jsonObject.has("comments"))
				wallPost.setComments(jsonObject.get("comments").getAsInt());
			if (jsonObject.has("likes"))
				wallPost.setLikes(jsonObject.get("likes").getAsInt());
			if (jsonObject.has("reposts"))
				wallPost.setReposts(jsonObject.get("reposts").getAsInt());
			if (jsonObject.has("liked")) {
				int liked = jsonObject.get("liked").getAsInt();
				wallPost.setLiked(liked == 1);
			}
			if (jsonObject.has("reposted")) {
				int reposted = jsonObject.get("reposted").getAsInt();
				wallPost.setReposted(reposted == 1);
			}
			if (jsonObject.has("pinned")) {
				int pinned = jsonObject.get("pinned").getAsInt();
				wallPost.setPinned(pinned == 1);
			}
			if (jsonObject.has("canComment")) {
				int canComment = jsonObject.get("canComment").getAsInt();
				wallPost.setCanComment(canComment == 1);
			}
			if (jsonObject.has("canLike")) {
				int canLike = jsonObject.get("canLike").getAsInt();
				wallPost.setCanLike(canLike == 1);
			}
			if (jsonObject.has("canRepost")) {
				int canRepost = jsonObject.get("canRepost").getAsInt();
				wallPost.setCanRepost(canRepost == 1);
			}
			if (jsonObject.has("canEdit")) {
				int canEdit = jsonObject.get("canEdit").getAsInt();
				wallPost.setCanEdit(canEdit == 1);
			}
			if (jsonObject.has("canDelete")) {
				int canDelete = jsonObject.get("canDelete").getAsInt();
				wallPost.setCanDelete(canDelete == 1);
			}
			if (jsonObject.has("canPin")) {
				int canPin = jsonObject.get("canPin").getAsInt();
				wallPost.setCanPin(canPin == 1);
			}
			if (jsonObject.has("system"))
				wallPost.setSystem(jsonObject.get("system").getAsInt());

			if (jsonObject.has("repostHistory")) {
				JsonArray repostHistoryRaw = jsonObject.getAsJsonArray("repostHistory");

				ArrayList<WallPost> repostHistory = new ArrayList<WallPost>();

				for (JsonElement element : repostHistoryRaw) {
					JsonObject objectItem = element.getAsJsonObject();
					int type = objectItem.get("type").getAsInt();
					// Entries with any other type are skipped, so the history list can be shorter
					// than the raw array, or empty.
					if (type == 1) { // only entries of type 1 are kept as reposts
						// Repost entries get the network, account and parent post id because the
						// WallPost deserializer requires "netId" and "accId", as read at the top
						// of this method.
						objectItem.addProperty("netId", netId);
						objectItem.addProperty("accId", accId);
						objectItem.addProperty("objId", wallPost.getWpid());
						repostHistory.add((WallPost) context.deserialize(objectItem, WallPost.class));
					}
				}

				wallPost.setRepostHistory(repostHistory);
			}

			if (jsonObject.has("attachments")) {
				JsonArray attachmentsRaw = jsonObject.getAsJsonArray("attachments");

				// The counter is 1-based and counts every attachment, not just those lacking an
				// id, so generated ids reflect position in the array.
				int cnt = 0;
				ArrayList<Attachment> attList = new ArrayList<Attachment>();

				for (JsonElement element : attachmentsRaw) {
					JsonObject attachmentItem = element.getAsJsonObject();
					attachmentItem.addProperty("netId", netId);
					attachmentItem.addProperty("accId", accId);
					attachmentItem.addProperty("objId", wallPost.getWpid());
					Attachment attachment = context.deserialize(attachmentItem, Attachment.class);
					cnt++;
					// Ids are suffixed with the post id to keep them distinct across posts: photo
					// "123" on post "77" becomes "123_77", and a third attachment with no id
					// becomes "unknown_77_3".
					if (attachment.getAttId() != null)
						attachment.setAttId(attachment.getAttId() + "_" + wallPost.getWpid());
					else
						attachment.setAttId("unknown_" + wallPost.getWpid() + "_" + cnt);

					attList.add(attachment);
				}

				wallPost.setAttachs(attList);
			}
		} else
			wallPost.setWpid("deleted_1");
		return wallPost;
	}

}
