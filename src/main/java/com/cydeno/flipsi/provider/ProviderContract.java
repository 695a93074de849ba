/*
 * Defines the shared names for one content provider and its clients: an authority, a base content
 * URI, and 31 nested table classes. Each table class holds its table name, a content URI, a pair
 * of integer match codes, two MIME strings and its column-name constants. Every CONTENT_URI is
 * built by appending the table's path segment to BASE_CONTENT_URI, so all of them carry the same
 * authority. Each nested class implements BaseColumns, so each also has the inherited _ID and
 * _COUNT names. Column strings repeat across tables, and some constant names differ from the text
 * they hold, so callers should always use the constant and never retype the column name.
 */
package com.cydeno.flipsi.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/** Контракт для базы данных, содержит всю инфо о таблицах */
public class ProviderContract{

    /**
     * Every CONTENT_URI below carries this authority. ContentResolver sends a URI to the provider
     * registered under the identical authority string, so a change here must also be made where
     * the provider is registered, or none of these URIs will resolve.
     */
    public static final String AUTHORITY = "com.cydeno.flipsi.objects";

    /**
     * Built once with the content scheme and AUTHORITY and no path. Uri is immutable, so each
     * table class gets a new builder through buildUpon() and appends its own single segment, and
     * this base never changes.
     */
    public static final Uri BASE_CONTENT_URI = new Uri.Builder()
          .scheme(ContentResolver.SCHEME_CONTENT)
          .authority(AUTHORITY).build();

    /**
     * Codes 13 and 14 select this table. Its columns are mostly *_id names together with ATT_ID
     * and ATT_TYPE, and nothing shown here declares a key between them and the other tables.
     */
    public static class Attachment implements BaseColumns {
        public static final String TABLE = "attachment";

        /**
         * Every table class has such a pair: MANY is odd and ONE is MANY + 1, here 13 and 14.
         * Across all 31 classes the pairs cover 1 to 62 exactly once, so the codes never collide.
         * A new table would take 63 and 64 to keep that true.
         */
        public static final int CONTENT_URI_PATTERN_MANY = 13;
        public static final int CONTENT_URI_PATTERN_ONE = 14;

        /**
         * Holds the same string as TABLE, so the URI segment and the table name move together.
         * Renaming TABLE changes CONTENT_URI as well.
         */
        public static final String CONTENT_URI_PATH = TABLE;

        /**
         * MIMETYPE_TYPE is the table name. MIMETYPE_NAME on the next line is the same string in
         * every class, so only MIMETYPE_TYPE tells one table's type apart from another's.
         */
        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        /**
         * Resolves to the content scheme, authority AUTHORITY and the single path segment
         * attachment.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * Stored as account_id. Account.ACC_ID holds acc_id instead, so a selection that spans
         * both tables needs each class's own constant.
         */
        public static final String ACC_ID = "account_id";

        /**
         * Same column text as PendingMessage.MESSAGE_ID. A query that touches both tables must
         * qualify message_id with its table.
         */
        public static final String MESSAGE_ID = "message_id";
        public static final String AUDIO_ID = "audio_id";
        public static final String DOC_ID = "doc_id";
        /**
         * FWD_ID and FOREIGN_FWD_ID are separate columns. Only fwd_id shares its text with
         * FwdMessage.FWD_ID.
         */
        public static final String FWD_ID = "fwd_id";
        public static final String FOREIGN_FWD_ID = "foreign_fwd_id";
        public static final String GEO_ID = "geo_id";
        public static final String LINK_ID = "link_id";
        public static final String PHOTO_ID = "photo_id";
        public static final String ATT_ID = "att_id";
        public static final String ATT_TYPE = "att_type";
        public static final String STICKER_ID = "sticker_id";
        public static final String VIDEO_ID = "video_id";
        public static final String WALL_ID = "wall_id";
        public static final String WALLREPLY_ID = "wallreply_id";
        public static final String GIFT_ID = "gift_id";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 33 and 34 select this table, and CONTENT_URI ends in the segment account.
     */
    public static class Account implements BaseColumns {
        public static final String TABLE = "account";

        public static final int CONTENT_URI_PATTERN_MANY = 33;
        public static final int CONTENT_URI_PATTERN_ONE = 34;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * uid is also a column in User and Vip. A query that joins any of them must prefix uid
         * with the table name to avoid an ambiguous column.
         */
        public static final String UID = "uid";
        public static final String TOKEN_SECRET = "token_secret";
        public static final String GUID = "guid";
        public static final String AUTH_STRING = "auth_string";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String SESSION_HANDLE = "session_handle";
        public static final String EXPIRES_IN = "expires_in";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String NET_ID = "net_id";
        public static final String PASS = "pass";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String IS_ENABLED = "is_enabled";
        /**
         * Unlike every other ACC_ID or ACCOUNT_ID in this contract, this one holds acc_id, not
         * account_id.
         */
        public static final String ACC_ID = "acc_id";
        /**
         * Same column text as User.IS_VIP. The match is only by name, with no key linking the two.
         */
        public static final String IS_VIP="is_vip";
        public static final String IMAGE = "image";
    }

    /**
     * Codes 11 and 12 select this table. Several of its columns share text with Message and
     * MessageResult, for example message_result_id.
     */
    public static class User implements BaseColumns {
        public static final String TABLE = "user";

        public static final int CONTENT_URI_PATTERN_MANY = 11;
        public static final int CONTENT_URI_PATTERN_ONE = 12;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String UID = "uid";

        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String NICK_NAME = "nick_name";
        /**
         * photo_url and photo_url_big are also the strings behind Photo.IMAGE_M and Photo.IMAGE_L,
         * so those names overlap in any join with Photo.
         */
        public static final String PHOTO_URL = "photo_url";
        public static final String PHOTO_URL_BIG = "photo_url_big";
        public static final String MESSAGE_RESULT_ID = "message_result_id";
        /**
         * Holds dialog_id. Message.DIALOG_ID holds whith_id, so the two same-named constants do
         * not name the same column.
         */
        public static final String DIALOG_ID = "dialog_id";
        public static final String FRIENDS_RESULT_ID = "friends_result_id";
        public static final String BIRTHDAY = "birthday";
        public static final String FRIEND_STATUS = "friend_status";
        public static final String PHONE = "phone";
        public static final String YAHOO_GUID = "yahoo_guid";
        /**
         * network_id appears in nearly every table here. Each copy is a column of its own table,
         * so joins must qualify it.
         */
        public static final String NETWORK_ID = "network_id";
        public static final String IS_VIP="is_vip";
        public static final String IS_FAVORITE="is_favorite";
        public static final String IS_ONLINE = "is_online";
        public static final String STATUS_MSG = "status_msg";
        public static final String LAST_SEEN = "last_seen";
    }

    /**
     * Codes 9 and 10 select this table. MID and the columns below are addressed by name under
     * CONTENT_URI with the segment message.
     */
    public static class Message implements BaseColumns {
        public static final String TABLE = "message";

        public static final int CONTENT_URI_PATTERN_MANY = 9;
        public static final int CONTENT_URI_PATTERN_ONE = 10;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String MID = "mid";

        public static final String CREATE_TIME = "create_time";
        public static final String MESSAGE_RESULT_ID = "message_result_id";
        public static final String IS_OUT = "is_out";
        /**
         * The constant is DIALOG_ID but the column is whith_id, the same text as
         * MessageResult.WHITH_ID. Any selection written as raw text instead of through this
         * constant must use whith_id, not dialog_id.
         */
        public static final String DIALOG_ID = "whith_id";
        public static final String FROM_ID = "from_id";
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String STATE = "state";

        /**
         * Same column text as Dialog.IS_GROUP_CHAT. The two are separate columns in separate
         * tables.
         */
        public static final String IS_GROUP_CHAT = "is_group_chat";

        /**
         * lat and lon also exist in Geo. In this table they sit beside the message columns rather
         * than in a separate row.
         */
        public static final String LAT = "lat";
        public static final String LON = "lon";
        /**
         * Stored as account_id, like Dialog, Link and Geo, but unlike Account.ACC_ID.
         */
        public static final String ACC_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        /**
         * SYSTEM and the three SYSTEM_* columns after it are independent columns. WallPost.SYSTEM
         * uses the same text system.
         */
        public static final String SYSTEM = "system";
        public static final String SYSTEM_TITLE = "system_title";
        public static final String SYSTEM_USER_ID = "system_user_id";
        public static final String SYSTEM_USER_EMAIL = "system_user_email";
    }

    /**
     * Codes 7 and 8 select this table, the lowest pair after Content, Product and Bought.
     */
    public static class MessageResult implements BaseColumns {
        public static final String TABLE = "message_result";

        public static final int CONTENT_URI_PATTERN_MANY = 7;
        public static final int CONTENT_URI_PATTERN_ONE = 8;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * The table carries both dialog_id here and whith_id below as distinct columns. Writing to
         * one does not fill the other.
         */
        public static final String DIALOG_ID = "dialog_id";
        /** Количество загружаемых сообщений для чата */
        public static final String LOAD_COUNT = "load_count";
        public static final String HAS_MORE = "has_more";
        public static final String TOTAL_COUNT = "total_count";
        /**
         * Same text as Message.DIALOG_ID, the column name stored in the message table.
         */
        public static final String WHITH_ID = "whith_id";
        public static final String RESULT_CODE = "result_code";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 23 and 24 select this table, and CONTENT_URI ends in the segment dialog.
     */
    public static class Dialog implements BaseColumns {
        public static final String TABLE = "dialog";

        public static final int CONTENT_URI_PATTERN_MANY = 23;
        public static final int CONTENT_URI_PATTERN_ONE = 24;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String DIALOG_RESULT_ID = "dialog_result_id";
        public static final String IS_GROUP_CHAT = "is_group_chat";
        /**
         * did is also Document.DID. The match is only by name, so a query over both needs the
         * table name in front.
         */
        public static final String DID = "did";
        public static final String ADMIN_ID = "admin_id";
        /**
         * unread and UNSEEN are two separate columns, and neither constant is derived from the
         * other.
         */
        public static final String UNREAD = "unread";
        public static final String USERS_IDS = "users_ids";
        public static final String LAST_MESSAGE_ID = "last_message_id";
        public static final String LAST_MESSAGE_DATE = "last_message_date";
        public static final String NAME_CHAT = "name_chat";
        public static final String IS_FAVORITE = "is_favorite";
        public static final String UNSEEN = "unseen";
        public static final String IS_ARCHIVE = "is_archive";
        public static final String KICKED = "kicked";
        public static final String MY_ID = "my_id";
        /**
         * Stored as account_id, matching Message.ACC_ID, so the same account value can be used in
         * selections on either table.
         */
        public static final String ACC_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        public static final String IS_SILENT = "is_silent";
    }

    /**
     * Codes 21 and 22 select this table. Dialog.DIALOG_RESULT_ID is the only column shown
     * elsewhere whose name refers to it.
     */
    public static class DialogResult implements BaseColumns {
        public static final String TABLE = "dialog_result";

        public static final int CONTENT_URI_PATTERN_MANY = 21;
        public static final int CONTENT_URI_PATTERN_ONE = 22;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * TOTAL_COUNT, LOAD_COUNT and HAS_MORE use the same column text as in MessageResult and
         * AlbumResult, each in its own table.
         */
        public static final String TOTAL_COUNT = "total_count";
        public static final String LOAD_COUNT = "load_count";
        public static final String HAS_MORE = "has_more";

        public static final String LAST_DIALOG_DATE = "last_dialog_date";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 53 and 54 select this table. Its path segment and table name are both group.
     */
    public static class Group implements BaseColumns {
        public static final String TABLE = "group";

        public static final int CONTENT_URI_PATTERN_MANY = 53;
        public static final int CONTENT_URI_PATTERN_ONE = 54;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * Named ACCOUNT_ID rather than ACC_ID, but it holds the same text account_id as the ACC_ID
         * columns in Message and Dialog.
         */
        public static final String ACCOUNT_ID = "account_id";
        public static final String FOLLOWING = "following";
        public static final String FOLLOWERS = "followers";
        public static final String NETWORK_ID = "network_id";
        /**
         * gid is also the column text of Gift.GID and Geo.GID.
         */
        public static final String GID = "gid";
        public static final String CLOSED = "closed";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String IMAGE_S = "image_s";
        public static final String IMAGE_M = "image_m";
    }

    /**
     * Codes 19 and 20 select this table, and CONTENT_URI ends in the segment video.
     */
    public static class Video implements BaseColumns {
        public static final String TABLE = "video";

        public static final int CONTENT_URI_PATTERN_MANY = 19;
        public static final int CONTENT_URI_PATTERN_ONE = 20;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String VID = "vid";

        public static final String OWNER_GROUP = "owner_group";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String DURATION = "duration";
        /**
         * Here IMAGE_S, IMAGE_M and IMAGE_L hold image_s, image_m and image_l, which follows the
         * constant names. Photo maps the same constant names to photo_url_* text instead.
         */
        public static final String IMAGE_S = "image_s";
        public static final String IMAGE_M = "image_m";
        public static final String IMAGE_L = "image_l";
        public static final String DATE = "date";
        public static final String VIEWS = "views";
        public static final String COMMENTS = "comments";
        public static final String ACCESS_KEY = "access_key";
        public static final String PLAYER = "player";
        public static final String LIKES = "likes";
        public static final String LIKED = "liked";
        public static final String CAN_COMMENT = "can_comment";
        public static final String OWNER = "owner";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 39 and 40 select this table. It has only three columns besides the BaseColumns ones.
     */
    public static class Vip implements BaseColumns {
        public static final String TABLE = "vip";

        public static final int CONTENT_URI_PATTERN_MANY = 39;
        public static final int CONTENT_URI_PATTERN_ONE = 40;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * user_id and uid on the next line are two different columns, so filling one leaves the
         * other empty.
         */
        public static final String USER_ID = "user_id";
        public static final String UID = "uid";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 17 and 18 select this table, and CONTENT_URI ends in the segment audio.
     */
    public static class Audio implements BaseColumns {
        public static final String TABLE = "audio";

        public static final int CONTENT_URI_PATTERN_MANY = 17;
        public static final int CONTENT_URI_PATTERN_ONE = 18;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * aid is also Album.AID, so a query over both tables needs a table prefix.
         */
        public static final String AID = "aid";
        public static final String OWNER = "owner";
        public static final String ARTIST = "artist";
        public static final String TITLE = "title";
        public static final String DURATION = "duration";
        public static final String AUDIO_URL = "audio_url";
        /**
         * LYRICS_ID and LYRICS below are separate columns, and neither is computed from the other
         * here.
         */
        public static final String LYRICS_ID = "lyrics_id";
        public static final String ALBUM_ID = "album_id";
        public static final String NETWORK_ID = "network_id";
        public static final String LYRICS = "lyrics";
        /** Если скрывали от поиска */
        public static final String HIDE_ON_SEARCH = "hide_on_search";
        public static final String IS_GROUP = "is_group";
    }

    /**
     * Codes 15 and 16 select this table, and CONTENT_URI ends in the segment photo.
     */
    public static class Photo implements BaseColumns {
        public static final String TABLE = "photo";

        public static final int CONTENT_URI_PATTERN_MANY = 15;
        public static final int CONTENT_URI_PATTERN_ONE = 16;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String OWNER = "owner";
        public static final String ALBUM_ID = "album_id";

        /**
         * These four constant names do not follow their text: IMAGE_S holds photo_url_small,
         * IMAGE_M photo_url, IMAGE_L photo_url_big and IMAGE_XL photo_url_xbig. Go by the
         * constant, not by a guessed image_* name.
         */
        public static final String IMAGE_S = "photo_url_small";
        public static final String IMAGE_M = "photo_url";
        public static final String IMAGE_L = "photo_url_big";
        public static final String IMAGE_XL ="photo_url_xbig";

        /**
         * Unlike the four above, IMAGE_XS and IMAGE_XXL use the image_ prefix, so one size set
         * mixes two naming styles.
         */
        public static final String IMAGE_XS = "image_xs";
        public static final String IMAGE_XXL = "image_xxl";
        /**
         * pid is also Product.PID, so a join needs a table prefix.
         */
        public static final String PID = "pid";
        public static final String DATE = "date";
        public static final String COMMENTS = "comments";
        public static final String CAN_COMMENT = "can_comment";
        public static final String TAGS = "tags";
        public static final String ACCESS_KEY = "access_key";
        public static final String NETWORK_ID = "network_id";
        public static final String ALBUM_BASE_ID = "album_base_id";
        public static final String DESCRIPTION = "description";
        public static final String AUTHOR = "author";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String ATTACH_FILE = "attach_file";
        public static final String GEO = "geo";
        public static final String IS_STICKER = "is_sticker";
        public static final String CAN_REPOST = "can_repost";
        public static final String LIKED = "liked";
        public static final String LIKES = "likes";
        public static final String IS_GROUP = "is_group";
    }

    /**
     * Codes 27 and 28 select this table, and CONTENT_URI ends in the segment album.
     */
    public static class Album implements BaseColumns {
        public static final String TABLE = "album";

        public static final int CONTENT_URI_PATTERN_MANY = 27;
        public static final int CONTENT_URI_PATTERN_ONE = 28;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String AID = "aid";
        public static final String TITLE = "title";
        public static final String OWNER = "owner";
        public static final String THUMB_URL = "thumb_url";
        public static final String CREATE_DATE = "create_date";
        public static final String UPDATE_DATE = "update_date";
        public static final String DESCRIPTION = "description";
        /**
         * Holds album_result_id. AlbumResult itself declares no column that refers back to it.
         */
        public static final String ALBUM_RESULT_ID = "album_result_id";
        public static final String SIZE = "size";
        public static final String PRIVACY = "privacy";
        public static final String COMMENT_PRIVACY = "comment_privacy";
        public static final String IS_GROUP = "is_group";
        public static final String CAN_UPLOAD = "can_upload";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 25 and 26 select this table. Its columns mirror the paging columns of DialogResult and
     * MessageResult.
     */
    public static class AlbumResult implements BaseColumns {
        public static final String TABLE = "album_result";

        public static final int CONTENT_URI_PATTERN_MANY = 25;
        public static final int CONTENT_URI_PATTERN_ONE = 26;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
        public static final String TOTAL_COUNT = "total_count";
        /** Количество загруженных c сервера */
        public static final String LOAD_COUNT = "load_count";
        public static final String HAS_MORE = "has_more";
        public static final String LAST_ALBUM_DATE = "last_album_date";
    }

    /**
     * Codes 29 and 30 select this table. Its table and path segment are multiuser, with no
     * separator, while the class name is MultiUser.
     */
    public static class MultiUser implements BaseColumns {
        public static final String TABLE = "multiuser";

        public static final int CONTENT_URI_PATTERN_MANY = 29;
        public static final int CONTENT_URI_PATTERN_ONE = 30;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String NAME = "name";
        public static final String EMAIL = "email";
    }

    /**
     * Codes 31 and 32 select this table, and only two columns are declared beside _ID and _COUNT.
     */
    public static class FriendsResult implements BaseColumns {
        public static final String TABLE = "friends_result";

        public static final int CONTENT_URI_PATTERN_MANY = 31;
        public static final int CONTENT_URI_PATTERN_ONE = 32;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
        public static final String TOTAL_COUNT = "total_count";
    }

    /**
     * Codes 43 and 44 select this table, and CONTENT_URI ends in the segment sticker.
     */
    public static class Sticker implements BaseColumns {
        public static final String TABLE = "sticker";

        public static final int CONTENT_URI_PATTERN_MANY = 43;
        public static final int CONTENT_URI_PATTERN_ONE = 44;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String SID = "sid";
        /**
         * product_id here is a different string from Product.PID, which holds pid.
         */
        public static final String PRODUCT_ID = "product_id";
        public static final String IMAGE_M = "image_m";
        public static final String IMAGE_S = "image_s";
        public static final String IMAGE_XS = "image_xs";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String IMAGE_FILE = "image_file";
        public static final String NETWORK_ID = "network_id";
    }

    /**
     * Codes 41 and 42 select this table. It declares four columns.
     */
    public static class Gift implements BaseColumns {
        public static final String TABLE = "gift";

        public static final int CONTENT_URI_PATTERN_MANY = 41;
        public static final int CONTENT_URI_PATTERN_ONE = 42;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
        public static final String GID = "gid";
        public static final String IMAGE_S = "image_s";
        public static final String IMAGE_M = "image_m";
    }

    /**
     * Codes 45 and 46 select this table. TABLE and the path segment are wallPost, with a capital
     * P. URI paths compare case-sensitively, so that spelling must be kept exactly.
     */
    public static class WallPost implements BaseColumns {
        public static final String TABLE = "wallPost";

        public static final int CONTENT_URI_PATTERN_MANY = 45;
        public static final int CONTENT_URI_PATTERN_ONE = 46;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        /**
         * wpid is this table's own column, and nothing shown here links it to Attachment.WALL_ID
         * or News.WALL_ID.
         */
        public static final String WPID = "wpid";

        public static final String ACCOUNT_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        public static final String IS_GROUP = "is_group";
        public static final String SYSTEM = "system";
        public static final String AUTHOR = "author";
        public static final String SIGNER = "signer";
        public static final String OWNER = "owner";
        public static final String DATE = "date";
        public static final String BODY = "body";
        public static final String PINNED = "pinned";
        public static final String COMMENTS = "comments";
        public static final String REPOST_HISTORY = "repost_history";
        public static final String CAN_EDIT = "can_edit";
        public static final String CAN_DELETE = "can_delete";
        public static final String CAN_COMMENT = "can_comment";
        public static final String CAN_REPOST = "can_repost";
        public static final String CAN_PIN = "can_pin";
        public static final String CAN_LIKE = "can_like";
        public static final String LIKED = "liked";
        public static final String LIKES = "likes";
        public static final String REPOSTED = "reposted";
        public static final String REPOSTS = "reposts";
    }

    /**
     * Codes 47 and 48 select this table. Its table name wallReply is mixed case, as in WallPost.
     */
    public static class WallReply implements BaseColumns {
        public static final String TABLE = "wallReply";

        public static final int CONTENT_URI_PATTERN_MANY = 47;
        public static final int CONTENT_URI_PATTERN_ONE = 48;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String WRID = "wrid";
        public static final String ACCOUNT_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        public static final String IS_GROUP = "is_group";
        public static final String OWNER = "owner";
        public static final String AUTHOR = "author";
        /**
         * POST, REPLY_TO, REPLY_TO_COMMENT and REPLY_TO_GROUP are plain columns. This contract
         * declares no constraint tying them to WallPost or to other rows.
         */
        public static final String POST = "post";
        public static final String DATE = "date";
        public static final String BODY = "body";
        public static final String REPLY_TO = "reply_to";
        public static final String REPLY_TO_COMMENT = "reply_to_comment";
        public static final String REPLY_TO_GROUP = "reply_to_group";
        public static final String CAN_EDIT = "can_edit";
        public static final String CAN_LIKE = "can_like";
        public static final String LIKES = "likes";
        public static final String LIKED = "liked";
    }

	/**
	 * Codes 49 and 50 select this table, and the table name is pending_message.
	 */
	public static class PendingMessage implements BaseColumns
	{
		public static final String TABLE = "pending_message";

        public static final int CONTENT_URI_PATTERN_MANY = 49;
        public static final int CONTENT_URI_PATTERN_ONE = 50;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        /**
         * Appends TABLE directly, not CONTENT_URI_PATH. The two are equal, so the URI matches the
         * other classes, but a change made only to CONTENT_URI_PATH would not move this URI.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
			TABLE).build();

		public static final String MESSAGE_ID = "message_id";
		/**
		 * try_count and reason are columns of this table only. No other class declares them.
		 */
		public static final String TRY_COUNT = "try_count";
		public static final String NETWORK_ID = "network_id";
		public static final String REASON = "reason";
	}

	/**
	 * Codes 51 and 52 select this table. It has only NETWORK_ID and PAGING_NEXT beside the
	 * BaseColumns names.
	 */
	public static class NewsFeedResult implements BaseColumns {
        public static final String TABLE = "news_feed_result";

        public static final int CONTENT_URI_PATTERN_MANY = 51;
        public static final int CONTENT_URI_PATTERN_ONE = 52;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
        public static final String PAGING_NEXT = "paging_next";
    }

	/**
	 * Codes 55 and 56 select this table, and CONTENT_URI ends in the segment news.
	 */
	public static class News implements BaseColumns {
        public static final String TABLE = "news";

        public static final int CONTENT_URI_PATTERN_MANY = 55;
        public static final int CONTENT_URI_PATTERN_ONE = 56;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
        public static final String TYPE = "type";
        /**
         * wall_id is the same text as Attachment.WALL_ID, so queries over both must name the
         * table.
         */
        public static final String WALL_ID = "wall_id";
        public static final String CREATE_DATE = "create_date";
        public static final String NID = "nid";
    }

	/**
	 * Codes 59 and 60 select this table, and CONTENT_URI ends in the segment link.
	 */
	public static class Link implements BaseColumns {
        public static final String TABLE = "link";

        public static final int CONTENT_URI_PATTERN_MANY = 59;
        public static final int CONTENT_URI_PATTERN_ONE = 60;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String LID = "lid";
        public static final String ACC_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String IMAGE = "image";
        /**
         * The constant is DESCRIPTION but the text is descr, as in Product.DESCRIPTION and
         * Geo.DESCR. Video, Photo and Album use description instead.
         */
        public static final String DESCRIPTION = "descr";
    }

	/**
	 * Codes 61 and 62 select this table, the highest pair in the contract.
	 */
	public static class Geo implements BaseColumns {
        public static final String TABLE = "geo";

        public static final int CONTENT_URI_PATTERN_MANY = 61;
        public static final int CONTENT_URI_PATTERN_ONE = 62;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String GID = "gid";
        public static final String ACC_ID = "account_id";
        public static final String NETWORK_ID = "network_id";
        public static final String LAT = "lat";
        public static final String LON = "lon";
        public static final String DESCR = "descr";
    }

	/**
	 * Codes 3 and 4 select this table, and CONTENT_URI ends in the segment product.
	 */
	public static class Product implements BaseColumns {
        public static final String TABLE = "product";

        public static final int CONTENT_URI_PATTERN_MANY = 3;
        public static final int CONTENT_URI_PATTERN_ONE = 4;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(CONTENT_URI_PATH).build();

        public static final String PID = "pid";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String TYPE_NAME = "type_name";
        public static final String PRICE = "price";
        public static final String DESCRIPTION = "descr";
        public static final String RATIO = "ratio";
        public static final String ICON = "icon";
        public static final String ICON_S = "icon_s";
        public static final String PREVIEW = "preview";
        /**
         * content_id sits next to IS_LOADED and IS_BOUGHT. The Content and Bought classes declare
         * no column with matching text.
         */
        public static final String CONTENT_ID = "content_id";
        public static final String IS_LOADED = "is_loaded";
        public static final String IS_BOUGHT = "is_bought";
        public static final String CREATE_DATE = "create_date";
        public static final String TAB_ICON_ACT = "tab_icon_act";
        public static final String TAB_ICON_INACT = "tab_icon_inact";
        /**
         * SUBSCR_TO and NEED_SUBSCR use the same text as the two Bought columns of the same names.
         */
        public static final String SUBSCR_TO = "subscr_to";
        public static final String NEED_SUBSCR = "need_subscr";
    }

	/**
	 * Codes 1 and 2, the lowest pair, select this table. Its only declared column besides _ID and
	 * _COUNT is BALANCE.
	 */
	public static class Content implements BaseColumns {
        public static final String TABLE = "content";

        public static final int CONTENT_URI_PATTERN_MANY = 1;
        public static final int CONTENT_URI_PATTERN_ONE = 2;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String BALANCE = "balance";
    }

	/**
	 * Codes 5 and 6 select this table, and CONTENT_URI ends in the segment bought.
	 */
	public static class Bought implements BaseColumns {
        public static final String TABLE = "bought";

        public static final int CONTENT_URI_PATTERN_MANY = 5;
        public static final int CONTENT_URI_PATTERN_ONE = 6;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String NAME = "name";
        public static final String SUBSCR_TO = "subscr_to";
        public static final String NEED_SUBSCR = "need_subscr";
    }

	/**
	 * Codes 57 and 58 select this table. Its table name and path segment are wall_get_result,
	 * which does not follow the class name, so the class name cannot be used to rebuild the URI.
	 */
	public static class WallPostResult implements BaseColumns {
        public static final String TABLE = "wall_get_result";

        public static final int CONTENT_URI_PATTERN_MANY = 57;
        public static final int CONTENT_URI_PATTERN_ONE = 58;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        public static final String NETWORK_ID = "network_id";
    }

	/**
	 * Codes 35 and 36 select this table, and CONTENT_URI ends in the segment document.
	 */
	public static class Document implements BaseColumns {
        public static final String TABLE = "document";

        public static final int CONTENT_URI_PATTERN_MANY = 35;
        public static final int CONTENT_URI_PATTERN_ONE = 36;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        /**
         * did is also Dialog.DID, so a query that joins the two tables must qualify the column.
         */
        public static final String DID = "did";
        public static final String OWNER = "owner";
        public static final String ACCESS_KEY = "access_key";
        public static final String TITLE = "title";
        public static final String SIZE = "size";
        public static final String EXT = "ext";
        public static final String FILE = "file";
        public static final String THUMB = "thumb";
        public static final String IS_GROUP = "is_group";
        public static final String NETWORK_ID = "network_id";
    }

	/**
	 * Codes 37 and 38 select this table. Its table name fwdMessage is mixed case, and the URI
	 * segment keeps that case.
	 */
	public static class FwdMessage implements BaseColumns {
        public static final String TABLE = "fwdMessage";

        public static final int CONTENT_URI_PATTERN_MANY = 37;
        public static final int CONTENT_URI_PATTERN_ONE = 38;

        public static final String CONTENT_URI_PATH = TABLE;

        public static final String MIMETYPE_TYPE = TABLE;
        public static final String MIMETYPE_NAME = "com.cydeno.flipsi.objects.provider";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(CONTENT_URI_PATH).build();

        /**
         * fwd_id is the same text as Attachment.FWD_ID, so a join between the two tables needs
         * table prefixes.
         */
        public static final String FWD_ID = "fwd_id";
        public static final String FROM_ID = "from_id";
        public static final String CREATE_TIME = "create_time";
        public static final String BODY = "body";
        public static final String NETWORK_ID = "network_id";
    }
}
