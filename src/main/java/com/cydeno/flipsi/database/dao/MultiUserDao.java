/*
 * Persists MultiUser rows together with their member users, keeping a UserMultiUser join table in
 * step with each MultiUser's user list. createOrUpdate chooses create or updateId by looking the
 * MultiUser up by its _id. create inserts the row and then one join row per user. updateId
 * compares the stored members, read through queryUsers, with the new list, adds or removes join
 * rows, and then rewrites name and email. The read methods fill each MultiUser's user list through
 * one prepared join query that is held in a field.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.database.UserMultiUser;
import com.cydeno.flipsi.objects.MultiUser;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiUserDao extends BaseDaoImpl<MultiUser, Integer> {

	/**
	 * DAOs for the member users and for the join table, opened on the same connection source in
	 * the constructor.
	 */
	private Dao<User, Integer> userDao;
	private Dao<UserMultiUser, Integer> userMultiUserDao;

	/**
	 * Built on the first queryUsers call and reused afterwards; only its single argument changes
	 * between calls.
	 */
	private PreparedQuery<User> preparedUsersQuery = null;

	public MultiUserDao(ConnectionSource connectionSource, Class<MultiUser> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
		userDao = DaoManager.createDao(connectionSource, User.class);
		userMultiUserDao = DaoManager.createDao(connectionSource, UserMultiUser.class);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public CreateOrUpdateStatus createOrUpdate(MultiUser data) throws SQLException {
		CreateOrUpdateStatus createOrUpdate;
		// An existing row with the same _id leads to updateId; otherwise the MultiUser is created.
		MultiUser existMultiUser = queryForId(data.get_id());
		if (existMultiUser != null) {
			LogUtils.log("MultiUserDao createOrUpdate UPDATE");
			int update = updateId(data, existMultiUser.get_id());
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);
		} else {
			LogUtils.log("MultiUserDao createOrUpdate CREATE");
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		}
		return createOrUpdate;
	}

	@Override
	public int create(MultiUser data) throws SQLException {
		LogUtils.log("MultiUserDao create1");
		// The MultiUser row is inserted before the loop because the join rows created below refer
		// to it.
		int create = super.create(data);

		for (User user : data.getUsers()) {
			CreateOrUpdateStatus createOrUpdate;
			createOrUpdate = userDao.createOrUpdate(user);
			// When the user already existed, the stored row found by uid and network_id is linked
			// in place of the passed-in object.
			if (createOrUpdate.isUpdated()) {
				user = userDao
						.queryBuilder().where().eq("uid", user.getUid()).and()
						.eq("network_id", user.getNetworkId()).queryForFirst();
			}
			userMultiUserDao.create(new UserMultiUser(user, data));
		}
		LogUtils.log("MultiUserDao create2");
		return create;
	}
	
	
	@Override
	public int updateId(MultiUser data, Integer id) throws SQLException {
		
		Collection<User> dataCollection = data.getUsers();
		Collection<User> oldCollection = queryUsers(data);
		// Only one direction is handled per call. A longer new list adds the users that are
		// missing from the stored list; otherwise stored users that are missing from the new list
		// lose their join rows. Example: stored {A,B} and new {A,B,C} adds C; stored {A,B} and new
		// {A} removes B. removeAll matches users through User equality.
		if (dataCollection.size() > oldCollection.size()) {
			// create new
			ArrayList<User> difUsers = new ArrayList<User>(dataCollection);
			difUsers.removeAll(oldCollection);
			for (User user : difUsers) {
				CreateOrUpdateStatus createOrUpdate;
				createOrUpdate = userDao.createOrUpdate(user);
				if (createOrUpdate.isUpdated()) {
					user = userDao
							.queryBuilder().where().eq("uid", user.getUid()).and()
							.eq("network_id", user.getNetworkId()).queryForFirst();
				}
				userMultiUserDao.create(new UserMultiUser(user, data));
			}
		} else {
			// delete data old users
			ArrayList<User> difUsers = new ArrayList<User>(oldCollection);
			difUsers.removeAll(dataCollection);
			for (User user : difUsers) {
				// The delete is filtered by user_id and multiuser_id.
				DeleteBuilder<UserMultiUser, Integer> db = userMultiUserDao.deleteBuilder();
				Where<UserMultiUser, Integer> where = db.where();
				where.eq("user_id", user.getBaseId()).and().eq("multiuser_id", data);
				db.delete();
			}
			// A MultiUser left with one user or none is deleted.
			if (dataCollection.size() <= 1) {
				delete(data);
			}
		}
		// Argument holders are numbered in the order of the updateColumnValue calls, so holder 0
		// is name and holder 1 is email.
		UpdateBuilder<MultiUser, Integer> ub = updateBuilder();
		ub.where().idEq(id);
		ub.updateColumnValue("name", new SelectArg());
		ub.updateColumnValue("email", new SelectArg());
		PreparedUpdate<MultiUser> prepareUpdate = ub.prepare();
		prepareUpdate.setArgumentHolderValue(0, data.getName());
		prepareUpdate.setArgumentHolderValue(1, data.getEmail());
		return update(prepareUpdate);
	}

	public List<User> queryUsers(MultiUser multiUser) throws SQLException {
		if (preparedUsersQuery == null) {
			QueryBuilder<UserMultiUser, Integer> userMultiUserQuery = userMultiUserDao
					.queryBuilder();
			userMultiUserQuery.selectColumns("user_id");
			SelectArg userIdSelectArg = new SelectArg();
			// The inner select yields the user_id values of the join rows for one MultiUser, and
			// the outer query returns the users whose _id is among them.
			userMultiUserQuery.where().eq("multiuser_id", userIdSelectArg);

			QueryBuilder<User, Integer> userQuery;
			userQuery = userDao.queryBuilder();
			userQuery.where().in("_id", userMultiUserQuery);

			preparedUsersQuery = userQuery.prepare();
		}
		// The MultiUser object itself is bound to the multiuser_id argument.
		preparedUsersQuery.setArgumentHolderValue(0, multiUser);
		return userDao.query(preparedUsersQuery);
	}

	public MultiUser queryMultiUserByUserId(int id) throws SQLException {

		QueryBuilder<UserMultiUser, Integer> userMultiUserQuery = userMultiUserDao.queryBuilder();
		userMultiUserQuery.selectColumns("multiuser_id");
		userMultiUserQuery.where().eq("user_id", id);

		QueryBuilder<MultiUser, Integer> multiUserQuery;
		multiUserQuery = queryBuilder();
		multiUserQuery.where().in("_id", userMultiUserQuery);

		// Only the first MultiUser that contains the user is returned, with its users filled in;
		// the result is null when the user belongs to none.
		MultiUser queryForFirst = multiUserQuery.queryForFirst();
		if (queryForFirst != null) {
			queryForFirst.setUsers(queryUsers(queryForFirst));
		} else {
			queryForFirst = null;
		}
		return queryForFirst;
	}

	@Override
	public List<MultiUser> queryForAll() throws SQLException {
		List<MultiUser> queryForAll = super.queryForAll();
		// Each MultiUser gets its users through a separate queryUsers call.
		for (MultiUser multiUser : queryForAll) {
			multiUser.setUsers(queryUsers(multiUser));
		}
		return queryForAll;
	}

}
