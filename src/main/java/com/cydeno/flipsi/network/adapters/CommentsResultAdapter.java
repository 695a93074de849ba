/*
 * Turns a page of comments for one object into a CommentsResult. The args object supplies the
 * network, object id, own uid, account and request offset. These are written into every comment
 * and user object before each goes back through the Gson context, so the Comment and User
 * deserializers can read them. Comments are then ordered by date, and the offset plus the number
 * parsed is compared with the server's count to decide whether more pages exist.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentsResultAdapter implements JsonDeserializer{

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseCommentsResult(je,type,jdc);
    }

    public CommentsResult parseCommentsResult(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        LogUtils.log("CommentsResultAdapter "+je);
        JsonObject jsonObject = je.getAsJsonObject();
        JsonObject argsJsonObject = jsonObject.getAsJsonObject("args");
        int netId = argsJsonObject.get("netId").getAsInt();
        String objId = argsJsonObject.get("objectId").getAsString();
        String my_uid = argsJsonObject.get("my_uid").getAsString();
        String accId = argsJsonObject.get("accId").getAsString();
        // offset is the number of comments already loaded before this page; it only feeds
        // loadCount below.
        int offset = argsJsonObject.get("offset").getAsInt();

        JsonArray commentsArray = jsonObject.getAsJsonArray("comments");
        ArrayList<Comment> commentArrayList = new ArrayList<Comment>();
        for (JsonElement comment: commentsArray){
            JsonObject commentJsonObject = comment.getAsJsonObject();
            commentJsonObject.addProperty("netId",netId);
            commentJsonObject.addProperty("objectId",objId);
            // Comments receive accId, which CommentAdapter passes on to their attachments.
            commentJsonObject.addProperty("accId",accId);
            Comment com = jdc.deserialize(commentJsonObject,Comment.class);
            // Null results are skipped, so the list can be shorter than the JSON array, and
            // loadCount shrinks with it.
            if (com!=null)
                commentArrayList.add(com);
        }
        // The order is ascending by date, oldest first. Collections.sort is stable, so comments
        // with equal dates keep their server order.
        sortByDate(commentArrayList);

        JsonArray usersArray = jsonObject.getAsJsonArray("users");
        ArrayList<User> userArrayList = new ArrayList<User>();
        for(JsonElement jsonElement:usersArray){
            JsonObject userJsonObject = jsonElement.getAsJsonObject();
            userJsonObject.addProperty("netId",netId);
            // Users receive the own uid under my_uid but no accId, unlike comments.
            userJsonObject.addProperty("my_uid",my_uid);
            User user = jdc.deserialize(userJsonObject,User.class);
            if (user!=null)
                userArrayList.add(user);
        }

        CommentsResult commentResult = new CommentsResult();
        commentResult.setNetworkId(netId);
        commentResult.setObjectId(objId);
        commentResult.setComments(commentArrayList);
        commentResult.setUsers(userArrayList);
        // count is required. Example: offset 20, 15 comments parsed and count 50 give loadCount 35
        // and hasMore true; with offset 40 and 10 comments, loadCount reaches 50 and hasMore is
        // false.
        int totalCount =  jsonObject.get("count").getAsInt();
        int loadedCount = offset + commentArrayList.size();
        commentResult.setTotalCount(totalCount);
        commentResult.setLoadCount(loadedCount);
        commentResult.setHasMore(loadedCount < totalCount);

        return commentResult;
    }

    private void sortByDate(ArrayList<Comment> commentArrayList) {

        // The raw Comparator casts both arguments to Comment, so the list must hold only Comment
        // instances.
        Collections.sort(commentArrayList, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByDate((Comment)o1,(Comment)o2);
            }
            public int compareByDate(Comment comment1,Comment comment2){
                // Comparing boxed Longs instead of subtracting the dates avoids overflow of the
                // difference.
                return Long.valueOf(comment1.getDate()).compareTo(Long.valueOf(comment2.getDate()));
            }
        });
    }
}
