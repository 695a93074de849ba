/*
 * Saves photos keyed by their pid string. createOrUpdate first tries to match a pid that has more
 * than two underscore-separated parts by its first two parts, then tries the full pid, and creates
 * a new row only when neither lookup matches. Updates go through updateId, which rewrites the
 * photo's columns on the row with the given id. The sticker columns are written only when the
 * photo is a sticker.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class PhotoDao extends BaseDaoImpl<Photo, Integer> {

	public PhotoDao(ConnectionSource connectionSource, Class<Photo> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Photo data) throws SQLException {	
		List<Photo> queryForEq = null;
		CreateOrUpdateStatus createOrUpdate;

		// a pid with more than two parts is matched by its first two parts
		if (data.getPid() != null) {
			// Example: pid "10_20_30" splits into three parts and is looked up as "10_20". A
			// matching row is updated at once with the full data, so its stored pid becomes
			// "10_20_30".
			String[] splitPid = data.getPid().split("_");
			if (splitPid.length > 2) {
				queryForEq = queryForEq("pid", splitPid[0] + "_" + splitPid[1]);
				if (queryForEq != null && queryForEq.size() > 0) {
					int update = updateId(data, queryForEq.get(0).getBaseId());
					return new CreateOrUpdateStatus(false, true, update);
				}
			}
		}

		// When the short form found nothing, the full pid is looked up. A null pid skips both
		// lookups and leads to create.
		if (data.getPid() != null)
			queryForEq = queryForEq("pid", data.getPid());
		if (queryForEq == null || queryForEq.size() == 0) {
			LogUtils.log("PhotoDao createOrUpdate CREATE");
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		} else {
			LogUtils.log("PhotoDao createOrUpdate UPDATE");
			// When several rows share the pid, only the first one is updated.
			int update = updateId(data, queryForEq.get(0).getBaseId());
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);

		}
		return createOrUpdate;
	}

	@Override
	public int updateId(Photo data, Integer id) throws SQLException {
		// The statement is built on every call because its column set depends on isSticker.
		UpdateBuilder<Photo, Integer> ub = updateBuilder();
		ub.where().idEq(id);
		ub.updateColumnValue("pid", new SelectArg());
		ub.updateColumnValue("access_key", new SelectArg());
		ub.updateColumnValue("album_id", new SelectArg());
		ub.updateColumnValue("photo_url", new SelectArg());
		ub.updateColumnValue("photo_url_big", new SelectArg());
		ub.updateColumnValue("image_xs", new SelectArg());
		ub.updateColumnValue("photo_url_small", new SelectArg());
		ub.updateColumnValue("photo_url_xbig", new SelectArg());
		ub.updateColumnValue("image_xxl", new SelectArg());
		ub.updateColumnValue("owner", new SelectArg());
		ub.updateColumnValue("is_group", new SelectArg());
		ub.updateColumnValue("height", new SelectArg());
		ub.updateColumnValue("width", new SelectArg());
		ub.updateColumnValue("author", new SelectArg());
		ub.updateColumnValue("date", new SelectArg());
		ub.updateColumnValue("description", new SelectArg());
		ub.updateColumnValue("likes", new SelectArg());
		ub.updateColumnValue("liked", new SelectArg());
		ub.updateColumnValue("comments", new SelectArg());
		ub.updateColumnValue("can_comment", new SelectArg());
		ub.updateColumnValue("can_repost", new SelectArg());
		ub.updateColumnValue("tags", new SelectArg());
		ub.updateColumnValue("geo", new SelectArg());
		
		// The sticker columns are added last, so their holders take indices 23 and 24 after the 23
		// common columns.
		if (data.isSticker()) {
			ub.updateColumnValue("is_sticker", new SelectArg());
			ub.updateColumnValue("attach_file", new SelectArg());
		}

		PreparedUpdate<Photo> prepareUpdate = ub.prepare();
		// Holder indices follow the order of the updateColumnValue calls above, so a column added
		// or moved there needs the same change here. For example, index 3 fills photo_url with
		// getImage_m.
		prepareUpdate.setArgumentHolderValue(0, data.getPid());
		prepareUpdate.setArgumentHolderValue(1, data.getAccess_key());
		prepareUpdate.setArgumentHolderValue(2, data.getAlbumId());
		prepareUpdate.setArgumentHolderValue(3, data.getImage_m());
		prepareUpdate.setArgumentHolderValue(4, data.getImage_l());
		prepareUpdate.setArgumentHolderValue(5, data.getImage_xs());
		prepareUpdate.setArgumentHolderValue(6, data.getImage_s());
		prepareUpdate.setArgumentHolderValue(7, data.getImage_xl());
		prepareUpdate.setArgumentHolderValue(8, data.getImage_xxl());
		prepareUpdate.setArgumentHolderValue(9, data.getOwner());
		prepareUpdate.setArgumentHolderValue(10, data.isGroup());
		prepareUpdate.setArgumentHolderValue(11, data.getHeight());
		prepareUpdate.setArgumentHolderValue(12, data.getWidth());
		prepareUpdate.setArgumentHolderValue(13, data.getAuthor());
		prepareUpdate.setArgumentHolderValue(14, data.getDate());
		prepareUpdate.setArgumentHolderValue(15, data.getDescription());
		prepareUpdate.setArgumentHolderValue(16, data.getLikes());
		prepareUpdate.setArgumentHolderValue(17, data.isLiked());
		prepareUpdate.setArgumentHolderValue(18, data.getComments());
		prepareUpdate.setArgumentHolderValue(19, data.isCanComment());
		prepareUpdate.setArgumentHolderValue(20, data.isCanRepost());
		prepareUpdate.setArgumentHolderValue(21, data.getTags());
		prepareUpdate.setArgumentHolderValue(22, data.getGeo());

		if (data.isSticker()) {
			prepareUpdate.setArgumentHolderValue(23, data.isSticker());
			prepareUpdate.setArgumentHolderValue(24, data.getAttachFile());
		}

		return update(prepareUpdate);
	}

}
