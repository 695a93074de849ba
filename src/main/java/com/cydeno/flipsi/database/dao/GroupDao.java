/*
 * Upserts Group rows through ORMLite, keyed by gid. createOrUpdate queries by gid, updates the
 * first matching row in place, and inserts when nothing matches. updateId builds and prepares a
 * new UPDATE on every call, writing ten columns. The row id goes into the WHERE clause as a plain
 * value, so only the SET columns are bound as arguments.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Group;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class GroupDao extends BaseDaoImpl<Group, Integer> {

	public GroupDao(ConnectionSource source, Class<Group> dataClass)
			throws SQLException {
		super(source, dataClass);
	}

	/**
	 * The gid lookup runs even when gid is null. The stored row's base id, not the incoming
	 * object's, selects the row to update.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(Group objectToCreateOrUpdate) throws SQLException {
		
		List<Group> resultList = this.queryForEq("gid", objectToCreateOrUpdate.getGid());

		CreateOrUpdateStatus createOrUpdateStatus = null;
		if (resultList != null && resultList.size() > 0){// if find same
			int success_or_fail = updateId(objectToCreateOrUpdate, resultList.get(0).getBaseId());
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);
		}else{// else create new
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);
		}
		return createOrUpdateStatus;
	}
	
	@Override
	public int updateId(Group objectToCreateOrUpdate, Integer newId) throws SQLException {
		// A fresh builder and prepared statement are made on each call; nothing is cached between
		// updates.
		UpdateBuilder<Group, Integer> updateBuilder = this.updateBuilder();
		updateBuilder.updateColumnValue("name", new SelectArg());
		updateBuilder.updateColumnValue("account_id", new SelectArg());
		updateBuilder.updateColumnValue("closed", new SelectArg());
		updateBuilder.updateColumnValue("followers", new SelectArg());
		updateBuilder.updateColumnValue("following", new SelectArg());
		updateBuilder.updateColumnValue("gid", new SelectArg());
		updateBuilder.updateColumnValue("image_m", new SelectArg());
		updateBuilder.updateColumnValue("image_s", new SelectArg());
		updateBuilder.updateColumnValue("network_id", new SelectArg());
		updateBuilder.updateColumnValue("type", new SelectArg());
		
		
		// The id is embedded as a value rather than a SelectArg, so the argument list holds only
		// the ten SET placeholders, indexes 0 to 9.
		updateBuilder.where().idEq(newId);
		PreparedUpdate<Group> preparedUpdate = updateBuilder.prepare();
		// Bindings must follow the updateColumnValue order above: name is 0, closed is 2,
		// following is 4, gid is 5, and type is 9. A reordered builder call writes values into the
		// wrong columns.
		int columnCounter = 0;

		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getName());

		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getAccountId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.isClosed());

		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getFollowers());

		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.isFollowing());

		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getGid());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getImage_m());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getImage_s());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getNetworkId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getType());
		

		return this.update(preparedUpdate);

	}

}
