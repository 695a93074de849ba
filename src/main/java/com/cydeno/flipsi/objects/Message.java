/*
 * Holds one chat message as an ORMLite row in the "message" table and as an Android Parcelable,
 * with its attachments loaded eagerly as a foreign collection. Parceling writes and reads the
 * fields in one fixed order, using flag bytes for the optional attachment list and the optional
 * system block. setBodyAndFindImageUrl must run off the main thread: it sends a HEAD request for
 * each link in the text, turns an image link into a photo attachment and removes that link from
 * the body. equals and hashCode compare identity fields plus the attachment count, and
 * getStateResId maps a state code to a drawable.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.database.dao.MessageDao;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@DatabaseTable(daoClass = MessageDao.class, tableName = "message")
@AdditionalAnnotation.Contract(contractClassName="com.cydeno.flipsi.provider.ProviderContract$Message")
public class Message implements Parcelable, Cloneable {
    /**
     * Codes for the nullable system column; a null system marks a message with no system block,
     * which the parcel code relies on.
     */
    public static final int SYSTEM_UNKNOWN = -1;
    public static final int SYSTEM_IGNORE = 0;
    public static final int SYSTEM_CHAT_CREATED = 1;
    public static final int SYSTEM_TITLE_CHANGED = 2;
    public static final int SYSTEM_USER_ADD = 3;
    public static final int SYSTEM_USER_DEL = 4;
    public static final int SYSTEM_NO = -5;

    /**
     * Assigned by the database and not written to the parcel, so a message rebuilt from a Parcel
     * has _id 0.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * Loaded automatically whenever the message row is read; it is not parceled, so an unparceled
     * copy has it null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "message_result_id")
    private MessageResult msgRes;
    @DatabaseField(columnName = "mid")
    private String mid;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "account_id")
    private String accId;
    @DatabaseField(columnName = "from_id")
    private String fromId;
    /**
     * The stored column name "whith_id" must stay as written, because it is the column this field
     * maps to in existing tables.
     */
    @DatabaseField(columnName = "whith_id")
    private String dialogId;
    @DatabaseField(columnName = "title")
    private String title;
    /**
     * Starts as "" so a new message never has a null body, though setBody or a parcel can still
     * put null here.
     */
    @DatabaseField(columnName = "body")
    private String body = "";
    @DatabaseField(columnName = "create_time")
    private long createTime;
    @DatabaseField(columnName = "is_out")
    private boolean isOutbox;
    @DatabaseField(columnName = "is_group_chat")
    private boolean isGroupChat;
    @DatabaseField(columnName = "state")
    private int state;

    /**
     * Loaded eagerly with the message, so attachments are there without a separate query.
     */
    @ForeignCollectionField(maxEagerLevel = 99, eager = true)
    private Collection<Attachment> attachs;

    @DatabaseField(columnName = "lat")
    private String lat;
    @DatabaseField(columnName = "lon")
    private String lon;

    /**
     * An Integer rather than an int so that null can mean "no system block"; writeToParcel uses
     * that null test as its flag.
     */
    @DatabaseField(columnName = "system")
    private Integer system;
    @DatabaseField(columnName = "system_title")
    private String systemTitle;
    @DatabaseField(columnName = "system_user_id")
    private String systemUserId;
    @DatabaseField(columnName = "system_user_email")
    private String systemUserEmail;

    public Message() {
    }

    /**
     * Gives ArrayList<Message> a named class.
     */
    public static class List extends ArrayList<Message> {

    }

    public String getId() {
        return mid;
    }

    public void setId(String id) {
        this.mid = id;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String sender) {
        this.fromId = sender;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long date) {
        this.createTime = date;
    }

    public boolean isOutbox() {
        return isOutbox;
    }

    public void setOutbox(boolean isMyMessage) {
        this.isOutbox = isMyMessage;
    }

    /**
     * The local database row id, separate from getId, which returns mid.
     */
    public int getBaseId() {
        return _id;
    }

    public void setBaseId(int _id) {
        this._id = _id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match Message(Parcel) field for field; any change to one side must
     * be made on the other, or every later field is read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mid);
        dest.writeInt(networkId);
        dest.writeString(accId);
        dest.writeString(fromId);
        dest.writeString(dialogId);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeLong(createTime);
        dest.writeByte((byte) (isOutbox ? 1 : 0));
        dest.writeByte((byte) (isGroupChat ? 1 : 0));
        dest.writeInt(state);
        // A presence byte lets a null collection come back as null rather than as an empty list.
        if (attachs != null) {
            dest.writeByte((byte) 1);
            // Copied into an ArrayList because writeTypedList takes a List, while attachs is only
            // a Collection.
            dest.writeTypedList(new ArrayList<Attachment>(attachs));
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeString(lat);
        dest.writeString(lon);
        // The four system fields are written together only when system is non-null, so they are
        // read back, or left null, as a group.
        if (system != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(system);
            dest.writeString(systemTitle);
            dest.writeString(systemUserId);
            dest.writeString(systemUserEmail);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads the same sequence that writeToParcel writes.
     */
    private Message(Parcel in) {
        mid = in.readString();
        networkId = in.readInt();
        accId = in.readString();
        fromId = in.readString();
        dialogId = in.readString();
        title = in.readString();
        body = in.readString();
        createTime = in.readLong();
        isOutbox = in.readByte() != 0x00;
        isGroupChat = in.readByte() != 0x00;
        state = in.readInt();
        if (in.readByte() == 0x01) {
            attachs = new ArrayList<Attachment>();
            // The raw cast is needed because attachs is declared as a Collection; it was just set
            // to an ArrayList, so the cast always succeeds.
            in.readTypedList((ArrayList) attachs, Attachment.CREATOR);
        } else {
            attachs = null;
        }
        lat = in.readString();
        lon = in.readString();

        if (in.readByte() == 0x01) {
            system = in.readInt();
            systemTitle = in.readString();
            systemUserId = in.readString();
            systemUserEmail = in.readString();
        } else {
            system = null;
            systemTitle = null;
            systemUserId = null;
            systemUserEmail = null;
        }
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int netId) {
        this.networkId = netId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public boolean isGroupChat() {
        return isGroupChat;
    }

    public void setGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Delivery states of a message; getStateResId gives the icon for each.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_SENDING = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_DELIVERED = 2;
    public static final int STATE_READ = 3;

    /**
     * Returns a fresh copy, so changes to the returned list do not reach the message; null stays
     * null. hashCode, equals and toString call this too, so each of them builds a copy.
     */
    public Collection<Attachment> getAttachs() {
        return (attachs != null) ? new ArrayList<Attachment>(attachs) : null;
    }

    public void setAttachs(Collection<Attachment> attachments) {
        this.attachs = attachments;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSystem() {
        return system;
    }

    public void setSystem(Integer system) {
        this.system = system;
    }

    public String getSystemTitle() {
        return systemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        this.systemTitle = systemTitle;
    }

    public String getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    public String getSystemUserEmail() {
        return systemUserEmail;
    }

    public void setSystemUserEmail(String systemUserEmail) {
        this.systemUserEmail = systemUserEmail;
    }

    /**
     * Finds each http or https link in str, asks the server for its content type, and for an image
     * link sets a photo attachment that uses this message's network id and mid as its ids, then
     * removes the link from the text. Whatever is left becomes the body. It blocks on the network
     * once per link, hence the main-thread check.
     */
    public void setBodyAndFindImageUrl(String str) {
        LogUtils.assertNotOnMainThread("Message setBodyAndFindImageUrl", false);

        Pattern pattern = Pattern.compile(patternRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            // Group 1 starts where the match starts, so this is the whole matched link.
            String res = str.substring(matcher.start(1), matcher.end());
            // HEAD request to check whether the link points to an image
            Request request = new Request.Builder().url(res).get().head().build();
            boolean isImageUrl = false;
            try {
                Response response = new OkHttpClient().newCall(request).execute();
                String contentType = response.body().contentType().toString();
                // A content type such as "image/png" contains "image", which makes the link an
                // image; on any caught network error the flag stays false and the link stays in
                // the text.
                isImageUrl = contentType.contains("image");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isImageUrl) {
                ArrayList<Attachment> attachments = new ArrayList<>();
                Attachment attachment = new Attachment();
                attachment.setNetId(getNetworkId());
                attachment.setAttId(getId());
                attachment.setType(Attachment.TYPE_PHOTO);
                Photo photo = new Photo();
                photo.setNetworkId(getNetworkId());
                photo.setPid(getId());
                photo.setImage_m(res);
                photo.setImage_l(res);
                attachment.setPhoto(photo);
                attachments.add(attachment);
                setAttachs(attachments);
                // Removes every occurrence of the link; the matcher still walks the original
                // string, so later matches are not shifted by this removal.
                str = str.replace(res, "");
            }
        }
        setBody(str);
    }

    private static final String patternRegex = "((https?):(\\/\\/)+[\\w\\d:&#@%/;$()~_?+-=\\.]*)";

    /**
     * Sorts in place, newest first: messages with createTime 5 and 9 come out in the order 9, 5.
     */
    public static void sortMessages(ArrayList<Message> msgs) {
        Collections.sort(msgs, new Comparator<Message>() {
            public int compare(Message lhs, Message rhs) {
                Long time1 = lhs.getCreateTime();
                Long time2 = rhs.getCreateTime();
                return time2.compareTo(time1);
            }
        });
    }

    /**
     * A shallow copy: the clone shares the attachs collection and the msgRes object with the
     * original.
     */
    @Override
    public Message clone() throws CloneNotSupportedException {
        return (Message) super.clone();
    }

    /**
     * Built from the same fields as equals, so equal messages get equal hashes. Title, body, time
     * and state are left out, and attachments add only their count.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dialogId == null) ? 0 : dialogId.hashCode());
        result = prime * result + ((accId == null) ? 0 : accId.hashCode());
        result = prime * result + ((fromId == null) ? 0 : fromId.hashCode());
        result = prime * result + (isGroupChat ? 1231 : 1237);
        result = prime * result + (isOutbox ? 1231 : 1237);
        result = prime * result + ((mid == null) ? 0 : mid.hashCode());
        result = prime * result + networkId;
        result = prime * result + (attachs != null ? getAttachs().size() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Message other = (Message) obj;
        if (dialogId == null) {
            if (other.dialogId != null)
                return false;
        } else if (!dialogId.equals(other.dialogId))
            return false;
        if (fromId == null) {
            if (other.fromId != null)
                return false;
        } else if (!fromId.equals(other.fromId))
            return false;
        if (accId == null) {
            if (other.accId != null)
                return false;
        } else if (!accId.equals(other.accId))
            return false;
        if (isGroupChat != other.isGroupChat)
            return false;
        if (isOutbox != other.isOutbox)
            return false;
        if (mid == null) {
            if (other.mid != null)
                return false;
        } else if (!mid.equals(other.mid))
            return false;
        if (networkId != other.networkId)
            return false;
        // Attachments must both be null, or both be non-null with the same size; their contents
        // are not compared, so an empty list and null differ.
        if (attachs == null) {
            if (other.attachs != null)
                return false;
        } else if (other.attachs == null || getAttachs().size() != other.getAttachs().size())
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Message{" +
                "mid='" + mid + '\'' +
                ", networkId=" + networkId +
                ", accId=" + accId +
                ", fromId='" + fromId + '\'' +
                ", dialogId='" + dialogId + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", createTime=" + createTime +
                ", isOutbox=" + isOutbox +
                ", isGroupChat=" + isGroupChat +
                ", state=" + state +
                ", attachments=" + (attachs != null ? getAttachs().size() : "null") +
                '}';
    }

    public MessageResult getMsgRes() {
        return msgRes;
    }

    public void setMsgRes(MessageResult msgRes) {
        this.msgRes = msgRes;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    /**
     * Any code outside the five STATE_ values gives 0, which is not a drawable id.
     */
    public static int getStateResId(int state) {
        switch (state) {
            case STATE_ERROR:
                return R.drawable.msg_state_error;
            case STATE_SENDING:
                return R.drawable.msg_state_sending;
            case STATE_PENDING:
                return R.drawable.msg_state_pending;
            case STATE_DELIVERED:
                return R.drawable.msg_state_send;
            case STATE_READ:
                return R.drawable.msg_state_read;
        }
        return 0;
    }
}
