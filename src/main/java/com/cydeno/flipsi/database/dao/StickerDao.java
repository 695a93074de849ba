/*
 * Saves stickers keyed by sid. createOrUpdate looks the sid up, keeps the stored image_file when
 * the new data has none, and updates that row through updateId. updateId uses one prepared
 * statement that is built on first use and then rebound for each sticker.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StickerDao extends BaseDaoImpl<Sticker, Integer> {

	public StickerDao(ConnectionSource connectionSource, Class<Sticker> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Sticker data) throws SQLException {
		CreateOrUpdateStatus createOrUpdate;
		List<Sticker> queryForEq = null;
		// A null sid skips the lookup, so the sticker is created.
		if (data.getSid() != null)
			queryForEq = queryForEq("sid", data.getSid());
		if (queryForEq == null || queryForEq.size() == 0) {
			LogUtils.log("StickerDao createOrUpdate CREATE");
			int create = create(data);
			createOrUpdate = new CreateOrUpdateStatus(true, false, create);
		} else {
			LogUtils.log("StickerDao createOrUpdate UPDATE");
			Sticker oldSticker = queryForEq.get(0);
			// The stored image_file is kept when the new data lacks one; otherwise the new value
			// replaces it.
			if(data.getImage_file() == null && oldSticker.getImage_file() != null) {
				data.setImage_file(oldSticker.getImage_file());
			}
			int update = updateId(data, oldSticker.getBaseId());
			createOrUpdate = new CreateOrUpdateStatus(false, true, update);

		}
		return createOrUpdate;
	}

	/**
	 * Built once and reused by every updateId call on this DAO.
	 */
	PreparedUpdate<Sticker> preparedUpdate = null;

	@Override
	public int updateId(Sticker data, Integer id) throws SQLException {
		if (preparedUpdate == null) {
			UpdateBuilder<Sticker, Integer> ub = updateBuilder();
			ub.updateColumnValue("height", new SelectArg());
			ub.updateColumnValue("image_m", new SelectArg());
			ub.updateColumnValue("image_s", new SelectArg());
			ub.updateColumnValue("image_xs", new SelectArg());
			ub.updateColumnValue("image_file", new SelectArg());
			ub.updateColumnValue("network_id", new SelectArg());
			ub.updateColumnValue("product_id", new SelectArg());
			ub.updateColumnValue("sid", new SelectArg());
			ub.updateColumnValue("width", new SelectArg());
			
			ub.where().eq("_id", new SelectArg());
			preparedUpdate = ub.prepare();
		}
		
		// Holders 0 to 8 follow the order of the column calls above, and holder 9 is the _id in
		// the where clause, so adding a column shifts the id's index.
		preparedUpdate.setArgumentHolderValue(0, data.getHeight());
		preparedUpdate.setArgumentHolderValue(1, data.getImage_m());
		preparedUpdate.setArgumentHolderValue(2, data.getImage_s());
		preparedUpdate.setArgumentHolderValue(3, data.getImage_xs());
		preparedUpdate.setArgumentHolderValue(4, data.getImage_file());
		preparedUpdate.setArgumentHolderValue(5, data.getNetworkId());
		preparedUpdate.setArgumentHolderValue(6, data.getProductId());
		preparedUpdate.setArgumentHolderValue(7, data.getSid());
		preparedUpdate.setArgumentHolderValue(8, data.getWidth());
		preparedUpdate.setArgumentHolderValue(9, id);
		return update(preparedUpdate);
	}

}
