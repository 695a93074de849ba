/*
 * Stores a VIP marker row in the vip table through ORMLite, keyed by uid and network id with an
 * optional foreign link to a user. Markers are compared by value, so they can be used as keys in
 * hash sets or maps.
 */
package com.cydeno.flipsi.objects;

import android.provider.BaseColumns;

import com.cydeno.flipsi.database.dao.VipDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

@DatabaseTable(tableName = "vip", daoClass = VipDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Vip")
public class Vip {

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private int _id;

    @DatabaseField(columnName = "uid")
    private String uid;

    @DatabaseField(columnName = "network_id")
    private int netId;

    /**
     * foreignAutoRefresh loads this with the row. It has no accessor here and plays no part in
     * equals or hashCode.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "user_id")
    private User user;

    public int getNetId() {
        return netId;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Vip() {

    }

    /**
     * Leaves user null, so the marker holds only its key values.
     */
    public Vip(String uid, int netId) {
        setUid(uid);
        setNetId(netId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Standard 31-based combination of netId and uid; for example, netId 2 with a null uid
        // gives 31 * (31 + 2) = 1023.
        final int prime = 31;
        int result = 1;
        result = prime * result + netId;
        result = prime * result + (uid == null ? 0 : uid.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass keeps equality symmetric with subclasses. Two markers are equal when
        // they share netId and uid, and two null uids count as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Vip other = (Vip) obj;
        if (netId != other.netId) {
            return false;
        }
        if (uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!uid.equals(other.uid)) {
            return false;
        }
        return true;
    }
}
