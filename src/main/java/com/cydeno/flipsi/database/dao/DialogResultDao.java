/*
 * Stores a dialog-list result with ORMLite, keyed by its network id rather than its row id.
 * createOrUpdate looks up an existing row by network_id and either inserts the result or updates
 * selected columns of that row. Both paths then sync the result's dialogs and users into their own
 * tables. Cached dialogs of the same page that the new result no longer contains are deleted,
 * together with their messages.
 */
package com.cydeno.flipsi.database.dao;

import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class DialogResultDao extends BaseDaoImpl<DialogResult,Integer> {

	private static final String TAG = "DialogResultDao";
	
	public DialogResultDao(ConnectionSource connectionSource,Class<DialogResult> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public CreateOrUpdateStatus createOrUpdate(DialogResult data) throws SQLException {
		int id = 0;
		// A return of 0 means no row with this network id exists, which sends the result down the
		// create path.
		int dialogResultId = getResultId(data.getNetworkId());
		if(dialogResultId == 0) {
			LogUtils.log("DialogResultDao createOrUpdate CREATE");
			id = create(data);
			return new CreateOrUpdateStatus(true, false,id);
		}
		LogUtils.log("DialogResultDao createOrUpdate UPDATE " + dialogResultId);
		id = updateId(data, dialogResultId);
		return new CreateOrUpdateStatus(false, true,id);
	}
	
	private int getResultId(int networkId) throws SQLException {
		int id = 0;
		QueryBuilder<DialogResult, Integer> qb = this.queryBuilder();
		// Only the _id column is read, so the returned object is useful just for its base id.
		qb.selectColumns("_id");
		Where<DialogResult, Integer> where = qb.where();
		where.eq("network_id", networkId);
		DialogResult result = where.queryForFirst();
		if(result != null) {
			id = result.getBaseId();
		}
		return id;
	}
	
	@Override
	public int create(DialogResult data) throws SQLException {
		int id = super.create(data);
		// Runs after the insert, so the collections are synced only once the result row exists.
		createOrUpdateCollections(data);
		return id;
	}
	
	@Override
	public int updateId(DialogResult data, Integer id) throws SQLException {
		QueryBuilder<DialogResult, Integer> qb = this.queryBuilder();
		qb.selectColumns("last_dialog_date");
		qb.selectColumns("load_count");
		Where<DialogResult, Integer> whereFirst = qb.where(); 
		whereFirst.idEq(id);
		// Reads the stored date and load count so the update below can compare them with the
		// incoming values.
		DialogResult first = qb.queryForFirst();
		
		UpdateBuilder<DialogResult, Integer> ub = this.updateBuilder();
		Where<DialogResult, Integer> where = ub.where();
		where.idEq(id);
		// Keeps the earliest nonzero date: with 500 stored, an incoming 300 writes 300 while an
		// incoming 700 keeps 500. An incoming 0 is never written, and a stored 0 is always
		// replaced.
		if(data.getLastDialogDate() != 0 && (first.getLastDialogDate() == 0 || first.getLastDialogDate() > data.getLastDialogDate())) {
			ub.updateColumnValue("last_dialog_date", data.getLastDialogDate());
		}
		ub.updateColumnValue("has_more", data.isHasMore());
		ub.updateColumnValue("total_count", data.getTotalCount());
		// The load count only grows: with 3 stored, an incoming 2 leaves 3.
		if(first.getLoadCount() < data.getLoadCount()) {
			ub.updateColumnValue("load_count", data.getLoadCount());
		}
		int result = ub.update();
		createOrUpdateCollections(data);
		return result;
	}

	private void createOrUpdateCollections(DialogResult data) throws SQLException {
		Collection<Dialog> dialogs = data.getDialogList();
		if(dialogs != null && dialogs.size() > 0) {
			Dao<Dialog,Integer> dialogDao = DaoManager.createDao(connectionSource, Dialog.class);
			// Uses the same limit, offset, ordering and network id as the request, so this is the
			// cached copy of the page that was just fetched.
			List<Dialog> cacheDial = dialogDao.queryBuilder()
											  .limit(data.getRequestCount())
				   				   		      .offset(data.getRequestOffset())
											  .orderBy("last_message_date", false)
											  .where()
											  .eq("network_id", data.getNetworkId())
											  .query();
			LogUtils.log("DialogResultDao createOrUpdateCollections dialog=" + dialogs.size() + " cacheDial=" + cacheDial.size());
			// Cached dialogs of the requested page that are no longer returned get deleted
			for(Dialog dc : cacheDial) {
				boolean exist = false;
				for(Dialog d : dialogs) {
					// Dialogs are matched by dialog id, not by row id.
					if(dc.getDialogId().equals(d.getDialogId())) {
						exist = true;
						break;
					}
				}
				if(!exist) {
					deleteDialog(dc,dialogDao);
				}
			}
			// Upserts run after the deletions, so every returned dialog ends up stored.
			for(Dialog d : dialogs) {
				dialogDao.createOrUpdate(d);
			}
		}
		Collection<User> users = data.getUsersList();
		// Users are synced even when the dialog list is empty.
		if(users != null && users.size() > 0) {
			Dao<User,?> userDao = DaoManager.createDao(connectionSource, User.class);
			for(User u : users) {
				userDao.createOrUpdate(u);
			}
		}
	}

	private void deleteDialog(Dialog dialog, Dao<Dialog, ?> dialogDao) throws SQLException {
		LogUtils.log("DialogResultDao deleteDialog dialog=" + dialog);
		Dao<Message,?> messageDao = DaoManager.createDao(connectionSource, Message.class);
		// Messages whose whith_id equals the dialog id are removed before the dialog itself.
		DeleteBuilder<?, ?> db = messageDao.deleteBuilder();
		Where<?, ?> where = db.where();
		where.eq("whith_id", dialog.getDialogId());
		int resultM = db.delete();
		
		int resultD = dialogDao.delete(dialog);
		
		LogUtils.log("DialogResultDao deleteDialog resultD=" + resultD + " resultM=" + resultM);
	}
}
