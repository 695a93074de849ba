/*
 * Stores wall query results, keeping one row per network id. A save writes the result row and then
 * inserts or updates each user, group and wall post it carries, through each type's own DAO.
 * createOrUpdate finds any existing row through getResultId. Both create and updateId finish with
 * the same collection save.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.WallPostResult;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.WallPost;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

public class WallPostResultDao extends BaseDaoImpl<WallPostResult, Integer> {

    public WallPostResultDao(ConnectionSource connectionSource, Class<WallPostResult> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(WallPostResult data) throws SQLException {
        // The value 0 doubles as "no row for this network". The same variable later holds the
        // count of rows changed.
        int i = getResultId(data.getNetworkId());
        CreateOrUpdateStatus status;
        if (i == 0) {
            i = create(data);
            status = new CreateOrUpdateStatus(true, false, i);
        } else {
            i = updateId(data, i);
            status = new CreateOrUpdateStatus(false, true, i);
        }
        return status;
    }

    /**
     * Only _id is selected, so the returned object has just its base id filled. 0 is returned when
     * no row matches.
     */
    private int getResultId(int networkId) throws SQLException {
        WallPostResult wallList;
        QueryBuilder<WallPostResult, Integer> qb = queryBuilder();
        qb.selectColumns("_id");
        qb.where().eq("network_id", networkId);
        wallList = qb.queryForFirst();
        return wallList != null ? wallList.getBaseId() : 0;
    }

    @Override
    public int create(WallPostResult data) throws SQLException {
        int num = super.create(data);
        createOrUpdateCollections(data);
        return num;
    }

    @Override
    public int updateId(WallPostResult data, Integer id) throws SQLException {
        // Only network_id is rewritten. Since the row was found by that same network id, its value
        // does not change, and the real work is the collection save that follows.
        UpdateBuilder<WallPostResult, Integer> ub = updateBuilder();
        ub.where().idEq(id);
        ub.updateColumnValue("network_id", data.getNetworkId());
        int num = ub.update();

        createOrUpdateCollections(data);
        return num;
    }

    /**
     * Users are saved first, then groups, then wall posts, each through its own DAO's
     * createOrUpdate. A null or empty collection is skipped. A DAO is only obtained when its
     * collection has items.
     */
    private void createOrUpdateCollections(WallPostResult data) throws SQLException {
        Collection<User> users = data.getUsers();
        if (users != null && users.size() > 0) {
            Dao<User, Integer> userDao = DaoManager.createDao(connectionSource, User.class);
            for (User user : users) {
                userDao.createOrUpdate(user);
            }
        }

        Collection<Group> groups = data.getGroups();
        if (groups != null && groups.size() > 0) {
            Dao<Group, Integer> groupDao = DaoManager.createDao(connectionSource, Group.class);
            for (Group group : groups) {
                groupDao.createOrUpdate(group);
            }
        }

        Collection<WallPost> wallList = data.getWallList();
        if (wallList != null && wallList.size() > 0) {
            Dao<WallPost, Integer> wallDao = DaoManager.createDao(connectionSource, WallPost.class);
            for (WallPost wallPost : wallList) {
                wallDao.createOrUpdate(wallPost);
            }
        }
    }
}
