/*
 * Stores users in a local table, inserting or updating each one in place. An existing row is
 * matched on the pair of uid and network id, not on the primary key. createOrUpdate runs a cached
 * lookup and then hands a match to updateId, which overwrites the listed profile columns of that
 * row. The friend status column is left alone when the incoming value is User.UNKNOWN.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UserDao extends BaseDaoImpl<User, Integer> {

    /**
     * Lookup on uid and network id, prepared on first use and reused afterwards. Argument 0 is the
     * uid and argument 1 is the network id.
     */
    private PreparedQuery<User> userQuery;

    public UserDao(ConnectionSource connectionSource, Class<User> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(User data) throws SQLException {
        if (userQuery == null) {
            QueryBuilder<User, Integer> qb = queryBuilder();
            qb.where().eq("uid", new SelectArg()).and().eq("network_id", new SelectArg());
            userQuery = qb.prepare();
        }
        // Rebinding both placeholders on every call keeps values from an earlier call from
        // carrying over into this query.
        userQuery.setArgumentHolderValue(0, data.getUid());
        userQuery.setArgumentHolderValue(1, data.getNetworkId());
        User result = queryForFirst(userQuery);
        CreateOrUpdateStatus status;
        // A match keeps its existing primary key and gets a field-by-field update. With no match,
        // a new row is inserted. Either way the status carries the number of rows changed.
        if (result != null) {
            int i = updateId(data, result.getBaseId());
            status = new CreateOrUpdateStatus(false, true, i);
        } else {
            int i = create(data);
            status = new CreateOrUpdateStatus(true, false, i);
        }
        return status;
    }

    @Override
    public int updateId(User data, Integer id) throws SQLException {
        // The statement is built fresh on every call because its column list depends on the friend
        // status. A single cached statement like userQuery could not serve both cases.
        UpdateBuilder<User, Integer> ub = updateBuilder();
        ub.updateColumnValue("birthday", new SelectArg());
        ub.updateColumnValue("first_name", new SelectArg());
        // When the status is User.UNKNOWN, the stored status is kept rather than overwritten.
        if (data.getFriendStatus() != User.UNKNOWN) {
            ub.updateColumnValue("friend_status", new SelectArg());
        }
        ub.updateColumnValue("is_favorite", new SelectArg());
        ub.updateColumnValue("is_vip", new SelectArg());
        ub.updateColumnValue("is_online", new SelectArg());
        ub.updateColumnValue("last_name", new SelectArg());
        ub.updateColumnValue("nick_name", new SelectArg());
        ub.updateColumnValue("last_seen", new SelectArg());
        ub.updateColumnValue("photo_url", new SelectArg());
        ub.updateColumnValue("photo_url_big", new SelectArg());
        ub.updateColumnValue("status_msg", new SelectArg());
        ub.updateColumnValue("phone", new SelectArg());

        // idEq puts the id in directly, not through a SelectArg, so it takes no argument index.
        ub.where().idEq(id);

        PreparedUpdate<User> preparedUpdate = ub.prepare();
        // Values must be bound in the same order the columns were added. With a known friend
        // status, phone lands at index 12. With UNKNOWN, every later index shifts down by one and
        // phone lands at 11.
        preparedUpdate.setArgumentHolderValue(0, data.getBirthDay());
        preparedUpdate.setArgumentHolderValue(1, data.getFirstName());
        int i = 2;
        if (data.getFriendStatus() != User.UNKNOWN) {
            preparedUpdate.setArgumentHolderValue(i++, data.getFriendStatus());
        }
        preparedUpdate.setArgumentHolderValue(i++, data.isFavorite());
        preparedUpdate.setArgumentHolderValue(i++, data.isVip());
        preparedUpdate.setArgumentHolderValue(i++, data.isOnline());
        preparedUpdate.setArgumentHolderValue(i++, data.getLastName());
        preparedUpdate.setArgumentHolderValue(i++, data.getNickName());
        preparedUpdate.setArgumentHolderValue(i++, data.getLastSeen());
        preparedUpdate.setArgumentHolderValue(i++, data.getPhotoUrl());
        preparedUpdate.setArgumentHolderValue(i++, data.getPhotoUrlBig());
        preparedUpdate.setArgumentHolderValue(i++, data.getStatusMsg());
        preparedUpdate.setArgumentHolderValue(i, data.getPhone());

        return update(preparedUpdate);
    }

}
