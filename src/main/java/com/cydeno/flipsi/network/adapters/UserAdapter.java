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

    /**
     * id, netId and my_uid are read without a presence check. UserInfoResultAdapter adds netId and
     * my_uid to each user object before deserializing.
     */
    public User parseUser(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObj = json.l();
        final User user = new User();
        user.setUid(jsonObj.c("id").c());
        user.setNetworkId(jsonObj.c("netId").f());
        String myUid = jsonObj.c("my_uid").c();
        if (jsonObj.b("firstName")) user.setFirstName(jsonObj.c("firstName").c());
        if (jsonObj.b("lastName") && !jsonObj.c("lastName").k())
            user.setLastName(jsonObj.c("lastName").c());
        // online is true only for the value 1.
        if (jsonObj.b("online")) user.setOnline(jsonObj.c("online").f() == 1);
        if (jsonObj.b("image.s")) user.setPhotoUrl(jsonObj.c("image.s").c());
        if (jsonObj.b("image.m")) user.setPhotoUrlBig(jsonObj.c("image.m").c());
        if (jsonObj.b("lastSeen")) user.setLastSeen(jsonObj.c("lastSeen").e());
        if (jsonObj.b("isFavorite")) user.setFavorite(jsonObj.c("isFavorite").g());
        if (jsonObj.b("birthDay")) {
            String birthDayStr = jsonObj.c("birthDay").c();
            Date birthDayDate;
            // The date must be "yyyy-MM-dd", for example "1990-05-17". An unparseable value throws
            // IllegalArgumentException and aborts the whole user, not just this field.
            try {
                birthDayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(birthDayStr);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
            user.setBirthDay(birthDayDate);
        }
        // 0 is the default. Your own profile (id equal to my_uid) always gets 5, whatever
        // friendStatus the payload carries.
        int friendStatus = 0;
        if (user.getUid().equals(myUid)) {
            friendStatus = 5;
        } else if (jsonObj.b("friendStatus")) {
            friendStatus = jsonObj.c("friendStatus").f();
        }
        user.setFriendStatus(friendStatus);
        if (jsonObj.b("status")) user.setStatusMsg(jsonObj.c("status").c());

        if (jsonObj.b("nickname")) user.setNickName(jsonObj.c("nickname").c());
        if (jsonObj.b("phone")) user.setPhone(jsonObj.c("phone").c());

        // The "args" member only switches on the detail section. The detail and counter fields are
        // read from this same top-level object, not from inside "args".
        if (jsonObj.b("args")) {
            final DetailInfo detailInfo = new DetailInfo();
            if (jsonObj.b("about")) detailInfo.setAbout(jsonObj.c("about").c());
            if (jsonObj.b("sex")) detailInfo.setSex(jsonObj.c("sex").f());
            if (jsonObj.b("city")) detailInfo.setCity(jsonObj.c("city").c());
            if (jsonObj.b("country")) detailInfo.setCountry(jsonObj.c("country").c());
            if (jsonObj.b("interests")) detailInfo.setInterests(jsonObj.c("interests").c());
            if (jsonObj.b("music")) detailInfo.setMusic(jsonObj.c("music").c());
            if (jsonObj.b("movies")) detailInfo.setMovies(jsonObj.c("movies").c());
            if (jsonObj.b("tv")) detailInfo.setTv(jsonObj.c("tv").c());
            if (jsonObj.b("books")) detailInfo.setBooks(jsonObj.c("books").c());
            if (jsonObj.b("games")) detailInfo.setGames(jsonObj.c("games").c());
            if (jsonObj.b("emails")) {
                JsonArray emailsArr = jsonObj.c("emails").m();
                String[] emails = new String[emailsArr.a()];
                for (int i = 0; i < emailsArr.a(); i++) emails[i] = emailsArr.a(i).c();
                detailInfo.setEmails(emails);
            }
            if (jsonObj.b("sites")) {
                JsonArray sitesArr = jsonObj.c("sites").m();
                String[] sites = new String[sitesArr.a()];
                for (int i = 0; i < sitesArr.a(); i++) sites[i] = sitesArr.a(i).c();
                detailInfo.setSites(sites);
            }
            if (jsonObj.b("phones")) {
                JsonArray phonesArr = jsonObj.c("phones").m();
                String[] phones = new String[phonesArr.a()];
                // Each phones entry is an object, and only its "value" member is kept.
                for (int i = 0; i < phonesArr.a(); i++)
                    phones[i] = phonesArr.a(i).l().c("value").c();
                detailInfo.setPhones(phones);
            }

            final Counters counters = new Counters();
            if (jsonObj.b("count.albums")) counters.setAlbums(jsonObj.c("count.albums").f());
            if (jsonObj.b("count.videos")) counters.setVideos(jsonObj.c("count.videos").f());
            if (jsonObj.b("count.audios")) counters.setAudios(jsonObj.c("count.audios").f());
            if (jsonObj.b("count.friends")) counters.setFriends(jsonObj.c("count.friends").f());
            if (jsonObj.b("count.notes")) counters.setNotes(jsonObj.c("count.notes").f());
            if (jsonObj.b("count.photos")) counters.setPhotos(jsonObj.c("count.photos").f());
            if (jsonObj.b("count.taggedPhotos")) counters.setTaggedPhotos(jsonObj.c("count.taggedPhotos").f());
            if (jsonObj.b("count.taggedVideos")) counters.setTaggedVideos(jsonObj.c("count.taggedVideos").f());
            if (jsonObj.b("count.friendsOnline")) counters.setFriendsOnline(jsonObj.c("count.friendsOnline").f());
            if (jsonObj.b("count.friendsMutual")) counters.setFriendsMutual(jsonObj.c("count.friendsMutual").f());
            if (jsonObj.b("count.followers")) counters.setFollowers(jsonObj.c("count.followers").f());

            if (jsonObj.b("count.subscriptions")) counters.setSubscriptions(jsonObj.c("count.subscriptions").f());
            if (jsonObj.b("count.pages")) counters.setPages(jsonObj.c("count.pages").f());

            detailInfo.setCounters(counters);
            user.setDetailInfo(detailInfo);
        }

        // A user with netId 0 always ends with an empty DetailInfo, discarding any details parsed
        // above.
        if (user.getNetworkId() == 0) {
            user.setDetailInfo(new DetailInfo());
        }

        return user;
    }
}
