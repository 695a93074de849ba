/*
 * Updates a pending message's try_count by id, using one prepared statement that is built on first
 * use and then reused.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.PendingMessage;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class PendingMessageDao extends BaseDaoImpl<PendingMessage, Integer> {

	public PendingMessageDao(ConnectionSource connectionSource, Class<PendingMessage> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);

	}

	/**
	 * Shared by all updateId calls on this DAO; it stays null until the first call.
	 */
	PreparedUpdate<PendingMessage> preparedUpdate = null;

	@Override
	public int updateId(PendingMessage data, Integer id) throws SQLException {
		LogUtils.log("PendingMessageDao updateId UPDATE " + id);
		if (preparedUpdate == null) {
			UpdateBuilder<PendingMessage, Integer> ub = updateBuilder();
			ub.updateColumnValue("try_count", new SelectArg());
			ub.where().eq("_id", new SelectArg());
			preparedUpdate = ub.prepare();
		}
		
		// Holder 0 is try_count and holder 1 is _id, matching the order in which they were added
		// to the builder.
		preparedUpdate.setArgumentHolderValue(0, data.getTryCount());
		preparedUpdate.setArgumentHolderValue(1, id);
		
		return update(preparedUpdate);
	}

}
