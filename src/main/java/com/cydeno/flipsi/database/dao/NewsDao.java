/*
 * Stores News items keyed by nid, first saving the wall post that a news item carries so the news
 * row refers to the stored post. createOrUpdate looks up an existing row by nid and calls
 * createOrUpdateNews in both branches. It then either creates the row or calls updateId with the
 * base id of the row it found.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NewsDao extends BaseDaoImpl<News, Integer> {

	private Dao<WallPost, Integer> wallPostDao;

	public NewsDao(ConnectionSource connectionSource, Class<News> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		wallPostDao = DaoManager.createDao(connectionSource, WallPost.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(News data) throws SQLException {
		CreateOrUpdateStatus createOrUpdate;
		// When several rows share the nid, only the first match is used for the update.
		List<News> queryForEq = queryForEq("nid", data.getNid());
		if (queryForEq == null || queryForEq.size() == 0) {
			LogUtils.log("NewsDao createOrUpdate CREATE");
			createOrUpdateNews(data);
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		} else {
			LogUtils.log("NewsDao createOrUpdate UPDATE");
			createOrUpdateNews(data);
			int update = updateId(data, queryForEq.get(0).getBaseId());
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);

		}
		return createOrUpdate;
	}

	private void createOrUpdateNews(News data) throws SQLException {
		// Type 1 marks wall post news; any other type stores nothing extra.
		switch (data.getType()) {
		// wall post news
		case 1:
			CreateOrUpdateStatus createOrUpdate;
			WallPost wallPost = data.getWallPost();
			createOrUpdate = wallPostDao.createOrUpdate(wallPost);
			// After an update, the stored wall post is fetched back by wpid and set on the news
			// item in place of the given object.
			if (createOrUpdate.isUpdated()) {
				wallPost = wallPostDao
						.queryBuilder().where().eq("wpid", wallPost.getWpid()).queryForFirst();
				data.setWallPost(wallPost);
			}
			break;
		default:
			break;
		}
	}

}
