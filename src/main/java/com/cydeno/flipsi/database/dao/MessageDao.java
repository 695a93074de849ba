/*
 * Persists Message rows through ORMLite together with their attachments. A message is matched to a
 * stored row by both mid and network_id; a match goes through updateId and no match goes through
 * create. Both create and updateId write the message first, then point each attachment back at the
 * message and upsert it through attachmentDao. updateId builds its UPDATE once, caches it in
 * preparedUpdate, and also copies the stored base id onto the incoming object before saving
 * attachments. attachmentDao is assigned only by the constructor that takes a ConnectionSource and
 * a Class.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collection;

public class MessageDao extends BaseDaoImpl<Message, Integer> {

	/**
	 * Set only in the (ConnectionSource, Class) constructor; create and updateId use it whenever a
	 * message carries attachments.
	 */
	private Dao<Attachment, Integer> attachmentDao;
	
	public MessageDao(Class<Message> dataClass) throws SQLException {
		super(dataClass);
	}
	
	
	public MessageDao(ConnectionSource connectionSource,
			DatabaseTableConfig<Message> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	
	public MessageDao(ConnectionSource source, Class<Message> dataClass)
			throws SQLException {
		super(source, dataClass);
		attachmentDao = DaoManager.createDao(source, Attachment.class);
	}
	
	
	/**
	 * The match needs both mid and network_id, so the same mid arriving from a different network
	 * inserts a new row. The call starts with LogUtils.assertNotOnMainThread.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(Message objectToCreateOrUpdate) throws SQLException {
		
		LogUtils.assertNotOnMainThread("MessageDao createOrUpdate", false);
		
		Message fromDB = queryBuilder()
				.where()
				.eq("mid", objectToCreateOrUpdate.getId())
				.and()
				.eq("network_id", objectToCreateOrUpdate.getNetworkId())
				.queryForFirst();

		CreateOrUpdateStatus createOrUpdateStatus = null;
		if (fromDB != null){// if find same
			LogUtils.log("MessageDao createOrUpdate UPDATE");
			// Uses the stored row's base id as the update target.
			int success_or_fail = updateId(objectToCreateOrUpdate, fromDB.getBaseId());
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);
		}else{// else create new
			LogUtils.log("MessageDao createOrUpdate CREATE");
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);
		}
		return createOrUpdateStatus;
	}
	
	/**
	 * The message row is inserted first, so it exists before any attachment refers to it. Each
	 * attachment then gets its message set and goes through attachmentDao.createOrUpdate. The
	 * returned value is the message insert count only; attachment writes are not counted.
	 */
	@Override
	public int create(Message objectToCreateOrUpdate) throws SQLException {
		int i = super.create(objectToCreateOrUpdate);
		Collection<Attachment> attachs = objectToCreateOrUpdate.getAttachs();
		if (attachs != null && attachs.size() > 0){
			for (Attachment attachment : attachs) {
				attachment.setMessage(objectToCreateOrUpdate);
				attachmentDao.createOrUpdate(attachment);
			}
		}
		return i;
	}
	

	/**
	 * Update statement built on the first updateId call and reused afterwards; only its argument
	 * values change per call.
	 */
	PreparedUpdate<Message> preparedUpdate = null;
	@Override
	public int updateId(Message objectToCreateOrUpdate, Integer newId) throws SQLException {
		
		// Gives the incoming object the stored row's id, so the attachments saved after the update
		// reference the existing row.
		objectToCreateOrUpdate.setBaseId(newId);
		
		// The builder order defines the argument indexes used in the bindings that follow.
		if (preparedUpdate == null){
			UpdateBuilder<Message, Integer> updateBuilder = this.updateBuilder();
			updateBuilder.updateColumnValue("mid", new SelectArg());
			updateBuilder.updateColumnValue("account_id", new SelectArg());
			updateBuilder.updateColumnValue("title", new SelectArg());
			updateBuilder.updateColumnValue("is_out", new SelectArg());
			updateBuilder.updateColumnValue("state", new SelectArg());
			updateBuilder.updateColumnValue("whith_id", new SelectArg());
			updateBuilder.updateColumnValue("body", new SelectArg());
			updateBuilder.updateColumnValue("lat", new SelectArg());
			updateBuilder.updateColumnValue("lon", new SelectArg());
			updateBuilder.updateColumnValue("system", new SelectArg());
			updateBuilder.updateColumnValue("system_title", new SelectArg());
			updateBuilder.updateColumnValue("system_user_id", new SelectArg());
			updateBuilder.updateColumnValue("system_user_email", new SelectArg());
			
			updateBuilder.updateColumnValue("create_time", new SelectArg());
			updateBuilder.updateColumnValue("is_group_chat", new SelectArg());
			
			updateBuilder.where().eq("_id", new SelectArg());
			preparedUpdate = updateBuilder.prepare();
		}
		// Fifteen SET placeholders come first: mid is 0, whith_id (from getDialogId) is 5, and
		// is_group_chat is 14. newId then fills index 15 for the _id condition.
		int columnCounter = 0;
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getAccId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getTitle());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.isOutbox());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getState());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getDialogId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getBody());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getLat());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getLon());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getSystem());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getSystemTitle());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getSystemUserId());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getSystemUserEmail());
		
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.getCreateTime());
		preparedUpdate.setArgumentHolderValue(columnCounter++, objectToCreateOrUpdate.isGroupChat());
		
		preparedUpdate.setArgumentHolderValue(columnCounter++, newId);
		
		// Attachments are written only after the message update, and the returned count covers the
		// message row alone.
		int update = this.update(preparedUpdate);
		
		Collection<Attachment> attachs = objectToCreateOrUpdate.getAttachs();
		if (attachs != null && attachs.size() > 0){
			for (Attachment attachment : attachs) {
				attachment.setMessage(objectToCreateOrUpdate);
				attachmentDao.createOrUpdate(attachment);
			}
		}

		return update;
	}

}
