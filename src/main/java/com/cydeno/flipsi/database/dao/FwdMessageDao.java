/*
 * Persists forwarded messages keyed by fwd_id, together with their attachments. create inserts the
 * message, then upserts each attachment with its foreign reference set to the message.
 * createOrUpdate looks up by fwd_id and calls either create or updateId. updateId rewrites the
 * stored row through a prepared statement cached on the DAO, then upserts the attachments the same
 * way.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class FwdMessageDao extends BaseDaoImpl<FwdMessage, Integer> {

	/**
	 * Built on the first updateId call and reused by every later call on this instance; all its
	 * holders are rebound each time.
	 */
	private PreparedUpdate<FwdMessage> updateStatement;
	
	public FwdMessageDao(ConnectionSource connectionSource,
			Class<FwdMessage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(FwdMessage data) throws SQLException {
		// The message is inserted first so the attachments' foreign reference points at a row that
		// has an id.
		int id = super.create(data);
		Collection<Attachment> collection = data.getAttachs();
		if(collection != null && collection.size() > 0) {
			Dao<Attachment, ?> attachDao = DaoManager.createDao(connectionSource, Attachment.class);
			for(Attachment a : collection) {
				a.setForeignFwdMsg(data);
				attachDao.createOrUpdate(a);
			}
		}
		return id;
	}
	
	@Override
	public CreateOrUpdateStatus createOrUpdate(FwdMessage data) throws SQLException {
		int id = 0;
		List<FwdMessage> list = this.queryForEq("fwd_id", data.getFmId());
		if(list == null || list.size() <= 0) {
			LogUtils.log("FwdMessageDao createOrUpdate CREATE");
			id = create(data);
			return new CreateOrUpdateStatus(true,false,id);
		}
		LogUtils.log("FwdMessageDao createOrUpdate UPDATE");
		id = updateId(data, list.get(0).getBaseId());
		return new CreateOrUpdateStatus(false, true,id);
	}
	
	@Override
	public int updateId(FwdMessage data, Integer id) throws SQLException {
		// Sets the stored base id on the incoming object before the attachments are linked, so
		// they reference the existing row.
		data.setBaseId(id);
		// The prepared statement is built once and reused
		if(updateStatement == null) {
			UpdateBuilder<FwdMessage, Integer> ub = this.updateBuilder();
			ub.updateColumnValue("fwd_id", new SelectArg());
			ub.updateColumnValue("body", new SelectArg());
			ub.updateColumnValue("create_time", new SelectArg());
			ub.updateColumnValue("from_id", new SelectArg());
			ub.updateColumnValue("network_id", new SelectArg());
			Where<FwdMessage, Integer> where = ub.where();
			where.eq("_id", new SelectArg());
			updateStatement = ub.prepare();
		}
		// Indices follow the column order above, fwd_id at 0 through network_id at 4, with the
		// where holder for _id at 5.
		updateStatement.setArgumentHolderValue(0, data.getFmId());
		updateStatement.setArgumentHolderValue(1, data.getBody());
		updateStatement.setArgumentHolderValue(2, data.getCreateTime());
		updateStatement.setArgumentHolderValue(3, data.getFromId());
		updateStatement.setArgumentHolderValue(4, data.getNetworkId());
		updateStatement.setArgumentHolderValue(5, id);
		// This row count is returned; the attachment upserts do not add to it.
		int result = update(updateStatement);
		Collection<Attachment> collection = data.getAttachs();
		if(collection != null && collection.size() > 0) {
			Dao<Attachment, ?> attachDao = DaoManager.createDao(connectionSource, Attachment.class);
			for(Attachment a : collection) {
				a.setForeignFwdMsg(data);
				attachDao.createOrUpdate(a);
			}
		}
		return result;
	}

}
