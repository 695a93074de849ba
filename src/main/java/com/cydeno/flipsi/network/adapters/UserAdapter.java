/*
 * Gson deserializer that builds a User from one flat JSON object, where every field, including
 * detail fields and counters, sits at the top level. It requires id, netId and my_uid;
 * UserInfoResultAdapter adds the last two to each object before delegating here. A DetailInfo with
 * Counters is built only when an "args" key exists. Users on network 0 always end up with an empty
 * DetailInfo.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Counters;
import com.cydeno.flipsi.objects.DetailInfo;
import com.cydeno.flipsi.objects.User;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseUser(json, typeOfT, context);
    }

    public User parseUser(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObj = json.getAsJsonObject();
        final User user = new User();
        // These three keys are required. my_uid is used only to decide below whether this user is
        // the current user.
        user.setUid(jsonObj.get("id").getAsString());
        user.setNetworkId(jsonObj.get("netId").getAsInt());
        String myUid = jsonObj.get("my_uid").getAsString();
        if (jsonObj.has("firstName")) user.setFirstName(jsonObj.get("firstName").getAsString());
        // Only lastName is checked against JSON null; a null in firstName or the other optional
        // fields makes getAs... throw.
        if (jsonObj.has("lastName") && !jsonObj.get("lastName").isJsonNull())
            user.setLastName(jsonObj.get("lastName").getAsString());
        if (jsonObj.has("online")) user.setOnline(jsonObj.get("online").getAsInt() == 1);
        if (jsonObj.has("image.s")) user.setPhotoUrl(jsonObj.get("image.s").getAsString());
        if (jsonObj.has("image.m")) user.setPhotoUrlBig(jsonObj.get("image.m").getAsString());
        if (jsonObj.has("lastSeen")) user.setLastSeen(jsonObj.get("lastSeen").getAsLong());
        if (jsonObj.has("isFavorite")) user.setFavorite(jsonObj.get("isFavorite").getAsBoolean());
        if (jsonObj.has("birthDay")) {
            String birthDayStr = jsonObj.get("birthDay").getAsString();
            Date birthDayDate;
            try {
                // Expects "yyyy-MM-dd", for example "1990-05-17", parsed in the default time zone.
                // The format is lenient by default, so "1990-13-01" rolls over to 1991-01-01. A
                // string that cannot be parsed at all becomes an IllegalArgumentException.
                birthDayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(birthDayStr);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
            user.setBirthDay(birthDayDate);
        }
        // Precedence: matching my_uid gives IS_ME even if friendStatus is present, otherwise the
        // server's friendStatus is used, otherwise UNKNOWN.
        int friendStatus = User.UNKNOWN;
        if (user.getUid().equals(myUid)) {
            friendStatus = User.IS_ME;
        } else if (jsonObj.has("friendStatus")) {
            friendStatus = jsonObj.get("friendStatus").getAsInt();
        }
        user.setFriendStatus(friendStatus);
        if (jsonObj.has("status")) user.setStatusMsg(jsonObj.get("status").getAsString());

        if (jsonObj.has("nickname")) user.setNickName(jsonObj.get("nickname").getAsString());
        if (jsonObj.has("phone")) user.setPhone(jsonObj.get("phone").getAsString());

        // "args" only gates this block. The detail keys are still read from the top-level object,
        // not from inside args.
        if (jsonObj.has("args")) {
            final DetailInfo detailInfo = new DetailInfo();
            if (jsonObj.has("about")) detailInfo.setAbout(jsonObj.get("about").getAsString());
            if (jsonObj.has("sex")) detailInfo.setSex(jsonObj.get("sex").getAsInt());
            if (jsonObj.has("city")) detailInfo.setCity(jsonObj.get("city").getAsString());
            if (jsonObj.has("country")) detailInfo.setCountry(jsonObj.get("country").getAsString());
            if (jsonObj.has("interests")) detailInfo.setInterests(jsonObj.get("interests").getAsString());
            if (jsonObj.has("music")) detailInfo.setMusic(jsonObj.get("music").getAsString());
            if (jsonObj.has("movies")) detailInfo.setMovies(jsonObj.get("movies").getAsString());
            if (jsonObj.has("tv")) detailInfo.setTv(jsonObj.get("tv").getAsString());
            if (jsonObj.has("books")) detailInfo.setBooks(jsonObj.get("books").getAsString());
            if (jsonObj.has("games")) detailInfo.setGames(jsonObj.get("games").getAsString());
            if (jsonObj.has("emails")) {
                JsonArray emailsArr = jsonObj.get("emails").getAsJsonArray();
                String[] emails = new String[emailsArr.size()];
                for (int i = 0; i < emailsArr.size(); i++) emails[i] = emailsArr.get(i).getAsString();
                detailInfo.setEmails(emails);
            }
            if (jsonObj.has("sites")) {
                JsonArray sitesArr = jsonObj.get("sites").getAsJsonArray();
                String[] sites = new String[sitesArr.size()];
                for (int i = 0; i < sitesArr.size(); i++) sites[i] = sitesArr.get(i).getAsString();
                detailInfo.setSites(sites);
            }
            if (jsonObj.has("phones")) {
                JsonArray phonesArr = jsonObj.get("phones").getAsJsonArray();
                String[] phones = new String[phonesArr.size()];
                // Each phones entry must be an object with a "value" string; only that value is
                // kept.
                for (int i = 0; i < phonesArr.size(); i++)
                    phones[i] = phonesArr.get(i).getAsJsonObject().get("value").getAsString();
                detailInfo.setPhones(phones);
            }

            final Counters counters = new Counters();
            // Counter keys are dotted top-level names, and any that are missing keep whatever
            // default Counters has.
            if (jsonObj.has("count.albums")) counters.setAlbums(jsonObj.get("count.albums").getAsInt());
            if (jsonObj.has("count.videos")) counters.setVideos(jsonObj.get("count.videos").getAsInt());
            if (jsonObj.has("count.audios")) counters.setAudios(jsonObj.get("count.audios").getAsInt());
            if (jsonObj.has("count.friends")) counters.setFriends(jsonObj.get("count.friends").getAsInt());
            if (jsonObj.has("count.notes")) counters.setNotes(jsonObj.get("count.notes").getAsInt());
            if (jsonObj.has("count.photos")) counters.setPhotos(jsonObj.get("count.photos").getAsInt());
            if (jsonObj.has("count.taggedPhotos")) counters.setTaggedPhotos(jsonObj.get("count.taggedPhotos").getAsInt());
            if (jsonObj.has("count.taggedVideos")) counters.setTaggedVideos(jsonObj.get("count.taggedVideos").getAsInt());
            if (jsonObj.has("count.friendsOnline")) counters.setFriendsOnline(jsonObj.get("count.friendsOnline").getAsInt());
            if (jsonObj.has("count.friendsMutual")) counters.setFriendsMutual(jsonObj.get("count.friendsMutual").getAsInt());
            if (jsonObj.has("count.followers")) counters.setFollowers(jsonObj.get("count.followers").getAsInt());

            if (jsonObj.has("count.subscriptions")) counters.setSubscriptions(jsonObj.get("count.subscriptions").getAsInt());
            if (jsonObj.has("count.pages")) counters.setPages(jsonObj.get("count.pages").getAsInt());

            detailInfo.setCounters(counters);
            user.setDetailInfo(detailInfo);
        }

        // For network 0 this replaces any DetailInfo built above with a fresh empty one, so
        // args-driven details are discarded for that network.
        if (user.getNetworkId() == 0) {
            user.setDetailInfo(new DetailInfo());
        }

        return user;
    }
}
