/*
 * Stores MessageResult rows through ORMLite, one per chat, keyed only by the whith_id column.
 * createOrUpdate asks getResultId for the stored base id, with 0 meaning none, and then calls
 * create or updateId. Both of those first upsert the embedded Dialog through dialogDao and re-read
 * it by did and network_id, then write the result row, then call createOrUpdateCollections. That
 * helper deletes stored messages in the requested page that are missing from the new result and
 * upserts the incoming messages with this result as their parent.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class MessageResultDao extends BaseDaoImpl<MessageResult, Integer> {

	
	/**
	 * Created lazily on the first result that carries messages; dialogDao, by contrast, is created
	 * in the constructor.
	 */
	private Dao<Message, Integer> messageDao;
	private Dao<Dialog, Integer> dialogDao;
	

	public MessageResultDao(ConnectionSource source, Class<MessageResult> dataClass) throws SQLException {
		super(source, dataClass);
		
		dialogDao = DaoManager.createDao(source, Dialog.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(MessageResult objectToCreateOrUpdate) throws SQLException {
		CreateOrUpdateStatus createOrUpdateStatus = null;
		// Only whith_id identifies a stored result; network_id plays no part in this match.
		int baseId = getResultId(objectToCreateOrUpdate.getWithId());
		if (baseId == 0){// not found, create new
			LogUtils.log("MessageResultDao createOrUpdate CREATE");
			int success_or_fail = create(objectToCreateOrUpdate);
			createOrUpdateStatus = new CreateOrUpdateStatus(true, false, success_or_fail);
		}else{// found same, update it
			LogUtils.log("MessageResultDao createOrUpdate UPDATE ");
			int success_or_fail = updateId(objectToCreateOrUpdate, baseId);
			createOrUpdateStatus = new CreateOrUpdateStatus(false, true, success_or_fail);
		}
		return createOrUpdateStatus;
	}


	/**
	 * Selects only _id and returns the first match's base id, or 0 when no row matches.
	 * createOrUpdate treats 0 as not found.
	 */
	private int getResultId(String chatDialogId) throws SQLException {
		QueryBuilder<MessageResult, Integer> queryBuilder = queryBuilder();
		queryBuilder.selectColumns("_id");
		queryBuilder.where().eq("whith_id", chatDialogId);
		MessageResult queryForFirst = queryBuilder.queryForFirst();
		
		return queryForFirst != null ? queryForFirst.getBaseId() : 0;
	}


	@Override
	public int create(MessageResult objectToCreateOrUpdate) throws SQLException {

		LogUtils.log("MessageResultDao create1");
		
		Dialog dialog = objectToCreateOrUpdate.getDialog();
		if (dialog != null){
			dialogDao.createOrUpdate(dialog);
			// Re-read by did and network_id after the upsert, so dialog_id gets the stored row's base id.
			dialog = dialogDao
					.queryBuilder()
					.where()
					.eq("did", dialog.getDialogId())
					.and()
					.eq("network_id", dialog.getNetworkId())
					.queryForFirst();
			objectToCreateOrUpdate.setDialog(dialog);
			LogUtils.log("MessageResultDao create1_1 " + dialog.getBaseId());
		}
		

		// The result row is inserted before its messages are saved, so their back-reference points
		// at a row that exists.
		int i = super.create(objectToCreateOrUpdate);
		LogUtils.log("MessageResultDao create2 " + (dialog != null ? dialog.getBaseId() : null));
		
		// 								update messages foreign keys
		createOrUpdateCollections(objectToCreateOrUpdate);
		
		
		return i;
	}


	@Override
	public int updateId(MessageResult objectToCreateOrUpdate, Integer baseId) throws SQLException {

		LogUtils.log("MessageResultDao updateId1");
		// The stored row's id, so the messages saved below link to that row.
		objectToCreateOrUpdate.setBaseId(baseId);
		
		Dialog dialog = objectToCreateOrUpdate.getDialog();
		if (dialog != null){
			LogUtils.log("MessageResultDao updateId1_1");
			dialogDao.createOrUpdate(dialog);
			// Re-read the same way as in create, so dialog_id below gets the stored row's base id.
			// Here the re-read dialog is not set back on the result.
			dialog = dialogDao
					.queryBuilder()
					.where()
					.eq("did", dialog.getDialogId())
					.and()
					.eq("network_id", dialog.getNetworkId())
					.queryForFirst();
		}
		
		
		// Only these columns are rewritten. When the result has no dialog, dialog_id keeps its
		// stored value. The id is matched as a literal through idEq.
		UpdateBuilder<MessageResult, Integer> updateBuilder = this.updateBuilder();
		updateBuilder.where().idEq(baseId);
		updateBuilder.updateColumnValue("network_id", objectToCreateOrUpdate.getNetworkId());
		updateBuilder.updateColumnValue("total_count", objectToCreateOrUpdate.getTotalCount());
		updateBuilder.updateColumnValue("load_count", objectToCreateOrUpdate.getLoadCount());
		updateBuilder.updateColumnValue("has_more", objectToCreateOrUpdate.isHasMore());
		updateBuilder.updateColumnValue("result_code", objectToCreateOrUpdate.getResultCode());
		if (dialog != null) updateBuilder.updateColumnValue("dialog_id", dialog.getBaseId());
		
		
		int update = updateBuilder.update();
		LogUtils.log("MessageResultDao updateId2");
		
		
		// 								update messages foreign keys
		createOrUpdateCollections(objectToCreateOrUpdate);
		
		
		return update;
	}

	
	/**
	 * Reconciles the stored page with the incoming messages. For example, with requestCount 20 and
	 * requestOffset 40, stored messages with the same whith_id and network_id are sorted newest
	 * first by create_time, and rows 41 to 60 are loaded. Any of them whose getId is not among the
	 * incoming messages is deleted, and then every incoming message is upserted.
	 */
	private void createOrUpdateCollections(MessageResult objectToCreateOrUpdate) throws SQLException {
		
		Collection<Message> messages = objectToCreateOrUpdate.getMessages();
		// A null or empty message list deletes and saves nothing, even if the stored page has
		// rows.
		if (messages != null && messages.size() > 0){
			
			if (messageDao == null) messageDao = DaoManager.createDao(connectionSource, Message.class);
			
			//		delete not showing messages
			LogUtils.log("MessageResultDao createOrUpdateCollections1 " + objectToCreateOrUpdate.getRequestCount() + " " + objectToCreateOrUpdate.getRequestOffset());
			List<Message> deleteMessages = 
					messageDao.queryBuilder()
					.limit(objectToCreateOrUpdate.getRequestCount())
					.offset(objectToCreateOrUpdate.getRequestOffset())
					.orderBy("create_time", false)
					.where()
					.eq("whith_id", objectToCreateOrUpdate.getWithId())
					.and()
					.eq("network_id", objectToCreateOrUpdate.getNetworkId())
					.query();
			LogUtils.log("MessageResultDao createOrUpdateCollections2 " + deleteMessages.size());
			boolean is;
			// Each stored message is compared by getId against every incoming message, so the work
			// grows with the product of the two list sizes.
			for (Message deleted : deleteMessages) {
				is = false;
				for (Message message : messages) {
					if (deleted.getId().equals(message.getId())){
						is = true;
						break;
					}
				}
				if (!is) deleteMessage(deleted, messageDao);
			}
			
			//		update or create new founded messages
			for (Message message : messages) {
				if (message != null){
					message.setMsgRes(objectToCreateOrUpdate);
					messageDao.createOrUpdate(message);
				}
			}
		}
	}
	
	//		delete a stored message that is no longer in the result
	private void deleteMessage(Message deletedMessage, Dao<Message, ?> messageDao) throws SQLException{
		LogUtils.log("MessageResultDao deleteMessage " + deletedMessage);
		messageDao.delete(deletedMessage);
	}
	

}
