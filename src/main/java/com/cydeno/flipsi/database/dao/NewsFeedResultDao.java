/*
 * Stores one news feed result per network, together with the users, groups and news it carries.
 * createOrUpdate can first wipe the news_feed_result and news tables. It then finds the network's
 * result row through getResultId and either creates the row or updates its paging_next column.
 * Both create and updateId end by upserting every user, group and news item through their own DAOs
 * in createOrUpdateCollections.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;

public class NewsFeedResultDao extends BaseDaoImpl<NewsFeedResult, Integer> {

	public NewsFeedResultDao(ConnectionSource connectionSource, Class<NewsFeedResult> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(NewsFeedResult data) throws SQLException {
		CreateOrUpdateStatus createOrUpdate;

		// Clearing runs before the lookup, so after a clear the result is always created anew.
		if (data.isNeedClearCache()) {
			clearCache();
		}
		int networkId = data.getNetworkId();
		int resultId = getResultId(networkId);

		if (resultId == 0) {
			LogUtils.log("NewsFeedResultDao createOrUpdate CREATE");
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		} else {
			LogUtils.log("NewsFeedResultDao createOrUpdate UPDATE " + resultId);
			int update = updateId(data, resultId);
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);
		}
		return createOrUpdate;
	}

	private int getResultId(int networkId) throws SQLException {
		QueryBuilder<NewsFeedResult, Integer> queryBuilder = queryBuilder();
		// Only the _id column is selected. The first row with the network_id decides the result,
		// and 0 stands for no row, which makes the caller create one.
		queryBuilder.selectColumns("_id");
		queryBuilder.where().eq("network_id", networkId);
		NewsFeedResult result = queryBuilder.queryForFirst();
		int resultId;
		if (result != null) {
			resultId = result.getBaseId();
		} else {
			resultId = 0;
		}
		return resultId;
	}

	@Override
	public int create(NewsFeedResult nfr) throws SQLException {
		int create = super.create(nfr);
		createOrUpdateCollections(nfr);
		return create;
	}

	@Override
	public int updateId(NewsFeedResult nfr, Integer id) throws SQLException {

		UpdateBuilder<NewsFeedResult, Integer> updateBuilder = updateBuilder();
		updateBuilder.where().idEq(id);
		// Only paging_next is rewritten on an existing result; other columns keep their stored
		// values.
		updateBuilder.updateColumnValue("paging_next", new SelectArg(nfr.getPagingNext()));
		int update = updateBuilder.update();
		createOrUpdateCollections(nfr);
		return update;
	}

	private void createOrUpdateCollections(NewsFeedResult nfr) throws SQLException {
		Collection<User> users = nfr.getUsers();
		// Null or empty collections are skipped. Users go first, then groups, then news items,
		// each upserted one by one.
		if (users != null && users.size() > 0) {
			Dao<User, Integer> userDao = DaoManager.createDao(connectionSource, User.class);
			for (User user : users) {
				userDao.createOrUpdate(user);
			}
		}
		Collection<Group> groups = nfr.getGroups();
		if (groups != null && groups.size() > 0) {
			Dao<Group, Integer> userDao = DaoManager.createDao(connectionSource, Group.class);
			for (Group group : groups) {
				userDao.createOrUpdate(group);
			}
		}
		Collection<News> newsList = nfr.getNewsList();
		if (newsList != null && newsList.size() > 0) {
			Dao<News, Integer> newsDao = DaoManager.createDao(connectionSource, News.class);
			for (News newsData : newsList) {
				newsDao.createOrUpdate(newsData);
			}
		}
	}

	private void clearCache() throws SQLException {
		LogUtils.log("NewsFeedResultDao clearCache ");
		// Removes every row of both tables, not only the rows for this network.
		executeRaw("DELETE FROM news_feed_result");
		executeRaw("DELETE FROM news");
	}
}
