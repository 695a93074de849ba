/*
 * Stores Geo rows through ORMLite, using the gid column as the natural key. createOrUpdate looks
 * up rows with the incoming object's gid; if it finds any, it rewrites the first match's row
 * through updateId, and otherwise it inserts a new row. updateId builds one parameterised UPDATE
 * on its first call and keeps it in preparedUpdate, so later calls only bind fresh values. Both
 * paths report their outcome as a CreateOrUpdateStatus holding the created and updated flags and
 * the row count from ORMLite.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Geo;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class GeoDao extends BaseDaoImpl<Geo, Integer> {

	public GeoDao(ConnectionSource source, Class<Geo> dataClass)
			throws SQLException {
		super(source, dataClass);
	}

	/**
	 * A null gid skips the lookup, so that object is always inserted as a new row. When several
	 * rows share a gid, only the first one returned is updated.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(Geo objectToCreateOrUpdate) throws SQLException {

		List<Geo> resultList = null;
		if (objectToCreateOrUpdate.getGid() != null){
			resultList = this.queryForEq("gid", objectToCreateOrUpdate.getGid());
		}

		CreateOrUpdateStatus createOrUpdateStatus = null;
		if (resultList != null && resultList.size() > 0){// if find same
			
			LogUtils.log("GeoDao createOrUpdate UPDATE");
			// Passes the stored row's base id, not the incoming object's id, so the UPDATE targets
			// the existing row.
			int success_or_fail = updateId(objectToCreateOrUpdate, resultList.get(0).getBaseId());
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);

		}else{// else create new
			
			LogUtils.log("GeoDao createOrUpdate CREATE");
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);

		}
		return createOrUpdateStatus;
	}

	/**
	 * Update statement built lazily by updateId and reused by every later call on this DAO
	 * instance; its placeholders are rebound on each call.
	 */
	PreparedUpdate<Geo> preparedUpdate = null;
 
	@Override
	public int updateId(Geo objectToCreateOrUpdate, Integer newId) throws SQLException {
		
		// Built only once. The order of the updateColumnValue calls fixes the placeholder indexes
		// that the binding below depends on.
		if (preparedUpdate == null){
			UpdateBuilder<Geo, Integer> updateBuilder = this.updateBuilder();
			updateBuilder.updateColumnValue("gid", new SelectArg());
			updateBuilder.updateColumnValue("network_id", new SelectArg());
			updateBuilder.updateColumnValue("account_id", new SelectArg());
			updateBuilder.updateColumnValue("descr", new SelectArg());
			updateBuilder.updateColumnValue("lat", new SelectArg());
			updateBuilder.updateColumnValue("lon", new SelectArg());
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}
		// Indexes follow the SET columns in builder order, then the WHERE placeholder: gid is 0,
		// lon is 5, and newId is 6. A column added to the builder needs a binding here in the same
		// position.
		int columnCounter = 0;
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getGid());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getNetworkId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getAccId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getDescription());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getLat());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getLon());
		preparedUpdate.setArgumentHolderValue(columnCounter++, newId);
		return this.update(preparedUpdate);
	}

}
