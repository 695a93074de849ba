/*
 * Persists chat dialogs keyed by did plus network_id and loads a dialog's members. createOrUpdate
 * finds an existing row by that pair and either inserts it or passes the stored base id to
 * updateId. updateId first upserts the dialog's last message through the Message DAO, then writes
 * only the dialog columns whose incoming values are known. queryMembers reads the users listed in
 * the comma-separated users_ids field, joined against the vip table.
 */
package com.cydeno.flipsi.database.dao;

import android.database.DatabaseUtils;

import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DialogDao extends BaseDaoImpl<Dialog, Integer> {

	/**
	 * DAOs for related tables, built once from the same connection source: messageDao stores last
	 * messages and userDao runs the raw member query.
	 */
	private Dao<User,Integer> userDao;
	private Dao<Message,Integer> messageDao;
	
	public DialogDao(ConnectionSource connectionSource,
			Class<Dialog> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		userDao = DaoManager.createDao(connectionSource, User.class);
		messageDao = DaoManager.createDao(connectionSource, Message.class);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(Dialog data) throws SQLException {
		int id = 0;
		Where<Dialog, Integer> where = this.queryBuilder().where();
		where.eq("did", data.getDialogId()).and().eq("network_id", data.getNetworkId());
		// Only the first match is used, so any other rows with the same did and network pair are
		// left untouched.
		Dialog dialog = where.queryForFirst();
		if(dialog == null) {
			LogUtils.log("DialogDao createOrUpdate CREATE1");
			id = create(data);
			LogUtils.log("DialogDao createOrUpdate CREATE2 " + data.getBaseId());
			return new CreateOrUpdateStatus(true, false, id);	
		} else {
			LogUtils.log("DialogDao createOrUpdate UPDATE");
			id = updateId(data, dialog.getBaseId());
			return new CreateOrUpdateStatus(false, true, id);	
		}
	}
	
	@Override
	public int updateId(Dialog data, Integer id) throws SQLException {
		LogUtils.log("DialogDao updateId1 " + id);
		Message msg = data.getLastMessage();
		if(msg != null) {
			LogUtils.log("DialogDao updateId2 ");
			// When the message already existed it is reloaded by mid and network_id, so the object
			// bound to last_message_id is the stored row; if that lookup returns null, the message
			// columns are skipped below.
			CreateOrUpdateStatus msgStatus = messageDao.createOrUpdate(msg);
			if(msgStatus.isUpdated()) {
				Where<Message, Integer> where = messageDao.queryBuilder().where();
				where.eq("mid", msg.getId()).and().eq("network_id", msg.getNetworkId());
				msg = where.queryForFirst();
			}
		}
		// Only columns with known values are updated; argument order follows column order
		UpdateBuilder<Dialog, Integer> ub = this.updateBuilder();
		Where<Dialog, Integer> where = ub.where();
		where.idEq(id);
		// Holders are numbered in the order updateColumnValue is called, so every condition here
		// must match its twin in the binding block below. Example: msg null, name_chat and
		// admin_id null, kicked -1, unread 3 and users_ids set give account_id=0, users_ids=1,
		// unread=2, unseen=3.
		ub.updateColumnValue("account_id", new SelectArg());
		if(msg != null) {
			ub.updateColumnValue("last_message_id",new SelectArg());
			ub.updateColumnValue("last_message_date",new SelectArg());
		}
		if(data.getNameChat() != null) {
			ub.updateColumnValue("name_chat",new SelectArg());
		}
		if(data.getUsersIds() != null) {
			ub.updateColumnValue("users_ids",new SelectArg());
		}
		if(data.getAdminId() != null) {
			ub.updateColumnValue("admin_id",new SelectArg());
		}
		// A negative kicked or unread value means unknown and leaves the stored column as it is.
		if(data.isKicked() >= 0) {
			ub.updateColumnValue("kicked", new SelectArg());
		}
		if(data.getUnread() >= 0) {
			ub.updateColumnValue("unread", new SelectArg());
		}
		ub.updateColumnValue("unseen", new SelectArg());
		PreparedUpdate<Dialog> pu = ub.prepare();
		int i = 0;
		pu.setArgumentHolderValue(i++, data.getAccId());
		if(msg != null) {
			pu.setArgumentHolderValue(i++, msg);
			pu.setArgumentHolderValue(i++, msg.getCreateTime());
		}
		if(data.getNameChat() != null) {
			pu.setArgumentHolderValue(i++, data.getNameChat());
		}
		if(data.getUsersIds() != null) {
			pu.setArgumentHolderValue(i++, data.getUsersIds());
		}
		if(data.getAdminId() != null) {
			pu.setArgumentHolderValue(i++, data.getAdminId());
		}
		if(data.isKicked() >= 0) {
			pu.setArgumentHolderValue(i++, data.isKicked());
		}
		if(data.getUnread() >= 0){
			pu.setArgumentHolderValue(i++, data.getUnread());
		}
		pu.setArgumentHolderValue(i++, data.getUnseen());
		// Returns the number of rows changed, which createOrUpdate passes on as the status count.
		return this.update(pu);
	}
	
	public List<User> queryMembers(Dialog dialog) throws SQLException {
		if(dialog == null) {
			return null;
		}
		if(dialog.getUsersIds() == null) {
			return new ArrayList<User>();
		}
		// Each id is quoted as a SQL string literal with embedded quotes doubled, so users_ids
		// 12,34 becomes '12','34' inside the IN clause.
		StringBuilder ids = new StringBuilder();
		String[] users = dialog.getUsersIds().split(",");
		for(int i=0;i<users.length;i++) {
			ids.append(DatabaseUtils.sqlEscapeString(users[i]));
			if(i != (users.length-1)) {
				ids.append(",");
			}
		}
		// The LEFT JOIN keeps users without a vip row and derives is_vip as 1 when a matching vip
		// uid exists, else 0; network_id is appended unquoted as a number.
		String query  = "SELECT user._id, user.first_name, user.friend_status"
							   +", user.is_favorite, user.is_online, user.last_name"
							   +", user.last_seen, user.network_id, user.nick_name"
							   +", user.photo_url, user.photo_url_big, user.uid, user.phone"
							   +", (CASE WHEN vip.uid IS NULL THEN 0 ELSE 1 END) AS is_vip"
						+" FROM user LEFT JOIN vip ON user.uid = vip.uid"
						+" WHERE user.uid IN ("+ids.toString()+") AND user.network_id = "+dialog.getNetworkId();
		// The raw row mapper fills User objects from the selected columns.
		GenericRawResults<User> gr = userDao.queryRaw(query, userDao.getRawRowMapper());
		return gr.getResults();
	}
}
