/*
 * Keeps one AlbumResult row per network id and links the result's albums to it. createOrUpdate
 * finds the row id by network_id, with 0 meaning none, and then either inserts the row or updates
 * its paging fields through updateId. It then upserts every album in the result and writes the
 * result row's id into each album's album_result_id with raw SQL.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class AlbumResultDao extends BaseDaoImpl<AlbumResult, Integer> {

	public AlbumResultDao(ConnectionSource connectionSource,
			Class<AlbumResult> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(AlbumResult albumResult)
			throws SQLException {
		CreateOrUpdateStatus status;
		
		int id = getResultId(albumResult.getNetworkId());
		// 0 means no row exists for this network id, which assumes stored ids are never 0.
		if(id == 0){
			LogUtils.log("AlbumResultDao createOrUpdate CREATE");
			int i = create(albumResult);
			status = new CreateOrUpdateStatus(true, false, i);
		}
		else{
			LogUtils.log("AlbumResultDao createOrUpdate UPDATE " + id);
			int i = updateId(albumResult, id);
			status = new CreateOrUpdateStatus(false, true, i);
		}
		// the albums are stored and linked to this network's result row, which queryAlbums needs
		Dao<Album, Integer> albumDao = DaoManager.createDao(connectionSource, Album.class);
		// The album list must not be null, since the loop reads from it directly.
		for (Album album : albumResult.getAlbumList()) {
			albumDao.createOrUpdate(album);
			// getResultId is called again instead of reusing id, because id is still 0 on the
			// create branch and the new row's id is only known after the insert. The id is bound
			// as a string and matched on aid.
			albumDao.updateRaw("UPDATE album SET album_result_id = ? WHERE aid = ?", String.valueOf(getResultId(albumResult.getNetworkId())), album.getAid());
		}
		return status;
	}
	
	private int getResultId(int networkId) throws SQLException{
		QueryBuilder<AlbumResult, Integer> queryBuilder = queryBuilder();
		// Only _id is selected, so the returned object carries just its base id.
		queryBuilder.selectColumns("_id");
		queryBuilder.where().eq("network_id", networkId);
		
		AlbumResult result = queryBuilder.queryForFirst();
		
		return (result != null) ? result.getBaseId() : 0;
	}

	@Override
	public int updateId(AlbumResult albumResult, Integer baseId)
			throws SQLException {
		LogUtils.log("AlbumResultDao updateId " + albumResult.isHasMore() + " " +  albumResult.getLoadCount());
		// Only the four paging fields are rewritten; all other columns of the row keep their
		// stored values. Returns the number of rows changed.
		UpdateBuilder<AlbumResult, Integer> updateBuilder = updateBuilder();
		updateBuilder.where().idEq(baseId);
		updateBuilder.updateColumnValue("last_album_date", albumResult.getLastAlbumDate());
		updateBuilder.updateColumnValue("has_more", albumResult.isHasMore());
		updateBuilder.updateColumnValue("total_count", albumResult.getTotalCount());
		updateBuilder.updateColumnValue("load_count", albumResult.getLoadCount());
		
		return updateBuilder.update();
	}

}
