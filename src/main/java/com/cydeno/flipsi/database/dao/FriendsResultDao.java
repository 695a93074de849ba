/*
 * Keeps one friends summary row per network and builds the friend list from the user table.
 * createOrUpdate inserts or updates the summary by network_id, then upserts each incoming friend
 * with its back reference set. On update, updateId first writes total_count and sets users missing
 * from the incoming list to NO_FRIEND. The query overrides fill friendsList on every result they
 * return with the network's users whose friend_status is User.IS_FRIEND, not through a foreign-key
 * join.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FriendsResultDao extends BaseDaoImpl<FriendsResult,Integer> {

	/**
	 * User DAO shared by the friend upserts, the status reset and the friend list query.
	 */
	private Dao<User,?> userDao;
	
	public FriendsResultDao(ConnectionSource connectionSource,Class<FriendsResult> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		userDao = DaoManager.createDao(connectionSource, User.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(FriendsResult data) throws SQLException {
		int id = 0;
		int friendsResultId = getResultId(data.getNetworkId());
		if(friendsResultId == 0) {
			// The summary is inserted before the friends so their foreign reference points at a
			// stored row; getFriendsList must be non-null because it is iterated directly.
			id = create(data);
			for(User u : data.getFriendsList()) {
				u.setFriendsResult(data);
				userDao.createOrUpdate(u);
			}
			return new CreateOrUpdateStatus(true, false,id);
		}
		id = updateId(data, friendsResultId);
		for(User u : data.getFriendsList()) {
			u.setFriendsResult(data);
			userDao.createOrUpdate(u);
		}
		return new CreateOrUpdateStatus(false, true,id);
	}
	
	private int getResultId(int networkId) throws SQLException {
		int id = 0;
		QueryBuilder<FriendsResult, Integer> qb = this.queryBuilder();
		qb.selectColumns("_id");
		Where<FriendsResult, Integer> where = qb.where();
		where.eq("network_id", networkId);
		FriendsResult result = where.queryForFirst();
		if(result != null) {
			id = result.getBaseId();
		}
		return id;
	}
	
	@Override
	public int updateId(FriendsResult data, Integer id) throws SQLException {
		UpdateBuilder<FriendsResult, Integer> ub = this.updateBuilder();
		Where<FriendsResult, Integer> where = ub.where();
		where.idEq(id);
		ub.updateColumnValue("total_count", data.getTotalCount());
		int result = ub.update();
		updateFriendStatus(data);
		return result;
	}
	
	// Users of the network missing from the fresh friends list get friend status 1
	private void updateFriendStatus(FriendsResult data) throws SQLException {
		ArrayList<String> list = new ArrayList<String>();
		// Only uid values are collected; users in this list keep their status because notIn
		// excludes them.
		for(User user : data.getFriendsList()) {
			list.add(user.getUid());
		}
		
		UpdateBuilder<User, ?> ub = userDao.updateBuilder();
		ub.updateColumnValue("friend_status", User.NO_FRIEND);
		Where<User, ?> where = ub.where();
		where.eq("network_id", data.getNetworkId()).and().notIn("uid", list);
		ub.update();
	}
	
	@Override
	public List<FriendsResult> query(PreparedQuery<FriendsResult> query) throws SQLException {
		List<FriendsResult> results = super.query(query);
		for(FriendsResult result : results) {
			if(result != null) {
				result.setFriendsList(queryFriendsList(result));
			}
		}
		return results;
	}
	
	@Override
	public FriendsResult queryForFirst(PreparedQuery<FriendsResult> query) throws SQLException {
		FriendsResult result = super.queryForFirst(query);
		if(result != null) {
			result.setFriendsList(queryFriendsList(result));
		}
		return result;
	}
	
	/**
	 * Selects all users of the result's network marked IS_FRIEND, whichever summary row they were
	 * linked to.
	 */
	private List<User> queryFriendsList(FriendsResult result) throws SQLException {
		QueryBuilder<User, ?> qb = userDao.queryBuilder();
		Where<User, ?> where = qb.where();
		where.eq("network_id", result.getNetworkId()).and().eq("friend_status", User.IS_FRIEND);
		return qb.query();
	}
}
