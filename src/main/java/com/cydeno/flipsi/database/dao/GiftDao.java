/*
 * Stores Gift rows through ORMLite, using gid as the natural key. createOrUpdate updates the first
 * stored row with the same gid, or inserts when there is no match or no gid. updateId prepares a
 * single UPDATE with four SET placeholders and an _id placeholder on first use, caches it in
 * preparedUpdate, and rebinds it on every call.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Gift;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class GiftDao extends BaseDaoImpl<Gift, Integer> {

	public GiftDao(ConnectionSource source, Class<Gift> dataClass)
			throws SQLException {
		super(source, dataClass);
	}

	/**
	 * A null gid never matches, so such a gift is always inserted; with duplicate gids only the
	 * first returned row is updated.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(Gift objectToCreateOrUpdate) throws SQLException {
		List<Gift> resultList = null;
		if (objectToCreateOrUpdate.getGid() != null){
			resultList = this.queryForEq("gid", objectToCreateOrUpdate.getGid());
		}
		CreateOrUpdateStatus createOrUpdateStatus = null;
		if (resultList != null && resultList.size() > 0){// if find same
			LogUtils.log("GiftDao createOrUpdate UPDATE");
			int success_or_fail = updateId(objectToCreateOrUpdate, resultList.get(0).getBaseId());
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);
		}else{// else create new
			LogUtils.log("GiftDao createOrUpdate CREATE");
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);
		}
		return createOrUpdateStatus;
	}
	
	/**
	 * Cached statement shared by all updateId calls on this instance; it is built once and its
	 * arguments are overwritten each time.
	 */
	PreparedUpdate<Gift> preparedUpdate = null;
	@Override
	public int updateId(Gift objectToCreateOrUpdate, Integer newId) throws SQLException {
		// The builder order below fixes the argument indexes the bindings rely on.
		if (preparedUpdate == null){
			UpdateBuilder<Gift, Integer> updateBuilder = this.updateBuilder();
			updateBuilder.updateColumnValue("gid", new SelectArg());
			updateBuilder.updateColumnValue("image_m", new SelectArg());
			updateBuilder.updateColumnValue("image_s", new SelectArg());
			updateBuilder.updateColumnValue("network_id", new SelectArg());
			
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}
		// Order is gid 0, image_m 1, image_s 2, network_id 3, then the row id 4 for the WHERE
		// clause.
		int columnCounter = 0;
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getGid());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getImage_m());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getImage_s());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getNetworkId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, newId);
		return this.update(preparedUpdate);
	}

}
