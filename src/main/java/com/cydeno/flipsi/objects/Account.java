/*
 * Carries one account's identity, profile, credentials and session data through two channels.
 * ORMLite maps each annotated field to a column of the account table, and the Parcelable methods
 * copy every field, the database id included, into and out of a Parcel. Equality looks only at the
 * network and account id, so a stored row and a freshly built copy with different tokens compare
 * equal and hash alike.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.AccountDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * One signed-in network account, stored in the "account" table and passed in intents and bundles
 * as a Parcelable. Rows are told apart by acc_id ("netId_uid", e.g. "0_abc").
 */
@DatabaseTable(tableName = "account", daoClass = AccountDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Account")
public class Account implements Parcelable {

    /**
     * Generated on insert and 0 until then; it is written to the parcel, so a parceled copy keeps
     * its row id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * Together with networkId, this is the identity used by equals and hashCode; a null accId
     * equals only another null accId on the same network.
     */
    @DatabaseField(columnName = "acc_id")
    private String accId;
    @DatabaseField(columnName = "net_id")
    private int networkId;
    @DatabaseField(columnName = "uid")
    private String uid;
    /**
     * Has a getter but no setter, so only ORMLite or a parcel fills it.
     */
    @DatabaseField(columnName = "guid")
    private String guid;
    @DatabaseField(columnName = "first_name")
    private String first_name;
    @DatabaseField(columnName = "last_name")
    private String last_name;
    @DatabaseField(columnName = "image")
    private String image;
    @DatabaseField(columnName = "phone")
    private String phone;
    @DatabaseField(columnName = "email")
    private String email;
    @DatabaseField(columnName = "pass")
    private String pass;
    @DatabaseField(columnName = "access_token")
    private String access_token;
    @DatabaseField(columnName = "token_secret")
    private String token_secret;
    @DatabaseField(columnName = "auth_string")
    private String auth_string;
    @DatabaseField(columnName = "session_handle")
    private String session_handle;
    /**
     * Expiry time of the session in milliseconds (the server's seconds times 1000).
     */
    @DatabaseField(columnName = "expires_in")
    private long expires_in;
    /**
     * Null when not known, as on an account built from a partial update; AccountStorage copies
     * only non-null values onto the stored row.
     */
    @DatabaseField(columnName = "is_enabled")
    private Boolean isEnabled;
    @DatabaseField(columnName = "is_vip")
    private Boolean isVip;

    public Account() {
    }

    /**
     * Leaves every other field unset: strings are null, expires_in is 0 and both flags are null
     * rather than false.
     */
    public Account(int networkId) {
        this.networkId = networkId;
    }

    public int getBaseId() {
        return _id;
    }

    public String getAccId() {
        return accId;
    }

    /**
     * Changing accId after the account is in a HashSet changes its hash, so the set no longer
     * finds it.
     */
    public void setAccId(String accId) {
        this.accId = accId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGuid() {
        return guid;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_secret() {
        return token_secret;
    }

    public void setToken_secret(String token_secret) {
        this.token_secret = token_secret;
    }

    public String getAuth_string() {
        return auth_string;
    }

    public void setAuth_string(String auth_string) {
        this.auth_string = auth_string;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public void setSession_handle(String session_handle) {
        this.session_handle = session_handle;
    }

    public long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(long expires_in) {
        this.expires_in = expires_in;
    }

    /**
     * Returns the boxed flag, which may be null; using it in an if or with ! unboxes it and throws
     * NullPointerException when null.
     */
    public Boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean isVip() {
        return isVip;
    }

    public void setVip(Boolean isVip) {
        this.isVip = isVip;
    }

    /**
     * Two accounts are the same account when network and account id match; the other fields may
     * differ between a stored copy and a fresh one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Account.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Account other = (Account) obj;
        // Example: network 0 with accId "0_abc" equals another network 0 "0_abc" account even if
        // the tokens differ, but not a network 3 account with the same accId.
        if (networkId != other.networkId)
            return false;
        return accId == null ? other.accId == null : accId.equals(other.accId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal accounts hash alike; for network 3
        // and a null accId the hash is 93.
        return 31 * networkId + (accId == null ? 0 : accId.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field, including _id and the token fields, is written here; if the reader skips or
        // swaps one, all later reads shift.
        dest.writeInt(_id);
        dest.writeString(accId);
        dest.writeInt(networkId);
        dest.writeString(uid);
        dest.writeString(guid);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(image);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(pass);
        dest.writeString(access_token);
        dest.writeString(token_secret);
        dest.writeString(auth_string);
        dest.writeString(session_handle);
        dest.writeLong(expires_in);
        // writeValue records a type tag and can carry null, so the three-state Boolean stays
        // intact where a plain byte could not.
        dest.writeValue(isEnabled);
        dest.writeValue(isVip);
    }

    /**
     * Reads in the order writeToParcel wrote; only CREATOR calls this, and being protected limits
     * other callers to the package and subclasses.
     */
    protected Account(Parcel in) {
        _id = in.readInt();
        accId = in.readString();
        networkId = in.readInt();
        uid = in.readString();
        guid = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        image = in.readString();
        phone = in.readString();
        email = in.readString();
        pass = in.readString();
        access_token = in.readString();
        token_secret = in.readString();
        auth_string = in.readString();
        session_handle = in.readString();
        expires_in = in.readLong();
        // The class loader argument lets readValue rebuild the Boolean; a null written value comes
        // back as null.
        isEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isVip = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field to rebuild an Account from a Parcel; renaming it
     * breaks unparceling.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
