/*
 * Stores Link rows through ORMLite, keyed by the lid column. createOrUpdate looks up rows by lid;
 * the first match is rewritten through updateId using the stored row's base id, and otherwise the
 * link is inserted. updateId prepares one UPDATE with seven SET placeholders plus an _id
 * placeholder on its first call and reuses it from preparedUpdate afterwards.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class LinkDao extends BaseDaoImpl<Link, Integer> {

	public LinkDao(ConnectionSource source, Class<Link> dataClass)
			throws SQLException {
		super(source, dataClass);
	}
	
	/**
	 * When lid is null the lookup is skipped and the link is always created; with several matches
	 * only the first is updated.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(Link objectToCreateOrUpdate) throws SQLException {

		List<Link> resultList = null;
		if (objectToCreateOrUpdate.getLid() != null){
			resultList = this.queryForEq("lid", objectToCreateOrUpdate.getLid());
		}

		CreateOrUpdateStatus createOrUpdateStatus = null;
		if (resultList != null && resultList.size() > 0){// if find same
			LogUtils.log("LinkDao createOrUpdate UPDATE");
			// The existing row's base id is used so the update hits the stored record, whatever id
			// the incoming object carries.
			int success_or_fail = updateId(objectToCreateOrUpdate, resultList.get(0).getBaseId());
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);
		}else{// else create new
			LogUtils.log("LinkDao createOrUpdate CREATE");
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);
		}
		return createOrUpdateStatus;
	}
	
	/**
	 * Prepared once by updateId and kept for the life of the DAO; each call only resets its
	 * argument values.
	 */
	PreparedUpdate<Link> preparedUpdate = null;
	
	@Override
	public int updateId(Link objectToCreateOrUpdate, Integer newId) throws SQLException {
		// The sequence of updateColumnValue calls fixes which argument index maps to which column.
		if (preparedUpdate == null){
			UpdateBuilder<Link, Integer> updateBuilder = this.updateBuilder();
			updateBuilder.updateColumnValue("lid", new SelectArg());
			updateBuilder.updateColumnValue("network_id", new SelectArg());
			updateBuilder.updateColumnValue("account_id", new SelectArg());
			updateBuilder.updateColumnValue("descr", new SelectArg());
			updateBuilder.updateColumnValue("image", new SelectArg());
			updateBuilder.updateColumnValue("title", new SelectArg());
			updateBuilder.updateColumnValue("url", new SelectArg());
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}
		// Seven columns take indexes 0 to 6, lid first and url last, and newId fills index 7 for
		// the _id match. Any added column needs a binding in the matching slot.
		int columnCounter = 0;
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getLid());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getNetworkId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getAccId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getDescription());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getImage());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getTitle());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getUrl());
		preparedUpdate.setArgumentHolderValue(columnCounter++, newId);
		return this.update(preparedUpdate);
	}

}
